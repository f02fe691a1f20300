/*
 * Checks that the second menu entry opens a category with two thumbnails; the second one's corner
 * pixel matches the served PNG with alpha ignored, and it is 75 pixels wide.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CategoryTest extends EmulatorTestCase {
    @Test
    public void showsTheThumbnailsOfItsCards() throws Exception {
        start();
        waitForScreen(1);
        select(1);
        pressOn(FIRE, 4);
        assertEquals(1, get(canvas, "selectedCategory"));
        Image[] thumbs = (Image[]) get(canvas, "itemThumbs");
        assertEquals(2, thumbs.length);
        int[] pixel = new int[1];
        thumbs[1].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        int served = ImageIO.read(new File(data, "cards/love2_75thumb.png")).getRGB(0, 0);
        assertEquals(served & 0xffffff, pixel[0] & 0xffffff);
        assertEquals(75, thumbs[1].getWidth());
    }
}
