/*
 * Checks that a catinfo.xml naming another app version marks an update as required and shows its
 * interstitial text, and that Select ends the MIDlet after one platform request for the
 * replacement's JAD.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class AppUpdateTest extends EmulatorTestCase {
    @Test
    public void anotherAppVersionShowsTheInterstitialAndOpensTheReplacement() throws Exception {
        edit("catinfo.xml", "<appVersion>1.4.3</appVersion>", "<appVersion>1.5.0</appVersion>");
        start();
        waitForScreen(1);
        openACardAfterANewCatalogue();
        assertTrue((Boolean) get(canvas, "updateRequired"));
        assertEquals("A new version of Greetings is out. Press Select to get it.", get(canvas, "interstitialText"));

        press(FIRE, "the MIDlet ends", () -> destroyed);
        assertEquals(Arrays.asList("http://portal.example/1242/GREETINGS/app/greetings.jad?reg=1001"), platformRequests);
    }
}
