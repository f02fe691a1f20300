/*
 * Checks that the catalogue kept in file-backed record stores under a fresh home directory
 * survives a restart. The second start moves the proxy to port 1, away from the portal, yet the
 * menu, spotlight image and thumbnails appear, with index.php fetched only once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OfflineTest extends EmulatorTestCase {
    @Test
    public void aSecondStartWithoutThePortalShowsTheCachedCatalogue() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        start("--rms", "file");
        waitForScreen(1);
        pressOn(SOFT_RIGHT, 21);
        press(SOFT_RIGHT, "the MIDlet ends", () -> destroyed);

        System.setProperty("http.proxyPort", "1");
        start("--rms", "file");
        waitForScreen(1);
        assertEquals("Love", ((String[][]) get(canvas, "categories"))[1][1]);
        assertNotNull(get(canvas, "spotlightImageOne"));
        select(2);
        pressOn(FIRE, 4);
        for (Image thumb : (Image[]) get(canvas, "itemThumbs"))
            assertNotNull(thumb);
        assertEquals(1, portal.count("index.php"));
    }
}
