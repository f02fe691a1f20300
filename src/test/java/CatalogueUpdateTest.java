/*
 * Checks that a catalogue with a higher version, noticed after a card is opened, shows the update
 * tagline, and that choosing it (selection index -3) fetches index.php again and leaves appVersion
 * at 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatalogueUpdateTest extends EmulatorTestCase {
    @Test
    public void aNewerCatalogueIsOfferedAndDownloaded() throws Exception {
        start();
        waitForScreen(1);
        openACardAfterANewCatalogue();
        assertTrue((Boolean) get(canvas, "taglineVisible"));
        assertEquals("New cards are out: choose this line to update the catalogue", get(canvas, "tagline"));

        press(UP, "the tagline chosen", () -> selectedIndex() == -3);
        press(FIRE, "the catalogue downloaded again", () -> portal.count("index.php") == 2);
        waitFor("the tagline gone", () -> !(Boolean) get(canvas, "taglineVisible"));
        waitForScreen(1);
        assertEquals(4, get(canvas, "appVersion"));
    }
}
