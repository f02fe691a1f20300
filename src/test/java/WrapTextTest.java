/*
 * Tests CardCanvas.wrapText with limits measured from the canvas's own font tables, so each limit
 * falls exactly on a word edge.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class WrapTextTest extends EmulatorTestCase {
    private int width(String text) throws Exception {
        // glyphAdvance starts at '!' (code 33), so 'H' (72) reads entry 39; a space uses
        // spaceWidth instead.
        byte[] advance = (byte[]) get(canvas, "glyphAdvance");
        int width = 0;
        for (char c : text.toCharArray())
            width += c == ' ' ? (Integer) get(canvas, "spaceWidth") : advance[c - 33];
        return width;
    }

    @Before
    public void loadFont() throws Exception {
        // The font tables come from the running canvas, so the MIDlet must be started before any
        // width is measured.
        startOnce();
    }

    @Test
    public void breaksAtTheLastSpaceThatFits() throws Exception {
        // One pixel short of "Happy birthday to" breaks after "birthday". The exact width keeps
        // one line, so the limit is inclusive. A newline already in the text is kept and restarts
        // the measure.
        assertEquals("Happy birthday\nto you", CardCanvas.wrapText("Happy birthday to you", width("Happy birthday to") - 1));
        assertEquals("Happy birthday to you", CardCanvas.wrapText("Happy birthday to you", width("Happy birthday to you")));
        assertEquals("Happy\nbirthday to\nyou", CardCanvas.wrapText("Happy\nbirthday to you", width("birthday to")));
    }

    @Test
    public void leavesAWordLongerThanTheLineWhole() throws Exception {
        // A word wider than the limit stays whole on its own line, and the following word still
        // moves to the next line.
        assertEquals("Congratulations\nSam", CardCanvas.wrapText("Congratulations Sam", width("Congrat")));
    }
}
