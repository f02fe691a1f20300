/*
 * Builds GIFs in memory with the JDK's GIF writer, setting each frame's position, delay and
 * disposal through its native metadata tree. It then feeds them to GifDecoder and checks frame
 * count, delays, pixels and status. Before each test, startOnce starts the MIDlet once for the
 * whole class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GifDecoderTest extends EmulatorTestCase {
    static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, BLACK = 0;

    /** A frame of a GIF: its picture, place, delay (1/100 s) and disposal. */
    static class Frame {
        BufferedImage image;
        int x, y, delay;
        String disposal = "none";
        boolean interlaced;

        /**
         * Row r takes rowColours[r % length], so one colour fills the frame and a longer list
         * repeats; three colours on four rows give the first, second, third, then first again.
         */
        Frame(int width, int height, int... rowColours) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED);
            Graphics g = image.getGraphics();
            for (int row = 0; row < height; row++) {
                g.setColor(new Color(rowColours[row % rowColours.length]));
                g.fillRect(0, row, width, 1);
            }
        }
    }

    static byte[] gif(Frame... frames) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (Frame frame : frames) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            // The GIF writer turns progressive mode into an interlaced frame; MODE_DISABLED writes
            // rows in order.
            param.setProgressiveMode(frame.interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame.image), param);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            // Edits the first ImageDescriptor and GraphicControlExtension nodes of the default
            // tree; the changes count only once setFromTree writes the tree back.
            IIOMetadataNode place = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
            place.setAttribute("imageLeftPosition", String.valueOf(frame.x));
            place.setAttribute("imageTopPosition", String.valueOf(frame.y));
            IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            control.setAttribute("disposalMethod", frame.disposal);
            control.setAttribute("delayTime", String.valueOf(frame.delay));
            meta.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(frame.image, null, meta), param);
        }
        writer.endWriteSequence();
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Fails the test unless decode returns the expected status.
     */
    static GifDecoder decode(byte[] gif, int status) {
        GifDecoder decoder = new GifDecoder(0);
        assertEquals(status, decoder.decode(new DataInputStream(new ByteArrayInputStream(gif))));
        return decoder;
    }

    /**
     * Drops the alpha byte so a pixel compares with the 0xRRGGBB constants.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Before
    public void startDevice() throws Exception {
        startOnce();
    }

    @Test
    public void readsEachFrameWithItsDelay() throws Exception {
        int[] colours = {RED, GREEN, BLUE};
        Frame[] frames = new Frame[3];
        for (int i = 0; i < 3; i++) {
            frames[i] = new Frame(4, 4, colours[i]);
            frames[i].delay = 10 * (i + 1);
        }
        GifDecoder decoder = decode(gif(frames), GifDecoder.STATUS_OK);
        assertEquals(3, decoder.frameCount);
        for (int i = 0; i < 3; i++) {
            // Delays are written in hundredths of a second and read back in milliseconds, so 10,
            // 20 and 30 return as 100, 200 and 300.
            assertEquals(100 * (i + 1), decoder.getDelay(i));
            assertEquals(colours[i], pixel(decoder.getFrameImage(i), 2, 2));
        }
    }

    @Test
    public void disposalDecidesWhatStaysUnderASmallerFrame() throws Exception {
        // Each disposal of the full red frame is tried: at (3,3), outside the 2x2 blue frame,
        // doNotDispose keeps red and restoreToBackgroundColor leaves black.
        for (String disposal : new String[] {"doNotDispose", "restoreToBackgroundColor"}) {
            Frame whole = new Frame(4, 4, RED);
            whole.disposal = disposal;
            Frame corner = new Frame(2, 2, BLUE);
            GifDecoder decoder = decode(gif(whole, corner), GifDecoder.STATUS_OK);
            Image second = decoder.getFrameImage(1);
            assertEquals(BLUE, pixel(second, 0, 0));
            assertEquals(disposal, disposal.equals("doNotDispose") ? RED : BLACK, pixel(second, 3, 3));
        }
    }

    @Test
    public void putsTheRowsOfAnInterlacedFrameInPlace() throws Exception {
        // Ten distinct rows expose any misplaced pass: interlaced, the file stores rows 0 and 8,
        // then 4, then 2 and 6, then the odd rows.
        int[] rows = {RED, GREEN, BLUE, BLACK, 0xffffff, 0xffff00, 0x00ffff, 0xff00ff, 0x333333, 0x666666};
        Frame frame = new Frame(2, rows.length, rows);
        frame.interlaced = true;
        GifDecoder decoder = decode(gif(frame), GifDecoder.STATUS_OK);
        // Confirms the writer really interlaced the frame, so the row checks test the reordering.
        assertTrue(decoder.interlaced);
        for (int row = 0; row < rows.length; row++)
            assertEquals("row " + row, rows[row], pixel(decoder.getImage(), 1, row));
    }

    @Test
    public void dataThatIsNotAGifIsAFormatError() {
        // Bytes without a GIF header give a format error and leave no frames.
        GifDecoder decoder = decode("<html>not found</html>".getBytes(), GifDecoder.STATUS_FORMAT_ERROR);
        assertEquals(0, decoder.frameCount);
    }
}
