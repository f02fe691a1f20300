/*
 * Serves fixed answers from a local HttpServer that the HTTP proxy settings point at, so requests
 * to portal.example reach it; the tests check that openStream follows a 302 and gives null on
 * error answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class NetUtilTest extends EmulatorTestCase {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        startOnce();
        // Port 0 lets the system pick a free port, read back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A 302 from moved to card, four bytes of 200 from card, a 302 from renamed to
            // removed, a 301 from removed and 404 for any other path.
            if (path.equals("/1242/moved")) {
                exchange.getResponseHeaders().set("Location", "http://portal.example/1242/card");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/1242/card")) {
                exchange.sendResponseHeaders(200, 4);
                OutputStream out = exchange.getResponseBody();
                out.write("card".getBytes());
            } else if (path.equals("/1242/renamed")) {
                exchange.getResponseHeaders().set("Location", "http://portal.example/1242/removed");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/1242/removed")) {
                exchange.getResponseHeaders().set("Location", "http://portal.example/1242/elsewhere");
                exchange.sendResponseHeaders(301, 5);
                exchange.getResponseBody().write("moved".getBytes());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Runs after the base class's startPortal, so this port replaces the portal's.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void followsARedirect() throws Exception {
        DataInputStream stream = NetUtil.openStream("http://portal.example/1242", "moved", "text/html");
        byte[] body = new byte[4];
        stream.readFully(body);
        assertEquals("card", new String(body));
        assertEquals(-1, stream.read());
    }

    @Test
    public void anErrorAnswerGivesNull() throws Exception {
        // The space goes out as %20 and meets 404; the second call meets a 301 after a 302, and
        // 301 is not followed.
        assertNull(NetUtil.openStream("http://portal.example/1242", "missing file", "text/html"));
        assertNull("the answer after a redirect", NetUtil.openStream("http://portal.example/1242", "renamed", "text/html"));
    }
}
