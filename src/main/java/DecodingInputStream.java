import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Decodes the catalogue, which the portal sends and the cache keeps
 * gzip-encoded.
 */
public final class DecodingInputStream extends GZIPInputStream {
    public DecodingInputStream(DataInputStream in) throws IOException {
        super(in);
    }
}
