/*
 * Checks that Help (entry 3, screen 16) scrolls down, Back returns to the menu, and About (entry
 * 4, screen 17) closes on Fire.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest extends EmulatorTestCase {
    @Test
    public void helpAndAboutOpenScrollAndReturn() throws Exception {
        start();
        waitForScreen(1);
        select(3);
        pressOn(FIRE, 16);
        press(DOWN, "Help scrolls", () -> (Boolean) get(canvas, "canScrollUp"));
        assertTrue(selectedIndex() > 0);
        pressOn(SOFT_RIGHT, 1);
        select(4);
        pressOn(FIRE, 17);
        pressOn(FIRE, 1);
    }
}
