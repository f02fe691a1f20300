/*
 * Stand-in for the portal server http://portal.example/1242, which can't be
 * had: a small HTTP server on a loopback port, reached by the emulator's JVM as
 * its HTTP proxy (http.proxyHost, http.proxyPort), so the MIDlet keeps its
 * address. It takes the path of a request in proxy form or not, ignores its
 * query (rnd), and reads its data folder anew on each request:
 *   GREETINGS/shop/xml/index.php    catalogue.xml, gzip-encoded
 *   GREETINGS/shop/xml/update.php   the version of that catalogue
 *   GREETINGS/shop/xml/catInfo.php  catinfo.xml
 *   GREETINGS/shop/xml/reg.php      a new registration code
 *   GREETINGS/shop/xml/pay.php      billing: always unpaid (-1)
 *   any other path                  that file of the data folder
 * Started as a program (java PortalServer MainClass args...), it listens on a
 * free port, points the proxy properties at it and runs MainClass in the same
 * JVM, so that it stops when that program ends.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PortalServer implements HttpHandler {
    private static final String ROOT = "/1242/";
    private static final String XML = "GREETINGS/shop/xml/";

    private final File data;
    private final HttpServer server;
    private int registrations;

    public PortalServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("portal: " + path);
        byte[] body = path.startsWith(ROOT) ? answer(path.substring(ROOT.length())) : null;
        if (path.endsWith("index.php")) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (body != null) {
            out.write(body);
        }
        out.close();
    }

    /** The body that answers a path below /1242/, or null where there is none. */
    protected byte[] answer(String path) throws IOException {
        if (path.equals(XML + "index.php")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(read("catalogue.xml"));
            gzip.close();
            return bytes.toByteArray();
        }
        if (path.equals(XML + "update.php")) {
            Matcher version = Pattern.compile("<version>(.*?)</version>")
                    .matcher(new String(read("catalogue.xml"), StandardCharsets.UTF_8));
            return version.find() ? version.group(1).getBytes(StandardCharsets.UTF_8) : null;
        }
        if (path.equals(XML + "catInfo.php")) {
            return read("catinfo.xml");
        }
        if (path.equals(XML + "reg.php")) {
            synchronized (this) {
                return String.valueOf(1000 + ++registrations).getBytes(StandardCharsets.UTF_8);
            }
        }
        if (path.equals(XML + "pay.php")) {
            return "-1".getBytes(StandardCharsets.UTF_8);
        }
        File file = new File(data, path);
        return file.isFile() ? read(path) : null;
    }

    private byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(data, name).toPath());
    }

    public static void main(String[] args) throws Exception {
        PortalServer portal = new PortalServer(new File(System.getProperty("portal.data", "stubs/portal")));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.getPort()));
        System.out.println("portal: http://portal.example/1242 served on 127.0.0.1:" + portal.getPort());
        Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
