/*
 * Shows an animated loading screen while progressGauge fills. showNotify starts a worker thread
 * running run, which advances a progress counter through the synchronized render(null), requests a
 * repaint and then waits until paint, via render(g), has drawn the frame and cleared
 * repaintPending. The progress value chooses which orange square and which blue block position
 * drawScreen draws. Once the gauge value reaches 100 the loop ends, the screen marks itself
 * inactive and the display switches to nextDisplayable; hideNotify stops the loop when another
 * displayable is current.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingCanvas
    extends Canvas
    implements Runnable {

  private int canvasWidth; //仅作绘图之用
  private int canvasHeight;
  private int centerX;
  private int centerY;

  public Gauge progressGauge;

  private Display display;
  public Displayable nextDisplayable;
  private Thread thread;
  /**
   * Both flags are shared between the worker thread, the paint thread and the show/hide callbacks;
   * repaintPending is set before each repaint request and cleared after painting, so the worker
   * waits for every frame.
   */
  private volatile boolean running;
  private volatile boolean repaintPending;

  private long lastTime;
  private int elapsed = 0;

  private int animTime;
  private boolean blink;

  public boolean active;

  private Image titleImage;
  private Image greyBlockImage;
  private Image blueBlockImage;

  /**
   * Animation counter raised by the elapsed milliseconds of each step and reset to 0 once above
   * 2000.
   */
  private int progress;
  public String message = "";

  public CardCanvas cardCanvas;

  public LoadingCanvas(Display display) {
    setFullScreenMode(true);
    canvasWidth = this.getWidth();
    canvasHeight = this.getHeight();
    centerX = canvasWidth / 2;
    centerY = canvasHeight / 2;
    progressGauge = new Gauge("Loading Bar",false, 100, 0);
    this.display = display;
    thread = new Thread(this);
    active = true;
    try {
      this.titleImage = Image.createImage("/title.png");
      this.greyBlockImage = Image.createImage("/greyblocks.png");
      this.blueBlockImage = Image.createImage("/blueblock.png");
    } catch (Exception e) {}
  }



  private void drawScreen(Graphics graphics) {
    canvasWidth = this.getWidth();
    canvasHeight = this.getHeight();
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
    // The message is drawn only when a cardCanvas is attached and its screenState is non-zero; it
    // is rewrapped to the canvas width minus 15 on each paint and stored back into message.
    if(cardCanvas!=null&&cardCanvas.screenState!=0){
    message=CardCanvas.wrapText(message,canvasWidth-15);
    CardCanvas.drawText(graphics, message, centerX, 0, Graphics.TOP|Graphics.HCENTER);
    }
    graphics.setColor(0xFF7300);
    // Each 100-unit band of progress draws a different orange square around the centre or in a
    // corner, e.g. progress 450 fills the 20x20 square at centerX+20, centerY+20; from 800 up to
    // the wrap at 2000 no square is drawn.
    if (progress < 100) {
      graphics.fillRect(centerX - 20 - 20, centerY + 20, 20, 20);
    } else if (progress < 200) {
      graphics.fillRect(centerX - 5, centerY, 5, 5);
      graphics.fillRect(5, canvasHeight - 50 - 5, 50, 50);
    } else if (progress < 300) {
      graphics.fillRect(centerX - 20 - 20, centerY - 20 - 20, 20, 20);
    } else if (progress < 400) {
      graphics.fillRect(centerX - 5, centerY - 5, 5, 5);
      graphics.fillRect(5, 25, 50, 50);
    } else if (progress < 500) {
      graphics.fillRect(centerX + 20, centerY + 20, 20, 20);
    } else if (progress < 600) {
      graphics.fillRect(centerX, centerY, 5, 5);
      graphics.fillRect(canvasWidth - 5 - 50, canvasHeight - 5 - 50, 50, 50);
    } else if (progress < 700) {
      graphics.fillRect(centerX + 20, centerY - 20 - 20, 20, 20);
    } else if (progress < 800) {
      graphics.fillRect(centerX, centerY - 5, 5, 5);
      graphics.fillRect(canvasWidth - 5 - 50, 25, 50, 50);
    }
    if (active) {
      if (titleImage != null) {
        graphics.drawImage(titleImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
      }
      int gW = greyBlockImage.getWidth();
      int shiftX = centerX - gW / 2;
      graphics.drawImage(greyBlockImage, shiftX, 293, Graphics.TOP | Graphics.LEFT);
      // The blue block moves 22 pixels right over the grey strip every 300 units of progress; at
      // 900 and above it is not drawn.
      if (progress < 300) {
        graphics.drawImage(blueBlockImage, shiftX - 6, 287, Graphics.TOP | Graphics.LEFT);
      } else if (progress < 600) {
        graphics.setColor(0xFF6600);
        graphics.drawImage(blueBlockImage, shiftX - 6 + 22, 287, Graphics.TOP | Graphics.LEFT);
      } else if (progress < 900) {
        graphics.setColor(0xFF6600);
        graphics.drawImage(blueBlockImage, shiftX - 6 + 22 + 22, 287, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      // Once the screen is inactive the image references are dropped, leaving only the background,
      // message and orange squares.
      if (titleImage != null) {
        titleImage = null;
      }
      if (greyBlockImage != null) {
        greyBlockImage = null;
      }
      if (blueBlockImage != null) {
        blueBlockImage = null;
      }
    }
  }

  private void paintScreen(Graphics graphics) {
    drawScreen(graphics);
  }

  private void advanceProgress(long elapsed) {
    progress += elapsed;
    // Example: progress 1990 plus a 33 ms step gives 2023, which resets to 0 and restarts the
    // cycle.
    if (progress > 2000) {
      progress = 0;
    }
  }

  public final void paint(Graphics graphics) {
    render(graphics);
  }

  public final void run() {
    try {
      Thread.sleep(33);
    } catch (InterruptedException ie) {}
    lastTime = System.currentTimeMillis();
    while (running) {
      // After the gauge reaches 100 the current iteration still finishes, so one more progress
      // step is computed, but no repaint is requested.
      if (progressGauge.getValue() >= 100) {
        running = false;
      }
      elapsed = (int) (System.currentTimeMillis() - lastTime);
      animTime += elapsed;
      // blink flips after more than 166 ms of accumulated time; elapsed is capped at 100 only
      // afterwards, so a long pause advances the blink timer in full while progress moves at most
      // 100 per step.
      if (animTime > 166) {
        animTime = 0;
        blink = !blink;
      }
      if (elapsed > 100) {
        elapsed = 100;
      }
      lastTime = System.currentTimeMillis();
      render(null);
      if (running) {
        repaintPending = true;
        repaint();
        try {
          // Polls in 33 ms steps until render(g) clears repaintPending, pacing the loop to actual
          // painting; clearing running also ends the wait.
          while (repaintPending && running) {
            Thread.sleep(33);
          }
        } catch (InterruptedException ie) {}
      }
    }
    // Only a filled gauge hands over to nextDisplayable; a loop stopped by hideNotify leaves the
    // screen active.
    if ( (!running) && (progressGauge.getValue() >= 100)) {
      progressGauge.setValue(0);
      active = false;
      display.setCurrent(nextDisplayable);
    }
  }

  /**
   * Synchronized so a progress step and a paint never overlap: a null Graphics means a progress
   * step, otherwise paint exceptions are swallowed and repaintPending is still cleared, so run
   * never waits forever on a failed paint.
   */
  private synchronized void render(Graphics g) {
    if (g == null) {
      advanceProgress(elapsed);
    } else {
      try {
        paintScreen(g);
      } catch (Exception e) {
      }
      repaintPending = false;
    }
  }

  public final void showNotify() {
    canvasWidth = this.getWidth();
    canvasHeight = this.getHeight();
    // If the thread is still alive, setting running keeps its loop going; otherwise, including the
    // unstarted thread made in the constructor, a fresh thread is started.
    if (!running) {
      if (thread == null) {
        running = true;
        thread = new Thread(this);
        thread.start();
      } else if (thread.isAlive()) {
        running = true;
      } else {
        running = true;
        thread = new Thread(this);
        thread.start();
      }
    }
  }

  public final void hideNotify() {
    // set current again while shown, it is hidden after it is shown again
    if (display.getCurrent() != this) {
      running = false;
    }
  }
	
}
