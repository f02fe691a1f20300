/*
 * With the proxy on port 1 no portal answers; screen 20 ends the MIDlet on FIRE.
 */
import org.junit.Test;

public class UnreachableTest extends EmulatorTestCase {
    @Test
    public void noPortalAtTheFirstStartShowsTheErrorScreen() throws Exception {
        System.setProperty("http.proxyPort", "1");
        start();
        waitForScreen(20);
        press(FIRE, "the MIDlet ends", () -> destroyed);
    }
}
