/*
 * Checks the exit box: its left softkey returns to the menu and its right softkey ends the MIDlet.
 */
import org.junit.Test;

public class ExitTest extends EmulatorTestCase {
    @Test
    public void theExitBoxReturnsOrEndsTheMidlet() throws Exception {
        start();
        waitForScreen(1);
        pressOn(SOFT_RIGHT, 21);
        pressOn(SOFT_LEFT, 1);
        pressOn(SOFT_RIGHT, 21);
        press(SOFT_RIGHT, "the MIDlet ends", () -> destroyed);
    }
}
