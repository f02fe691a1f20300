import javax.microedition.lcdui.Image;

// //////////////////////////////////////////////////////////
// Class to store frame images and delay
// //////////////////////////////////////////////////////////
public final class GifFrame {

  public Image image;

  public int delay;

  public GifFrame(Image im, int del) {
    this.image = im;
    this.delay = del;
  }
}
