/*
 * Checks the preview: the first card plays three frames with a 500 ms first delay and shows each
 * later frame in turn. Back returns to its category, and menu index -1 opens a two-frame card.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PreviewTest extends EmulatorTestCase {
    @Test
    public void playsTheCardsFramesAndGoesBack() throws Exception {
        start();
        waitForScreen(1);
        select(0);
        pressOn(FIRE, 4);
        pressOn(FIRE, 7);
        GifDecoder frames = (GifDecoder) get(canvas, "frameSet");
        assertEquals(3, frames.frameCount);
        assertEquals(500, frames.getDelay(0));
        for (int i = 1; i < 3; i++) {
            final int frame = i;
            waitFor("frame " + i + " shows", () -> get(canvas, "frameImage") == frames.getFrameImage(frame));
        }
        pressOn(SOFT_RIGHT, 4);
        assertEquals(0, get(canvas, "selectedCategory"));

        pressOn(SOFT_RIGHT, 1);
        select(-1);
        pressOn(FIRE, 7);
        assertEquals(2, ((GifDecoder) get(canvas, "frameSet")).frameCount);
        pressOn(SOFT_RIGHT, 1);
    }
}
