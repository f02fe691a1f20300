/*
 * Checks that an expired catalogue stops at screen 18 after one download, and that Fire there
 * fetches index.php a second time.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExpiredTest extends EmulatorTestCase {
    @Test
    public void anExpiredCatalogueIsDownloadedAgainOnOk() throws Exception {
        edit("catalogue.xml", "31/12/35", "01/01/20");
        start();
        waitForScreen(18);
        assertEquals(1, portal.count("index.php"));
        pressOn(FIRE, 1);
        assertEquals(2, portal.count("index.php"));
    }
}
