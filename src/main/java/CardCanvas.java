/*
 * Implements a full-screen MIDP canvas for browsing a greeting-card catalogue and sending a chosen
 * card by MMS, with a numeric screen state in screenState deciding both input handling and
 * drawing. A background thread in run repeatedly calls render(null), which runs tick to consume
 * the key flags set by keyPressed and to do blocking loads. It then requests a repaint and waits
 * until paint has drawn the matching screen through drawScreen; render is synchronized, so
 * updating and drawing do not overlap. Tick state 0 loads strings, a bitmap font, images and
 * settings, then the catalogue XML from a record-store cache, a bundled resource or the network.
 * Visible text is converted by encodeText into glyph-index form before drawText, measureText or
 * wrapText use it, and record stores H, I, G and C keep settings, raw catalogue bytes, the last
 * full-size card image and thumbnail pixels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;
import javax.wireless.messaging.TextMessage;

/**
 * The constructor starts the render loop through showNotify, hideNotify lets the loop end, and a
 * later showNotify joins the old thread before starting a new one, so at most one loop runs at a
 * time.
 */
public final class CardCanvas extends Canvas implements Runnable {

    /**
     * Starts true and becomes false only when loadSettings reads false from store H; while false,
     * choosing send in the editor leads to the registration notice (screen 10) instead of sending.
     */
    private boolean    registered = true;
    /**
     * Sent as the t parameter of the pay request and appended to the launch URL; filled from store
     * H, then the REG application property, then the registration request, and reset to empty when
     * that request fails.
     */
    private String regCode = "";

    /**
     * initResources makes titleImage the same image as headerImage; selectBarImages holds the left
     * cap, the repeated middle tile and the right cap used by drawSelectBar.
     */
    private Image titleImage,
                  softkeyImage,
                  tickerImage,
                  scrollImage,
                  selectBarImages[];
    /**
     * Eight frame pieces of the promotion box: 0–2 the top edge, 3 the label drawn over it, 4 the
     * bottom tile, 5 the side tile, 6 and 7 the bottom corners; the box layout in drawListScreen
     * and the box position on screens 21 and 24 both depend on their sizes.
     */
    private Image promoImages[];

    private CommandListener commandListener;
    private Gauge progressGauge;
    /**
     * Decoder of the card being previewed; tick state 7 reads frame delays and frame images from
     * it, and it is set to null when the preview is left so its frames can be collected.
     */
    private GifDecoder frameSet;

    /**
     * Created with empty labels in initResources and passed to the listener's commandAction from
     * tick; being static, they are replaced each time initResources runs.
     */
    public static Command actionCommand,
                          recipientCommand,
                          messageCommand,
                          backCommand;

    /**
     * Refreshed by updateSize before every drawScreen call, so layout follows the current canvas
     * size.
     */
    private int screenWidth, screenHeight, centerX, centerY;

    private Thread renderThread;
    /**
     * running is the loop condition, cleared by hideNotify; repaintPending is set by the loop
     * before repaint and cleared once a frame has been drawn, and the loop polls it every 33 ms.
     */
    private volatile boolean running, repaintPending;
    private long lastTime;
    /**
     * Milliseconds since the previous loop pass, capped at 100 by run; the scroll speeds in tick,
     * drawListScreen and drawItemThumb scale with it.
     */
    private int frameDelta = 0;

    /**
     * run adds elapsed milliseconds to blinkTimer and flips blink whenever the total passes 166,
     * giving about three on/off cycles per second for the blinking tagline and recipient field.
     */
    private int blinkTimer;
    private boolean blink;

    /**
     * 0 initial load, 1 main menu, 4 item list, 5 transient while a category reloads, 6 preview
     * loading, 7 preview, 8 editor, 9 category loading, 10 registration notice, 12 text after
     * registration, 16 and 17 text pages, 18 expiry notice, 20 error, 21 menu with advert box, 24
     * menu with send result.
     */
    public int    screenState;
    /**
     * Loaded from the /lang resource; initResources converts every entry except 18 to 20 to
     * glyph-index form, so all others can go straight to drawText while those three need
     * encodeText first.
     */
    public String strings[];

    /**
     * Per category: column 0 the id, column 1 the name, converted to glyph-index form by
     * loadCatalogue.
     */
    private String categories[][];
    /**
     * Per category and item, five columns: 0 description, 1 thumbnail path ending in 75thumb.png,
     * 2 tariff, 3 the label's current horizontal scroll offset as decimal text, 4 the id sent as
     * pay id.
     */
    private String items[][][];

    /**
     * Parallel to items[selectedCategory]; an entry stays null when its image could not be loaded,
     * and all but the selected entry are cleared when the item list is left.
     */
    private Image itemThumbs[];

    /**
     * filterImage's width and height set the cell size of thumbnails and spotlight images, so most
     * row and box positions derive from them; arrowImages holds the up arrow at 0 and the down
     * arrow at 1.
     */
    private Image filterImage, gradientImage, headerImage,
                  arrowImages[];

    /**
     * Computed by tick on the scrolling text screens and read by drawScreen to decide whether to
     * draw the up and down arrows.
     */
    private boolean  canScrollUp, canScrollDown;

    /**
     * highlighted is true on the item list after the left key moves focus onto the thumbnail, and
     * fire then goes straight to the editor instead of the preview; taglineVisible is set by
     * checkUpdate and cleared by every loadCatalogue, and adds the selectable menu row -3.
     */
    private boolean highlighted = false,
                    taglineVisible;

    /**
     * scrollOffset is the tagline's horizontal scroll in pixels, advanced only while row -3 is
     * selected and reset to 0 otherwise.
     */
    private String tagline;
    private int    scrollOffset;

    /**
     * Raw catalogue bytes, held only between loading and parsing; saveCatalogueCache needs them,
     * so loadCatalogue clears them only after saving.
     */
    private byte[] catalogBytes;
    /**
     * Milliseconds since the epoch at which the catalogue expires; tick state 0 shows the expiry
     * notice when the current time is past it.
     */
    public  long   expiryTime;
    /**
     * Taken from the catalogue's version element, 0 when that is not a number; checkUpdate
     * compares the server's number against it.
     */
    private int    appVersion;

    /**
     * statusText is the marquee text on the menu and the result text on screen 24; tickerText is
     * what resetState and loadCatalogue restore it to; tickerOffset is how far the marquee has
     * moved left, in pixels.
     */
    private String statusText, tickerText;
    private int    tickerOffset;

    /**
     * The two spotlight cards from the catalogue, selected on the menu as indices -2 and -1; their
     * ids become the pay id in buildImageUrl.
     */
    private Image spotlightImageOne, spotlightImageTwo;
    private int   spotlightIdOne, spotlightIdTwo;

    /**
     * Descriptions are kept as raw text and encoded when drawn; the URLs get the 75thumb.png
     * suffix in parseCatalogue, which buildImageUrl later strips.
     */
    private String spotlightUrlOne = "",
                   spotlightUrlTwo = "",
                   spotlightDescOne = "",
                   spotlightDescTwo = "",
                   tariffOne = "",
                   tariffTwo = "";

    /**
     * On the main menu selectedIndex is -3 for the tagline, -2 and -1 for the spotlights, 0 to n-1
     * for the n categories and n and n+1 for the two fixed text entries; on the item list it is
     * the item index, and on screens 16 to 18 the number of lines scrolled. selectedSource is 0
     * for a catalogue item and 1 or 2 for a spotlight, set by buildImageUrl.
     */
    private int   selectedSource = 0, selectedIndex = -2, selectedCategory = 0;
    /**
     * In the editor the focused row: 0 recipient, 1 message, 2 send; on screens 10 and 12 the
     * number of text lines scrolled.
     */
    public  int    navState = 0;

    /**
     * Computed from the screen size in initResources; with a 240x320 screen rowSpacing is 13,
     * smallSpacing 7, tinySpacing 10 and margin 10.
     */
    private int  rowSpacing, smallSpacing, tinySpacing, margin;

    /**
     * frameTimer counts milliseconds since the preview last changed frame and is compared with the
     * decoder's delay for frameIndex in tick state 7.
     */
    private Image frameImage;
    private int   frameCount, frameTimer, frameIndex = 0;

    /**
     * Raw, unencoded text, encoded only when drawn; both are cleared after a successful send and
     * kept by resetState.
     */
    public  String recipient = "";
    public  String messageDraft = "";

    /**
     * Set when the catalogue info reports a different application version and persisted in store
     * H; while true the menu shows the interstitial text and fire opens replaceUrl and ends the
     * application.
     */
    private boolean updateRequired = false;
    private String replaceUrl = "www.greetings.example";
    private String interstitialText = "";
    /**
     * Id of the card being sent, set by buildImageUrl and passed as the id parameter of the pay
     * request.
     */
    private String payId = "";
    public MainApplication app;

    /**
     * Filled by sendEcard with the text part first and the GIF part second; getMessageParts turns
     * it into the array added to the MMS.
     */
    private Vector mmsParts;

    /**
     * Set by keyPressed, cleared by keyReleased or by tick once the press has been handled, so
     * each press is acted on once per tick.
     */
    private boolean keyLeft      = false,
                    keyRight     = false,
                    keyUp        = false,
                    keyDown      = false,
                    keyFire      = false,
                    keySoftLeft  = false,
                    keySoftRight = false;

    /**
     * Shared by the static drawing helpers and filled by loadFont; glyph i is fontGlyphs[i] with
     * horizontal advance glyphAdvance[i].
     */
    private static Image       fontGlyphs[]   = null;
    private static int         spaceWidth     = 0,
                               lineHeight     = 0,
                               lineGap        = 0;
    private static byte        glyphAdvance[] = null;
    /**
     * fontCharset.charAt(i) is the character drawn by glyph i; missingChars collects characters
     * absent from it so each is printed only once.
     */
    private        String      fontCharset    = null;
    private        String      missingChars   = "";

    /**
     * Single generator behind randomInt, whose values become the rnd parameter that makes each
     * request URL differ.
     */
    private static final Random random = new Random();

    public CardCanvas(CommandListener commandListener,
                      Gauge progressGauge, MainApplication app) {
        this.commandListener = commandListener;
        this.progressGauge = progressGauge;

        setFullScreenMode(true);

        screenState = 0;

        renderThread = new Thread(this);
        // renderThread is already non-null here, so showNotify takes its restart branch; join on a
        // thread that was never started returns at once, and a new thread then starts tick state
        // 0.
        showNotify();
        updateSize();

        this.app = app;
    }

    /**
     * Called at the start of every drawScreen, so the centre and size used for layout always match
     * the current canvas.
     */
    private void updateSize() {
        screenWidth  = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth/2;
        centerY = screenHeight/2;
    }

    /**
     * Both the list screens and the text screens start with this; the gradient is skipped while
     * its image is not yet loaded.
     */
    private void drawBackground(Graphics graphics) {
        // draw white background
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // tile gradient along the bottom of the screen
        if(gradientImage != null) {
            int x, y;
            x = gradientImage.getWidth();
            // y puts the gradient's bottom edge on the screen's bottom; tiles step by the image
            // width until the row covers screenWidth, the last one possibly overhanging the right
            // edge.
            y = screenHeight - gradientImage.getHeight();
            for(int i=0; i<screenWidth; i+=x)
                graphics.drawImage(gradientImage, i, y,
                                   Graphics.LEFT | Graphics.TOP);
        }

    }

    /**
     * Draws the screen for screenState; some states switch to the error screen 20 when their data
     * is missing, which is then drawn on the next paint, and states not listed draw nothing.
     */
    private void drawScreen(Graphics graphics) {
        updateSize();
        switch(screenState) {
            // The interstitial replaces the menu while updateRequired is set; tick state 1 then
            // treats fire as a request to open replaceUrl.
            case 1: { // main menu, or the update notice
                if(updateRequired)
                    drawInterstitial(graphics);
                else {
                    // Without categories the menu cannot be laid out, so the state moves to the
                    // error screen.
                    if(categories != null && categories.length > 0)
                        drawListScreen(graphics);
                    else
                        screenState = 20;
                }
                break;
            }

            case 4: { // items of a category
                drawItemList(graphics);
                break;
            }

            // Preview of the chosen card, showing the current GIF frame that tick state 7
            // advances.
            case 7: { // animated preview of the chosen card
                if(frameImage != null) {
                    drawBackground(graphics);
                    int ypos = 0;

                    graphics.drawImage(headerImage, centerX, ypos,
                                       Graphics.HCENTER | Graphics.TOP);
                    ypos     += headerImage.getHeight();
                    for(int j=0; j<screenWidth; j+=tickerImage.getWidth())
                        graphics.drawImage(tickerImage, j, ypos,
                                           Graphics.LEFT | Graphics.TOP);
                    String str = null;
                    // -2 and -1 mean a spotlight was chosen; otherwise the description of the
                    // selected item in the current category is used.
                    if(selectedIndex == -2)
                        str = spotlightDescOne;
                    else if(selectedIndex == -1)
                        str = spotlightDescTwo;
                    else
                        str = items[selectedCategory][selectedIndex][0];

                    // draw the item name
                    drawText(graphics, encodeText(str), 19, ypos,
                             Graphics.LEFT | Graphics.TOP);

                    graphics.setColor(0xff6600);
                    // A 2 px orange border around the frame; the frame is centred at centerY plus
                    // half the header height, e.g. height 320 and header 40 put its centre at y
                    // 180, below the header.
                    graphics.fillRect(centerX-frameImage.getWidth()/2-2,
                                      centerY-frameImage.getHeight()/2-2+
                                      ypos/2,
                                      frameImage.getWidth()+4,
                                      frameImage.getHeight()+4);

                    graphics.drawImage(frameImage, centerX,
                                       centerY+ypos/2,
                                       Graphics.HCENTER | Graphics.VCENTER);

                    drawChrome(graphics);
                } else
                    screenState = 20;
                break;
            }

            case 8: { // recipient and message entry
                drawMessageEditor(graphics);
                break;
            }

            // Registration notice; tick handles screens 10 and 12 together and scrolls by
            // navState.
            case 10: {
                {
                    String str = "";

                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);

                    drawBackground(graphics);

                    graphics.drawImage(titleImage, 0, 0,
                                       Graphics.LEFT | Graphics.TOP);

                    drawText(graphics, strings[43], getWidth()/2, 2,
                             Graphics.HCENTER);

                    // prepare clip region
                    graphics.setClip(0, titleImage.getHeight()+4,
                                     screenWidth, screenHeight-
                                     (lineHeight+4+titleImage.getHeight()+4));

                    str = strings[41];

                    // draw text message
                    str = wrapText(str, screenWidth-15);
                    // Each scroll step moves the wrapped text up by lineHeight+4 px, and the clip
                    // set above hides lines moved over the title or into the softkey band.
                    int ypos = navState*(lineHeight+4);

                    drawText(graphics, str, 0, titleImage.getHeight()+4-ypos,
                             Graphics.LEFT | Graphics.TOP);

                    // reset clip region
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    drawChrome(graphics);

                    // draw scroll indicators
                    if(canScrollUp)
                        graphics.drawImage(arrowImages[0],
                                           screenWidth-arrowImages[0].getWidth(),
                                           titleImage.getHeight()+1,
                                           Graphics.LEFT | Graphics.TOP);

                    if(canScrollDown)
                        graphics.drawImage(arrowImages[1],
                                           screenWidth-arrowImages[1].getWidth(),
                                           titleImage.getHeight()+
                                           arrowImages[1].getHeight()+1,
                                           Graphics.LEFT | Graphics.TOP);
                }
                break;
            }

            // Same layout as screen 10 with strings[42] instead of strings[41]; fire here sends
            // the pending card.
            case 12: {
                {
                    String str = "";

                    // clear background
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);

                    drawBackground(graphics);

                    graphics.drawImage(titleImage, 0, 0,
                                       Graphics.LEFT | Graphics.TOP);

                    drawText(graphics, strings[43], getWidth()/2, 2,
                             Graphics.HCENTER);

                    // prepare clip region
                    graphics.setClip(0, titleImage.getHeight()+4,
                                     screenWidth, screenHeight-
                                     (lineHeight+4+titleImage.getHeight()+4));

                    str = strings[42];

                    // draw text message
                    str = wrapText(str, screenWidth-15);
                    int ypos = navState*(lineHeight+4);

                    drawText(graphics, str, 0, titleImage.getHeight()+4-ypos,
                             Graphics.LEFT | Graphics.TOP);

                    // reset clip region
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    drawChrome(graphics);

                    // draw scroll indicators
                    if(canScrollUp)
                        graphics.drawImage(arrowImages[0],
                                           screenWidth-arrowImages[0].getWidth(),
                                           titleImage.getHeight()+1,
                                           Graphics.LEFT | Graphics.TOP);

                    if(canScrollDown)
                        graphics.drawImage(arrowImages[1],
                                           screenWidth-arrowImages[1].getWidth(),
                                           titleImage.getHeight()+
                                           arrowImages[1].getHeight()+1,
                                           Graphics.LEFT | Graphics.TOP);
                }
                break;
            }

            // Text page opened from menu row n; the title sits on the ticker strip and the body
            // scrolls by selectedIndex lines.
            case 16: {
                drawBackground(graphics);

                int y=0;
                graphics.drawImage(headerImage, centerX, y,
                                   Graphics.HCENTER | Graphics.TOP);
                y+=headerImage.getHeight();
                for(int i=0; i<screenWidth; i+=tickerImage.getWidth())
                    graphics.drawImage(tickerImage, i, y,
                                       Graphics.LEFT | Graphics.TOP);

                // draw the title
                drawText(graphics, strings[10], 19, y, Graphics.LEFT | Graphics.TOP);

                // prepare clip region
                y+=tickerImage.getHeight();
                graphics.setClip(0, y+4, screenWidth, screenHeight-
                                 (lineHeight+4+y));

                // draw text message
                String str = strings[11];
                str = wrapText(str, getWidth()-15);
                // Text starts at the ticker strip's bottom edge and moves up lineHeight+4 px per
                // scrolled line; the clip keeps it below the strip and above the softkey band.
                drawText(graphics, str, 0, y-selectedIndex*(lineHeight+4),
                         Graphics.LEFT | Graphics.TOP);

                // reset clip region
                graphics.setClip(0, 0, screenWidth, screenHeight);

                if(canScrollUp)
                    graphics.drawImage(arrowImages[0],
                                       screenWidth-arrowImages[0].getWidth(),
                                       y+1,
                                       Graphics.LEFT | Graphics.TOP);
                if(canScrollDown)
                    graphics.drawImage(arrowImages[1],
                                       screenWidth-arrowImages[1].getWidth(),
                                       y+arrowImages[1].getHeight()+1,
                                       Graphics.LEFT | Graphics.TOP);

                // draw appropriate softkeys
                drawChrome(graphics);

                break;
            }

            // Same layout as screen 16 with strings[8] and strings[9]; it is opened from menu row
            // n+1.
            case 17: {
                drawBackground(graphics);

                int y=0;
                graphics.drawImage(headerImage, centerX, y,
                                   Graphics.HCENTER | Graphics.TOP);
                y+=headerImage.getHeight();
                for(int i=0; i<screenWidth; i+=tickerImage.getWidth())
                    graphics.drawImage(tickerImage, i, y,
                                       Graphics.LEFT | Graphics.TOP);

                // draw the title
                drawText(graphics, strings[8], 19, y, Graphics.LEFT | Graphics.TOP);

                // prepare clip region
                y+=tickerImage.getHeight();
                graphics.setClip(0, y+4, screenWidth, screenHeight-
                                 (lineHeight+4+y));

                // draw text message
                String str = strings[9];
                str = wrapText(str, getWidth()-15);

                drawText(graphics, str, 0, y-selectedIndex*(lineHeight+4),
                         Graphics.LEFT | Graphics.TOP);

                // reset clip region
                graphics.setClip(0, 0, screenWidth, screenHeight);

                if(canScrollUp)
                    graphics.drawImage(arrowImages[0],
                                       screenWidth-arrowImages[0].getWidth(),
                                       y+1,
                                       Graphics.LEFT | Graphics.TOP);
                if(canScrollDown)
                    graphics.drawImage(arrowImages[1],
                                       screenWidth-arrowImages[1].getWidth(),
                                       y+arrowImages[1].getHeight()+1,
                                       Graphics.LEFT | Graphics.TOP);

                // draw appropriate softkeys
                drawChrome(graphics);

                break;
            }

            // Expiry notice shown at start-up when the cached catalogue is out of date; centred
            // text scrolled by selectedIndex.
            case 18: {
                String str = "";

                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                drawBackground(graphics);

                graphics.drawImage(titleImage, 0, 0,
                                   Graphics.LEFT | Graphics.TOP);

                drawText(graphics, strings[29], getWidth()/2, 2,
                         Graphics.HCENTER);

                // prepare clip region
                graphics.setClip(0, titleImage.getHeight()+4,
                                 screenWidth, screenHeight-
                                 (lineHeight+4+titleImage.getHeight()+4));

                str = strings[30];

                // draw text message
                str = wrapText(str, screenWidth-15);
                // Scroll offset in pixels: three scrolled lines with lineHeight 12 move the text
                // up 48 px.
                int ypos = selectedIndex*(lineHeight+4);

                drawText(graphics, str, centerX, titleImage.getHeight()+4-ypos,
                         Graphics.HCENTER | Graphics.TOP);

                // reset clip region
                graphics.setClip(0, 0, screenWidth, screenHeight);

                drawChrome(graphics);
                break;
            }

            // Error screen with no scrolling, so text longer than the space left below the header
            // is cut off at the bottom.
            case 20: { // error screen
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                drawBackground(graphics);

                graphics.drawImage(headerImage, 0, 0,
                                   Graphics.LEFT | Graphics.TOP);

                String str = strings[7];
                str = wrapText(str, screenWidth-15);
                drawText(graphics, str, centerX,
                         headerImage.getHeight()+10,
                         Graphics.HCENTER | Graphics.TOP);

                drawChrome(graphics);

                break;
            }

            // Menu with an advert box laid over the category list.
            case 21: { // menu with the advert box
                drawListScreen(graphics);

                graphics.setColor(0xffffff);

                // boxBorder repeats drawListScreen's arithmetic for the top of the rows below the
                // spotlights, so the box covers the list but not the spotlights; with header 40,
                // rowSpacing 13, lineHeight 12, promo top 10 and filter 48 it is 40+15+12+16+58 =
                // 141.
                int boxBorder = headerImage.getHeight()+(rowSpacing+2)+lineHeight+
                                (promoImages[0].getHeight()+6)+(filterImage.getHeight()+10);
                // The box runs past the bottom of the screen; drawChrome afterwards repaints the
                // softkey bar over its lower part.
                int boxHeight = screenHeight-softkeyImage.getHeight()-4;
                int cornerSize = 12;

                graphics.setColor(0x969090);
                graphics.fillRoundRect(1,
                                       boxBorder,
                                       screenWidth-2,
                                       boxHeight,
                                       cornerSize, cornerSize);

                // draw the advert
                String str = strings[39];

                // render
                str = wrapText(str, screenWidth-25);
                drawText(graphics, str, centerX, boxBorder+8,
                         Graphics.HCENTER);

                drawChrome(graphics);
                break;
            }

            // Menu with the result of the last send shown in a box over the category list.
            case 24: { // menu with the send result box
                drawListScreen(graphics);

                graphics.setColor(0xffffff);

                int boxBorder = headerImage.getHeight()+(rowSpacing+2)+lineHeight+
                                (promoImages[0].getHeight()+6)+(filterImage.getHeight()+10);
                int boxHeight = screenHeight-softkeyImage.getHeight()-4;
                int cornerSize = 12;

                // The background is redrawn clipped from 5 px above the box, wiping the list rows
                // there before the box is filled.
                graphics.setClip(0, boxBorder-5, screenWidth, screenHeight);

                // draw background
                drawBackground(graphics);

                graphics.setClip(0, 0, screenWidth, screenHeight);

                graphics.setColor(0x969090);
                graphics.fillRoundRect(1,
                                       boxBorder,
                                       screenWidth-2,
                                       boxHeight,
                                       cornerSize, cornerSize);

                // draw the status message
                String str = statusText;

                // render
                str = wrapText(str, screenWidth-25);
                drawText(graphics, str, centerX, boxBorder+8,
                         Graphics.HCENTER);

                drawChrome(graphics);
                break;
            }

            default:
                break;
        }
        // Clearing the flag lets the waiting loop in run continue to its next pass.
        repaintPending = false;
    }

    /**
     * Shown instead of the menu while updateRequired is set; the text comes from the catalogue
     * info or store H and is already in glyph-index form.
     */
    private void drawInterstitial(Graphics graphics) {
        graphics.setColor(0xffffff);

        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawBackground(graphics);

        graphics.drawImage(titleImage, 0, 0,
                           Graphics.LEFT | Graphics.TOP);

        // prepare clip region
        graphics.setClip(0, titleImage.getHeight()+4,
                         screenWidth, screenHeight-
                         (lineHeight+4+
                          titleImage.getHeight()+4));

        // draw text message
        if(interstitialText != null && !interstitialText.equals("")) {
            String str = interstitialText;
            str = wrapText(str, screenWidth-15);
            int ypos = 0;
            drawText(graphics, str, centerX, titleImage.getHeight()+4-ypos,
                     Graphics.HCENTER | Graphics.TOP);
        }

        // reset clip region
        graphics.setClip(0, 0, screenWidth, screenHeight);

        drawChrome(graphics);
    }

    /**
     * Draws the softkey bar and the right and left labels chosen from screenState.
     */
    private void drawChrome(Graphics graphics) {
        int startX, startY;

        drawSoftkeyBar(graphics, screenHeight-softkeyImage.getHeight());

        // The right label is strings[12] on screens 1 and 20, strings[0] on 4 and 7, strings[46]
        // on 21 and strings[1] elsewhere.
        String RSK = strings[1];
        if(screenState == 21)
            RSK = strings[46];
        else if(screenState != 1
                && screenState != 20) {
            if(screenState == 7
                    || screenState == 4)
                RSK = strings[0];
        } else
            RSK = strings[12];

        // Right-aligned 3 px from the edge: on a 240 px screen a 40 px label starts at x 197; both
        // labels sit lineHeight+6 px above the bottom.
        startX  = screenWidth - measureText(RSK)-3;
        startY  = screenHeight-lineHeight-6;

        // Screens 12 and 24 show no right label, matching tick, which gives the right soft key no
        // action on 12.
        if(screenState != 12
                && screenState != 24)
            drawText(graphics, RSK, startX, startY,
                     Graphics.LEFT | Graphics.TOP);

        // Screen 21 has its own left label and skips the general rules below.
        if(screenState == 21) {
            drawText(graphics, strings[45], 3, startY,
                     Graphics.LEFT | Graphics.TOP);
            return;
        }

        // Screens 16, 17 and 20 have no left label; 10, 12, 18 and 24 use strings[17]; the others
        // strings[2].
        if(screenState != 17
                && screenState != 16
                && screenState != 20) {
            String LSK = "";
            if(screenState != 12 &&
                    screenState != 10 &&
                    screenState != 18 &&
                    screenState != 24)
                LSK = strings[2];
            else
                LSK = strings[17];

            drawText(graphics, LSK, 3, startY,
                     Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the main menu: header and marquee, the promotion box with the two spotlight images,
     * the optional tagline row, the category rows and the two fixed rows, with the selection
     * marked according to selectedIndex.
     */
    private void drawListScreen(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // draw background
        drawBackground(graphics);

        int ypos = 0;
        graphics.drawImage(headerImage, centerX, ypos,
                           Graphics.HCENTER | Graphics.TOP);
        ypos += headerImage.getHeight();
        // Ticker strip tiled under the header; the marquee is then drawn at screenWidth -
        // tickerOffset, so it enters from the right edge as tick raises the offset and leaves on
        // the left.
        for(int i=0; i<screenWidth; i+=tickerImage.getWidth())
            graphics.drawImage(tickerImage, i, ypos,
                               Graphics.LEFT | Graphics.TOP);

        // draw the marquee
        drawText(graphics, statusText, screenWidth-tickerOffset, ypos,
                 Graphics.LEFT | Graphics.TOP);

        // ypos skips the ticker area; the promotion box starts one line lower at promoTop.
        ypos += rowSpacing+2;
        int promoTop = ypos+lineHeight;

        // top border of the promotion box
        graphics.drawImage(promoImages[0], 2, promoTop,
                           Graphics.LEFT | Graphics.TOP);
        // Top edge tiles run from after the left piece to a limit mirrored from the left side; the
        // right piece goes where tiling stopped, which can exceed that limit by up to one tile
        // width.
        int start = 2+promoImages[0].getWidth();
        int end   = screenWidth-start-1;
        while(start<end) {
            graphics.drawImage(promoImages[1], start, promoTop,
                               Graphics.LEFT | Graphics.TOP);
            start+=promoImages[1].getWidth();
        }
        graphics.drawImage(promoImages[2], start, promoTop,
                           Graphics.LEFT | Graphics.TOP);
        // The label piece overlaps the top edge, starting where the left piece ends and 4 px
        // lower.
        graphics.drawImage(promoImages[3], promoImages[0].getWidth(), promoTop+4,
                           Graphics.LEFT | Graphics.TOP);

        // side borders
        int j      = promoTop+promoImages[2].getHeight();
        // The side pieces repeat down both edges for the height of a thumbnail cell, the height of
        // the spotlight area.
        int sideEnd = j+filterImage.getHeight();
        end   = screenWidth-promoImages[5].getWidth()-2;
        for(; j<sideEnd; j+=promoImages[5].getHeight()) {
            graphics.drawImage(promoImages[5], 2, j,
                               Graphics.LEFT | Graphics.TOP);

            graphics.drawImage(promoImages[5], end, j,
                               Graphics.LEFT | Graphics.TOP);
        }

        // bottom border
        graphics.drawImage(promoImages[6], 2, j,
                           Graphics.LEFT | Graphics.TOP);

        start = 2+promoImages[6].getWidth();
        // Bottom tiles are aligned with the bottom of the taller left corner piece; the next
        // subtraction returns bottomY to j for the right corner.
        int bottomY = j+(promoImages[6].getHeight()-promoImages[4].getHeight());

        end   = screenWidth-start-1;
        for(; start<end; start+=promoImages[4].getWidth())
            graphics.drawImage(promoImages[4], start, bottomY,
                               Graphics.LEFT | Graphics.TOP);

        bottomY -= promoImages[6].getHeight()-promoImages[4].getHeight();

        graphics.drawImage(promoImages[7], start, bottomY,
                           Graphics.LEFT | Graphics.TOP);

        // spotlight images
        int spotY = promoTop+promoImages[0].getHeight()+6;
        // Spotlights sit 15 px either side of centerX with a 2 px orange border around the
        // selected one: index -2 is the left image and -1 the right.
        graphics.setColor(0xff6600);
        if(spotlightImageOne != null) {
            if(selectedIndex == -2) {
                graphics.fillRect((centerX-filterImage.getWidth()-15)-2, spotY-2,
                                  filterImage.getWidth()+4,
                                  filterImage.getHeight()+4);
            }
            graphics.drawImage(spotlightImageOne,
                               centerX-filterImage.getWidth()-15, spotY,
                               Graphics.LEFT | Graphics.TOP);
        }
        if(spotlightImageTwo != null) {
            if(selectedIndex == -1) {
                graphics.fillRect((centerX+15)-2, spotY-2,
                                  filterImage.getWidth()+4,
                                  filterImage.getHeight()+4);
            }
            graphics.drawImage(spotlightImageTwo, centerX+15, spotY,
                               Graphics.LEFT | Graphics.TOP);
        }
        // ypos2 is the top of the first row below the spotlights; a visible tagline takes that row
        // and pushes the list down by lineHeight.
        int ypos2 = spotY+filterImage.getHeight()+10;
        if(taglineVisible) {
            int width     = measureText(tagline);
            // rightSpace keeps room for the arrows; with width 240, margin 10 and 8 px arrows it
            // is 48, so the tagline clip is 192 px wide.
            int rightSpace = margin+8+4+arrowImages[0].getWidth()+8+10;
            int leftWidth = screenWidth-rightSpace;
            if(selectedIndex == -3) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, ypos2, screenWidth,
                                  lineHeight+rowSpacing-1);

                drawSelectBar(graphics, 0, ypos2);

                // The tagline scrolls only when wider than the screen, by frameDelta*30/1024 px
                // per pass: frames shorter than 35 ms add 0 and a capped 100 ms frame adds 2; past
                // the end it restarts at -leftWidth, entering from the clip's right edge.
                if(width > screenWidth) {
                    if(scrollOffset-width > width-leftWidth)
                        scrollOffset = -leftWidth;
                    else if(width > screenWidth-rightSpace)
                        scrollOffset+=(frameDelta*30)>>10;
                }
            } else {
                scrollOffset = 0;
                graphics.setColor(0xffffff);
                graphics.fillRect(0, ypos2, screenWidth,
                                  lineHeight+rowSpacing-1);
                // When not selected, the tagline row alternates between a red band and white at
                // the blink rate.
                if(blink) {
                    graphics.setColor(0xff0000);
                    graphics.fillRect(0, ypos2,
                                      screenWidth,
                                      lineHeight+4);
                }
            }

            // An ellipsis marks a cut tagline while it is not selected; when selected the arrows
            // are drawn instead and the text scrolls.
            if(width > leftWidth && -3 != selectedIndex)
                drawText(graphics, encodeText("..."),
                         screenWidth-arrowImages[0].getWidth()-7, ypos2,
                         Graphics.LEFT | Graphics.TOP);
            else if(-3 == selectedIndex) {
                graphics.drawImage(arrowImages[0],
                                   screenWidth-arrowImages[0].getWidth()-
                                   margin-4,
                                   ypos2+6,
                                   Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(arrowImages[1],
                                   screenWidth-arrowImages[1].getWidth()-
                                   margin-4,
                                   ypos2+7+arrowImages[1].getHeight(),
                                   Graphics.LEFT | Graphics.TOP);

            }
            graphics.setClip(margin, 0, leftWidth, screenHeight);
            drawText(graphics, tagline, margin-scrollOffset, ypos2,
                     Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            ypos2    = ypos2+lineHeight;
        }

        // listHeight is the space left below ypos2 after a footer of lineHeight+6 px for the
        // softkey labels.
        int footerSpacing = lineHeight+4+2;
        int listHeight = screenHeight-ypos2-footerSpacing;
        // listTop is the top of the first category row.
        int listTop = ypos2+rowSpacing/2;

        // prepare clip region
        graphics.setClip(0, listTop, screenWidth, listHeight-rowSpacing);

        // This second clip replaces the first, so rows are clipped only above listTop+2 and may
        // extend over the softkey bar, which drawChrome repaints at the end.
        graphics.setClip(0, listTop+2, screenWidth, screenHeight);

        j = listTop;
        int k = 0;

        for(int i=0; i<categories.length; i++) {
            // k keeps the selected row near the middle: with rows of 25 px and listHeight 200,
            // selecting row 6 gives 150 > 100, so every row moves up by k = 50.
            if((selectedIndex*(lineHeight+rowSpacing)) > listHeight/2)
                k = (selectedIndex*(lineHeight+rowSpacing))-listHeight/2;

            String str = categories[i][1];
            if(i==selectedIndex) {
                drawSelectBar(graphics, 0, j+1-k);
                graphics.drawImage(arrowImages[0],
                                   screenWidth-arrowImages[0].getWidth()-
                                   margin-4, j-k+6,
                                   Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(arrowImages[1],
                                   screenWidth-arrowImages[1].getWidth()-
                                   margin-4,
                                   j-k+7+arrowImages[1].getHeight(),
                                   Graphics.LEFT | Graphics.TOP);
            }
            drawText(graphics, str, margin, j-k+2,
                     Graphics.LEFT | Graphics.TOP);
            j = j+(lineHeight+rowSpacing);
            // A divider of tiled scrollImage is drawn under each row, spanning from margin to
            // margin.
            for(start=margin;
                    start<screenWidth-margin-scrollImage.getWidth(); start+=scrollImage.getWidth())
                graphics.drawImage(scrollImage, start, j,
                                   Graphics.LEFT | Graphics.TOP);
        }

        // After the categories come two fixed rows, strings[10] at index n and strings[8] at n+1,
        // which tick maps to screens 16 and 17; k keeps its last value from the loop, 0 when there
        // are no categories.
        String str = strings[10];
        if(categories.length==selectedIndex) {
            drawSelectBar(graphics, 0, j+1-k);
            graphics.drawImage(arrowImages[0],
                               screenWidth-arrowImages[0].getWidth()-
                               margin-4,
                               j-k+6,
                               Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(arrowImages[1],
                               screenWidth-arrowImages[1].getWidth()-
                               margin-4,
                               j-k+7+arrowImages[1].getHeight(),
                               Graphics.LEFT | Graphics.TOP);
        }

        drawText(graphics, str, margin, j-k+2,
                 Graphics.LEFT | Graphics.TOP);
        j = j+(lineHeight+rowSpacing);

        // The last fixed row, selected at index categories.length+1.
        if(categories.length+1==selectedIndex) {
            drawSelectBar(graphics, 0, j+1-k);
            graphics.drawImage(arrowImages[0],
                               screenWidth-arrowImages[0].getWidth()-
                               margin-4,
                               j-k+6,
                               Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(arrowImages[1],
                               screenWidth-arrowImages[1].getWidth()-
                               margin-4,
                               j-k+7+arrowImages[1].getHeight(),
                               Graphics.LEFT | Graphics.TOP);
        }

        str    = strings[8];
        drawText(graphics, str, margin, j-k+2,
                 Graphics.LEFT | Graphics.TOP);

        graphics.setClip(0, 0, screenWidth, screenHeight);

        drawChrome(graphics);
    }

    /**
     * Draws one item row at x,y, the thumbnail's top-left corner: the label with its selection and
     * scrolling when drawThumb is true, then the thumbnail; an index outside itemThumbs draws the
     * spotlight chosen by selectedSource instead.
     */
    private void drawItemThumb(int index, Graphics graphics,
                               int x, int y, boolean drawThumb) {
        int textWidth, usedWidth, scrollX, visibleWidth;

        // clear background
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, filterImage.getWidth(), filterImage.getHeight());

        // Indices -2 and -1, passed from the editor for spotlight cards, fail this test and use
        // the spotlight branch below.
        if(index >= 0 && index < itemThumbs.length) {
            if(itemThumbs[index] != null) {
                String str;
                // draw the item name text
                if(drawThumb) {
                    str    = items[selectedCategory][index][0];

                    str = encodeText(str);
                    // The label's scroll offset lives in column 3 of the item as text and is
                    // written back each frame, so it persists between frames; non-selected or
                    // fitting labels are reset to 0.
                    scrollX  = Integer.parseInt(items[selectedCategory][index][3]);

                    textWidth = measureText(str);
                    // usedWidth is the x where free space ends: with x 5, cell width 48 and 8 px
                    // arrows it is 91, leaving 149 px of a 240 px screen for the label.
                    usedWidth = x+filterImage.getWidth()+8+
                              4+arrowImages[0].getWidth()+8+10;
                    visibleWidth = screenWidth-usedWidth;
                    if(textWidth>visibleWidth && index==selectedIndex) {
                        // Reset rule: with textWidth 150 and visibleWidth 100 the offset restarts
                        // at -100 once it passes 200, so the text re-enters from the right edge of
                        // its column.
                        if(scrollX-textWidth>textWidth-visibleWidth) {
                            scrollX = -visibleWidth;
                            items[selectedCategory][index][3] = scrollX+"";
                        } else if(textWidth>screenWidth-(usedWidth)) {
                            scrollX+=(frameDelta*30)>>10;
                            items[selectedCategory][index][3] = scrollX+"";
                        }
                    } else
                        items[selectedCategory][index][3] = "0";

                    // The selected row shows an orange frame round the thumbnail when the
                    // thumbnail has focus, otherwise a select bar behind the label.
                    if(index==selectedIndex) {
                        graphics.setColor(0xffffff);
                        if(highlighted)
                            graphics.setColor(0xff6600);
                        graphics.fillRect(x-2, y-2, filterImage.getWidth()+4,
                                          filterImage.getHeight()+4);
                        if(!highlighted)
                            drawSelectBar(graphics, x+filterImage.getWidth()+8,
                                          y+1);
                    }

                    // Labels cut off in unselected rows get an ellipsis near the right edge.
                    if(textWidth>visibleWidth && index!=selectedIndex)
                        drawText(graphics, encodeText("..."),
                                 screenWidth-arrowImages[0].getWidth()-7,
                                 y+2,
                                 Graphics.LEFT | Graphics.TOP);
                    // The clip keeps scrolled text inside the label column, away from the
                    // thumbnail and the arrows; it is reset right after drawing.
                    graphics.setClip(x+filterImage.getWidth()+8+4, 0,
                                     visibleWidth, screenHeight);

                    drawText(graphics, str,
                             x+filterImage.getWidth()+8+4-scrollX,
                             y+2,
                             Graphics.LEFT | Graphics.TOP);

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }

                // draw the item image
                if(screenState == 8) {
                    // In the editor the thumbnail always gets the orange frame, whatever the
                    // focus.
                    graphics.setColor(0xff6600);
                    graphics.fillRect(x-2, y-2, filterImage.getWidth()+4,
                                      filterImage.getHeight()+4);
                }

                graphics.drawImage(itemThumbs[index], x, y, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            // Spotlight branch used by the editor; selectedSource 1 and 2 pick the images set by
            // buildImageUrl.
            Image image = null;

            if(selectedSource == 1)
                image = spotlightImageOne;
            else if(selectedSource == 2)
                image = spotlightImageTwo;

            if(screenState == 8) {
                graphics.setColor(0xff6600);
                graphics.fillRect(x-2, y-2, filterImage.getWidth()+4,
                                  filterImage.getHeight()+4);
            }

            graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws a category's items as thumbnail rows scrolled so the selected row stays near
     * mid-screen, then redraws the header on top so rows scrolled upward disappear under it.
     */
    private void drawItemList(Graphics graphics) {

        // clear background
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // draw background
        drawBackground(graphics);

        int ypos = 0;
        graphics.drawImage(headerImage, centerX, ypos,
                           Graphics.HCENTER | Graphics.TOP);
        // Rows start below the header and ticker strip; listHeight leaves lineHeight+4 px for the
        // softkey labels.
        ypos += headerImage.getHeight()+tickerImage.getHeight();

        int listHeight = screenHeight-ypos-lineHeight-4;

        int j, k, i;
        j = ypos+2;
        k = 0;

        // Each row is one thumbnail cell plus 7 px, which includes the divider line.
        int rowHeight = filterImage.getHeight()+7;

        for(i=0; i<items[selectedCategory].length; i++) {
            int h = 0;
            // With rowHeight 55, listHeight 240 and ypos 60, selecting item 4 gives 220-60 = 160 >
            // 120, so every row moves up by h = 220-120 = 100.
            if((selectedIndex*rowHeight)-ypos > listHeight/2)
                h = (selectedIndex*rowHeight)-listHeight/2;
            if(i==selectedIndex)
                k = j-h;
            // k records the on-screen y of the selected row for the arrows drawn after the loop.
            this.drawItemThumb(i, graphics, 5, (j-h), true);

            // restore clip region
            graphics.setClip(0, 0, screenWidth, screenHeight);

            for(int start = margin;
                    start<screenWidth-margin-scrollImage.getWidth(); start+=scrollImage.getWidth())
                graphics.drawImage(scrollImage, start,
                                   j+filterImage.getHeight()+3-h,
                                   Graphics.LEFT | Graphics.TOP);

            j = j+rowHeight;
        }

        // draw the header again over the scrolled list
        int y = 0;

        // Drawn a second time so the header and ticker cover rows that scrolled up into them.
        graphics.drawImage(headerImage, centerX, y,
                           Graphics.HCENTER | Graphics.TOP);

        y+=headerImage.getHeight();

        for(int n=0; n<screenWidth; n+=tickerImage.getWidth())
            graphics.drawImage(tickerImage, n, y,
                               Graphics.LEFT | Graphics.TOP);

        drawText(graphics, categories[selectedCategory][1], 19, y,
                 Graphics.LEFT | Graphics.TOP);

        // Arrows go next to the selected row: up only when an earlier item exists, down only when
        // a later one does; both use the up arrow's width for the x position.
        y+=tickerImage.getHeight();

        // draw scroll indicators
        if(selectedIndex>0)
            graphics.drawImage(arrowImages[0],
                               (screenWidth-arrowImages[0].getWidth())-14,
                               k+6,
                               Graphics.LEFT | Graphics.TOP);
        if(selectedIndex<items[selectedCategory].length-1)
            graphics.drawImage(arrowImages[1],
                               (screenWidth-arrowImages[0].getWidth())-14,
                               k+7+arrowImages[0].getHeight(),
                               Graphics.LEFT | Graphics.TOP);

        drawChrome(graphics);
    }

    /**
     * Draws the editor: the chosen card's thumbnail, the recipient field, the message button, the
     * ruled message area with the wrapped draft and the send row, with navState deciding which row
     * gets the select bar.
     */
    private void drawMessageEditor(Graphics graphics) {
        String str = "";

        // clear background
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // draw background
        drawBackground(graphics);

        int ypos = 0;
        graphics.drawImage(headerImage, centerX, ypos,
                           Graphics.HCENTER | Graphics.TOP);
        ypos += headerImage.getHeight();
        for(int k=0; k<screenWidth; k+=tickerImage.getWidth())
            graphics.drawImage(tickerImage, k, ypos,
                               Graphics.LEFT | Graphics.TOP);

        // draw the title
        drawText(graphics, strings[3], 19, ypos,
                 Graphics.LEFT | Graphics.TOP);

        // Content starts 5 px below the ticker strip.
        ypos += tickerImage.getHeight()+3;
        ypos+=2;

        // draw the selected item
        int xpos = margin+2;
        // With drawThumb false only the image is drawn, framed because the state is 8; spotlight
        // choices pass -2 or -1 and so show the spotlight image.
        drawItemThumb(selectedIndex, graphics, xpos-3, ypos, false);
        xpos    +=filterImage.getWidth()+margin/2;

        // recipient field
        if(navState == 0)
            drawSelectBar(graphics, xpos, ypos+tinySpacing*2);

        // When send has focus but no recipient is set, the recipient field blinks; tick ignores
        // send until a recipient exists.
        if(navState == 2 && recipient.equals("")) {
            if(blink)
                drawSelectBar(graphics, xpos, ypos+tinySpacing*2);
        }

        drawText(graphics, strings[5], xpos+6, ypos+tinySpacing*2+2,
                 Graphics.LEFT | Graphics.TOP);

        // strings[5] is the label; with a recipient the label plus the number is drawn again at
        // the same spot, over the plain label.
        if(!recipient.equals("")) {
            str = strings[5] + encodeText(" "+recipient);
            drawText(graphics, str, xpos+6, ypos+tinySpacing*2+2,
                     Graphics.LEFT | Graphics.TOP);
        }

        // Divider under the recipient field, from the field's left edge to near the screen's right
        // edge.
        for(int m=xpos; m<screenWidth-scrollImage.getWidth()-2; m+=scrollImage.getWidth())
            graphics.drawImage(scrollImage, m,
                               ypos+tinySpacing*2+selectBarImages[0].getHeight(),
                               Graphics.LEFT | Graphics.TOP);

        // message button
        ypos+=(filterImage.getHeight()+4);

        // j is the y of the message button row, one thumbnail cell plus 4 px and smallSpacing
        // below the field.
        int j = ypos+smallSpacing;

        if(navState == 1)
            drawSelectBar(graphics, 1, j);

        // The button shows strings[6] until a draft exists, then a fixed label encoded here.
        if(messageDraft.equals("")) {
            str = strings[6];

            drawText(graphics, str, margin+6, j+2,
                     Graphics.LEFT | Graphics.TOP);
        } else {
            str = "Edit Message";
            str = encodeText(str);
            drawText(graphics, str, margin+6, j+2,
                     Graphics.LEFT | Graphics.TOP);
        }

        // textTop is the top of the message area below the button row.
        ypos   = j+(lineHeight+4);
        int textTop = ypos+smallSpacing;

        // calculate the height of the message area
        int reserved = 2*(lineHeight+4)+2+
                       rowSpacing+arrowImages[1].getHeight();
        // reserved holds the send row and the softkey band; with textHeight 90 and lineHeight 12,
        // 90/18 gives 5 ruled rows.
        int textHeight = screenHeight-textTop-reserved-lineHeight;

        // number of lines that fit into the message area
        int rowsVisible = textHeight/(lineHeight+4+2);

        // prepare clip region
        graphics.setClip(0, textTop,
                         screenWidth-(margin*2)-8,
                         textHeight);

        // draw the ruled lines
        for(int i=0; i<rowsVisible; i++) {
            // k is the y of the ruling under row i, with rows lineHeight+5 px apart.
            int k = textTop+lineHeight+3+((lineHeight+4+1)*i);

            for(int m=margin;
                    m<screenWidth-margin-scrollImage.getWidth(); m+=scrollImage.getWidth())
                graphics.drawImage(scrollImage, m, k, Graphics.LEFT | Graphics.TOP);
        }

        str = encodeText(messageDraft);

        // The draft is wrapped 20 px narrower than the area so text clears the clip's right edge.
        str = wrapText(str, screenWidth-2-
                       margin-20);

        drawText(graphics, str, margin+6, textTop+2,
                 Graphics.LEFT | Graphics.TOP);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // mark text that does not fit
        if(splitLines(str).length>rowsVisible) {
            // More wrapped lines than rows: an ellipsis goes at the right end of the last visible
            // row.
            str = encodeText("...");
            drawText(graphics, str,
                     screenWidth-margin*2-5,
                     textTop+2+((lineHeight+4+1)*(rowsVisible-1)),
                     Graphics.LEFT | Graphics.TOP);
        }

        // sendY is the top of the send row, 11 px below the message area.
        int sendY = textTop+(textHeight+11);

        // send button
        String sendLabel = wrapText(strings[14], screenWidth-((margin+6)*2));

        // Line count of the wrapped send label; labels wrapped to two or more lines get an extra
        // bar above.
        byte lineCount = (byte)splitLines(sendLabel).length;

        // With send focused, the bar is drawn, and for multi-line labels a second bar one line
        // higher and an orange strip fill the gap between them.
        if(navState == 2) {
            drawSelectBar(graphics, 1, sendY);
            if(lineCount>1) {
                drawSelectBar(graphics, 1,
                              sendY-lineHeight);
                graphics.setColor(0xff6600);
                graphics.fillRect(2, sendY,
                                  screenWidth-4, 14);
            }
        }

        int yspot = sendY;

        // A multi-line label is moved up so its last line stays on sendY: two lines with
        // lineHeight 12 start at sendY-12.
        if(lineCount>1)
            yspot -= lineHeight*(lineCount-1);

        drawText(graphics, sendLabel, margin+6, yspot+3, Graphics.LEFT | Graphics.TOP);

        drawChrome(graphics);
    }

    /**
     * Tiles the softkey image across the full width at y; nothing is drawn before the image is
     * loaded.
     */
    private void drawSoftkeyBar(Graphics graphics, int y) {
        if(softkeyImage != null)
            for(int i=0; i<screenWidth; i+=softkeyImage.getWidth())
                graphics.drawImage(softkeyImage, i, y,
                                   Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the left cap at xPos and tiles the middle until the right cap fits at the screen's
     * right edge, so bars always end at the right edge whatever xPos is.
     */
    private void drawSelectBar(Graphics graphics, int xPos, int yPos) {
        graphics.drawImage(selectBarImages[0], xPos,
                           yPos, Graphics.LEFT | Graphics.TOP);

        xPos += selectBarImages[0].getWidth();

        // end leaves room for the right cap plus 1 px; the cap goes where tiling stopped, up to
        // one middle tile past end.
        int end = screenWidth-selectBarImages[2].getWidth()-1;
        for(; xPos<end; xPos+=selectBarImages[1].getWidth()) {
            graphics.drawImage(selectBarImages[1], xPos,
                               yPos, Graphics.LEFT | Graphics.TOP);
        }

        graphics.drawImage(selectBarImages[2], xPos,
                           yPos, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Handles input and blocking loads for the current state; a case that returns keeps the state,
     * while a case that breaks falls through to resetState, which returns to the menu.
     */
    private void tick(long deltaTime) {
        switch(screenState) {
            case 0:
                // Runs inside render's lock, so paint calls wait until all loading ends.
                initResources();

                screenState   = 1;
                // The expiry check needs a parsed catalogue; the notice starts unscrolled at
                // selectedIndex 0.
                if(categories != null && expiryTime < System.currentTimeMillis()) {
                    // the catalogue has expired: offer to download it again
                    screenState   = 18;
                    selectedIndex = 0;
                }
                progressGauge.setValue(100);
                return;

            case 1: {
                int textWidth = measureText(statusText);
                // The marquee moves frameDelta*60/1024 px per pass: a 33 ms frame gives 1 px and a
                // capped 100 ms frame 5 px; it restarts once the text has crossed the screen and
                // left it.
                tickerOffset+=(frameDelta*60)>>10;
                if(tickerOffset>textWidth+screenWidth)
                    tickerOffset = 0;

                // check for user keyboard input and change current screen
                if(keyFire || keySoftLeft) {
                    // While an update is required, fire opens replaceUrl and ends the application.
                    if(updateRequired) {
                        launchUrl(replaceUrl);
                    } else if(categories != null && categories.length>0) {
                        // Negative indices are the spotlights and the tagline; these load
                        // synchronously with the gauge reset first.
                        if(selectedIndex<0) {
                            progressGauge.setValue(0);
                            commandListener.commandAction(actionCommand, this);
                            // The tagline row starts a forced catalogue download followed by
                            // resetState.
                            if(selectedIndex == -3) {
                                // the tagline offers a catalogue update
                                app.showLoadingText(strings[29]);
                                selectedIndex = 0;
                                if(updateRequired)
                                    launchUrl(replaceUrl);
                                else {
                                    app.showLoadingText(strings[34]);
                                    progressGauge.setValue(0);
                                    commandListener.commandAction(actionCommand, this);

                                    loadCatalogue(true);
                                    resetState();
                                    progressGauge.setValue(100);
                                }
                            } else {
                                // a spotlight card was chosen
                                app.showLoadingText(strings[33]);
                                // Spotlight: fetchImage reads selectedIndex through buildImageUrl,
                                // so the index still holds -2 or -1 here; on failure fetchImage
                                // sets screen 20 instead of the preview.
                                screenState   = 7;
                                fetchImage();
                            }
                            keyFire = false;
                            keySoftLeft = false;
                            progressGauge.setValue(100);
                        } else {
                            // A category index goes to screen 9, which loads it on the next tick;
                            // rows n and n+1 open the text pages with selectedIndex reused as
                            // their scroll position.
                            if(selectedIndex<categories.length)
                                screenState   = 9;
                            else if(selectedIndex==categories.length) {
                                selectedIndex = 0;
                                screenState   = 16;
                            } else if(selectedIndex==categories.length+1) {
                                selectedIndex = 0;
                                screenState   = 17;
                            }
                        }
                    } else
                        commandListener.commandAction(backCommand, this);
                    keyFire = false;
                    keySoftLeft = false;
                } else if(keySoftRight) {
                    commandListener.commandAction(backCommand, this);
                    keySoftRight = false;
                } else if(keyUp || keyLeft) {
                    // Upward order with the tagline: 0 to -3, -3 to -1, -1 to -2, and -2 wraps to
                    // n+1; without it the order is 0, -1, -2, then n+1.
                    if(taglineVisible && selectedIndex==0)
                        selectedIndex = -3;
                    else if(taglineVisible && selectedIndex==-3)
                        selectedIndex = -1;
                    else if(selectedIndex>-2)
                        selectedIndex--;
                    else if(categories != null)
                        selectedIndex = categories.length+1;

                    keyUp = false;
                    keyLeft = false;
                } else if(keyDown || keyRight) {
                    // Downward order mirrors it: -2, -1, then -3 and 0 with the tagline, up to
                    // n+1, after which it wraps to -2.
                    if(taglineVisible && selectedIndex==-1)
                        selectedIndex = -3;
                    else if(taglineVisible && selectedIndex==-3)
                        selectedIndex = 0;
                    else if(categories != null && selectedIndex<categories.length+1)
                        selectedIndex++;
                    else
                        selectedIndex = -2;

                    keyDown = false;
                    keyRight = false;
                }
                return;
            }

            // Item list: up and down wrap at both ends; left moves focus onto the thumbnail, right
            // back onto the label.
            case 4: {
                if(keyUp) {
                    if(selectedIndex>0)
                        selectedIndex--;
                    else
                        selectedIndex = items[selectedCategory].length-1;
                    keyUp = false;
                }

                if(keyDown) {
                    // move the downward cursor
                    if(selectedIndex<items[selectedCategory].length-1)
                        selectedIndex++;
                    else
                        selectedIndex = 0;

                    keyDown = false;
                    keyRight = false;
                }

                if(keyLeft) {
                    highlighted = true;
                    keyLeft = false;
                }

                if(keyRight) {
                    highlighted = false;
                    keyRight = false;
                }

                // Thumbnail focus goes straight to the editor; label focus goes to screen 6 to
                // load the preview.
                if(keyFire || keySoftLeft) {
                    if(highlighted)
                        screenState = 8;
                    else
                        screenState = 6;

                    // All thumbnails but the selected one are released, since the editor draws
                    // only that one; returning from the preview reloads the category.
                    for(int i=0; i<itemThumbs.length; i++)
                        if(i!=selectedIndex) itemThumbs[i] = null;

                    System.gc();
                    keyFire = false;
                    keySoftLeft = false;
                }

                // The right soft key breaks to resetState, back to the menu.
                if(keySoftRight)
                    break;
                return;
            }

            // Fetches and decodes the selected card's GIF and switches to the preview; fetchImage
            // switches to screen 20 instead when that fails.
            case 6: {
                app.showLoadingText(strings[33]);
                progressGauge.setValue(0);
                commandListener.commandAction(actionCommand, this);
                app.showLoadingText(strings[33]);
                screenState = 7;
                fetchImage();
                keyFire = false;
                keySoftLeft = false;
                progressGauge.setValue(100);
                return;
            }

            case 7: {
                // advance the preview animation
                if(frameTimer > frameSet.getDelay(frameIndex)) {
                    frameIndex++;
                    frameTimer = 0;
                    if(frameIndex>=frameCount)
                        frameIndex = 0;
                    frameImage = frameSet.getFrameImage(frameIndex);
                }

                if(keyFire || keySoftLeft) {
                    // advance to the entry screen
                    screenState = 8;

                    keyFire = false;
                    keySoftLeft = false;
                }

                if(keySoftRight) {
                    keyFire = false;
                    keySoftLeft = false;
                    keySoftRight = false;

                    highlighted = false;
                    tickerOffset = 0;
                    frameSet = null;
                    System.gc();

                    // Back from a catalogue item reloads its category, whose thumbnails were
                    // released, and returns to the item list; back from a spotlight breaks to
                    // resetState and the menu.
                    if(selectedSource == 0) {
                        // move back to the category
                        app.showLoadingText(strings[35]);
                        // State 5 holds only until loadCategory sets the item list state.
                        screenState = 5;

                        progressGauge.setValue(0);
                        commandListener.commandAction(actionCommand, this);

                        // loadCategory reads the category index from selectedIndex, so it is set
                        // from selectedCategory first and reset to 0 afterwards.
                        selectedIndex   = selectedCategory;
                        loadCategory();
                        selectedIndex = 0;
                        navState = 0;

                        progressGauge.setValue(100);
                        return;
                    }
                    keySoftLeft = false;
                    keySoftRight = false;

                    highlighted = false;

                    screenState = 1;
                    break;
                }
                return;
            }

            case 8: {
                // Focus cycles through the three editor rows in both directions, wrapping at each
                // end.
                if(keyUp || keyLeft) {
                    if(navState>0)
                        navState--;
                    else
                        navState = 2;

                    keyUp = false;
                    keyLeft = false;
                }

                if(keyDown || keyRight) {
                    if(navState<2)
                        navState++;
                    else
                        navState = 0;

                    keyDown = false;
                    keyRight = false;
                }

                if(keyFire || keySoftLeft) {
                    keyFire = false;
                    keySoftLeft = false;
                    // Fire on the recipient or message row passes the matching command to the
                    // listener and moves focus to the next row.
                    if(navState == 0) {
                        commandListener.commandAction(recipientCommand, this);
                        navState++;
                    } else if(navState == 1) {
                        commandListener.commandAction(messageCommand, this);
                        navState++;
                    } else if(navState == 2 && !recipient.equals("")) {
                        // Send proceeds only with a recipient set; the flags are cleared before
                        // the blocking work.
                        navState = 0;
                        keyFire = false;
                        keySoftLeft = false;
                        keySoftRight = false;

                        // sendMessage reads selectedIndex and selectedSource to find the card, so
                        // both are reset only after it returns; the result appears on screen 24.
                        if(registered)  {
                            app.showLoadingText(strings[36]);
                            commandListener.commandAction(actionCommand, this);
                            screenState = 24;
                            // send the message
                            sendMessage(recipient);
                            selectedIndex = 0;
                            selectedSource = 0;
                            navState = 0;
                            tickerOffset = 0;

                            progressGauge.setValue(100);
                        } else {
                            navState = 0;
                            screenState = 10;
                        }
                    }
                }

                // The right soft key leaves the editor through resetState; recipient and draft are
                // kept.
                if(keySoftRight) {
                    keySoftRight = false;
                    break;
                }
                return;
            }

            // Loads the category whose index is in selectedIndex; loadCategory switches to the
            // item list.
            case 9: {
                app.showLoadingText(strings[35]);
                progressGauge.setValue(0);
                commandListener.commandAction(actionCommand, this);

                loadCategory();
                progressGauge.setValue(100);
                return;
            }

            // Screens 10 and 12 share scrolling; fire on 10 registers and moves to 12, fire on 12
            // sends the card and returns to the menu.
            case 10:
            case 12: {
                String str     = "";

                if(screenState == 10)
                    str =     strings[41];
                else if(screenState == 12)
                    str =     strings[42];
                // The text is wrapped the same way drawScreen wraps it, so the line count matches
                // what is drawn.
                String lines[]    = splitLines(wrapText(str, screenWidth-15));
                // visible is how many lines fit in half the screen: height 320 and lineHeight 16
                // give 10, so a 25-line text scrolls from 0 to 15.
                int    visible = centerY/lineHeight;

                if(keyUp) {
                    if(navState>0)
                        navState--;
                } else if(keyDown && navState<lines.length-visible)
                    navState++;

                canScrollDown = canScrollUp = false;

                if(navState>0)
                    canScrollUp = true;

                if(navState<lines.length-visible)
                    canScrollDown = true;

                // Without fire or the left soft key, only the right soft key acts, leaving through
                // resetState.
                if(!keyFire && !keySoftLeft) {
                    if(keySoftRight)
                        break;
                    return;
                }

                keyFire = keySoftLeft = false;
                navState  = 0;

                // After registration the pending card is sent directly and the menu shown.
                if(screenState == 12) {
                    app.showLoadingText(strings[36]);
                    commandListener.commandAction(actionCommand, this);
                    screenState = 1;
                    // send the message
                    sendMessage(recipient);
                    selectedIndex = 0;
                    selectedSource = 0;
                    navState = 0;
                    tickerOffset = 0;

                    progressGauge.setValue(100);
                    return;
                }
                // registerDevice may switch to screen 20 when its request or message fails.
                if(screenState == 10) {
                    app.showLoadingText(strings[43]);
                    commandListener.commandAction(actionCommand, this);
                    screenState = 12;
                    registerDevice();
                    progressGauge.setValue(100);
                    return;
                }
                return;
            }

            // Both text pages scroll by selectedIndex; fire or the right soft key returns to the
            // menu through resetState.
            case 16:
            case 17: {
                String str     = "";

                if(screenState == 17)
                    str =     strings[9];
                else if(screenState == 16)
                    str =     strings[11];
                else if(screenState == 18)
                    str =     strings[30];
                String lines[]    = splitLines(wrapText(str, screenWidth-15));
                int    visible = centerY/lineHeight;

                if(keyUp) {
                    if(selectedIndex>0)
                        selectedIndex--;
                } else if(keyDown && selectedIndex<lines.length-visible)
                    selectedIndex++;

                canScrollDown = canScrollUp = false;

                if(selectedIndex>0)
                    canScrollUp = true;

                if(selectedIndex<lines.length-visible)
                    canScrollDown = true;

                if(!keyFire && !keySoftRight)
                    return;
                break;
            }

            // Expiry notice: the right soft key keeps the expired catalogue and returns to the
            // menu; fire or the left soft key downloads a new one first.
            case 18: {
                if(keyUp) {
                    if(selectedIndex>0)
                        selectedIndex--;
                } else if(keyDown) {
                    String str     = "";

                    if(screenState == 18)
                        str =     strings[30];
                    String lines[]    = splitLines(wrapText(str, screenWidth-15));
                    int    visible = centerY/lineHeight;

                    if(selectedIndex<lines.length-visible)
                        selectedIndex++;
                }

                if(keySoftRight)
                    break;

                if(!keyFire && !keySoftLeft)
                    return;

                // download the catalogue again
                progressGauge.setValue(0);
                commandListener.commandAction(actionCommand, this);

                loadCatalogue(true);
                resetState();
                progressGauge.setValue(100);
                return;
            }

            // Any of the three keys passes backCommand to the listener; the state stays at 20.
            case 20: {
                if(keySoftLeft || keySoftRight || keyFire)
                    commandListener.commandAction(backCommand, this);
                return;
            }

            // Fire or the left soft key closes the advert box through resetState; the right soft
            // key passes backCommand to the listener.
            case 21: {
                if(keyFire || keySoftLeft)
                    break;
                if(keySoftRight)
                    commandListener.commandAction(backCommand, this);
                return;
            }

            // Any action key closes the result box; resetState then puts the ticker text back in
            // place of the result.
            case 24: {
                if(keyFire || keySoftLeft || keySoftRight)
                    break;
                return;
            }

            default:
                return;
        }
        // Reached only by the breaking cases above.
        resetState();
    }

    /**
     * Returns to the main menu with the first spotlight not selected but row 0, focus cleared and
     * the decoder dropped; recipient and draft are left untouched.
     */
    private void resetState() {
        keyFire      = false;
        keySoftLeft  = false;
        keySoftRight = false;

        highlighted   = false;
        selectedIndex = 0;
        selectedSource = 0;
        navState       = 0;
        // statusText goes back to the ticker text, replacing any send result.
        statusText     = tickerText;
        tickerOffset   = 0;

        screenState     = 1;

        frameSet      = null;
    }

    /**
     * Sends the selected card to number: sendEcard prepares the parts, the pay request must not
     * answer -1, then a multipart MMS is sent; statusText ends with a success or failure text,
     * except after a -1 reply.
     */
    private void sendMessage(String number) {
        // When preparing the parts fails, control skips to the final failure text.
        if(sendEcard()) {
            MessageConnection mmsConnection = null;
            try {
                // ask the server whether the card may be delivered
                InputStream iStream = NetUtil.openStream("http://portal.example/1242",
                                          "GREETINGS/shop/xml/pay.php?id="+payId+"&v="+appVersion+"&t="+
                                          regCode+
                                          "&rnd="+randomInt(99999),
                                          "text/html");

                // The reply is read byte by byte into chars; exactly -1 ends the send with
                // statusText unchanged.
                StringBuffer chars = new StringBuffer();
                int          c;

                // read data in
                while((c=iStream.read()) != -1)
                    chars.append((char)c);
                iStream.close();

                // no balance - nothing is sent
                if(chars.toString().equals("-1"))
                    return;

                iStream.close();
                System.gc();

                // establish connection to MMS handler
                String address = "mms://"+number;
                // The same mms address is used to open the connection and as the message address.
                mmsConnection =
                    (MessageConnection)Connector.open(address);
                MultipartMessage   mmsMessage    =
                    (MultipartMessage)mmsConnection.newMessage("multipart");

                mmsMessage.setAddress(address);
                // The subject is the item description or the chosen spotlight's description, as
                // raw text.
                String subject = "";

                // check if we should use a spotlight subject or a selected item
                if(selectedSource < 1)
                    subject = items[selectedCategory][selectedIndex][0];
                else if(selectedSource == 1)
                    subject = spotlightDescOne;
                else if(selectedSource == 2)
                    subject = spotlightDescTwo;

                mmsMessage.setSubject(subject);

                // fill the message with the prepared parts
                MessagePart messageParts[] = getMessageParts();
                // Parts are added in the order sendEcard built them, text first.
                for(int i=0; i<messageParts.length; i++)
                    mmsMessage.addMessagePart(messageParts[i]);

                // send the message
                mmsConnection.send(mmsMessage);
                // On success the draft and recipient are cleared only when strings[32] is present
                // and non-empty.
                if(32 <= strings.length &&
                        !strings[32].equals("")) {
                    statusText =  strings[32];

                    // remove stored parts of the message
                    messageDraft = "";
                    recipient = "";
                }
                return;
            } catch(SizeExceededException see) {
                // The transport refused a message of this size.
                statusText =  strings[23];
                return;
            } catch(IOException ioe) {
            } catch(SecurityException se) {
                // The platform denied access to messaging.
                statusText = strings[25];
                return;
            } catch(Exception ex) {
                // Any other failure; each of these handlers returns after the finally block closes
                // the connection.
                statusText = strings[26];
                return;
            } finally {
                try {
                    // The connection is closed on every path that opened it, including the early
                    // return after a -1 reply.
                    if(mmsConnection != null) mmsConnection.close();
                } catch(IOException ioe) { }
            }
        }
        // Reached when sendEcard fails or an IOException is caught above, whose handler is empty.
        statusText = strings[24];
    }

    /**
     * Builds mmsParts: the draft as a UTF-8 text part with id id0, then the full-size GIF as id1;
     * returns false on any exception, and sets screen 20 when the image cannot be obtained.
     */
    private boolean sendEcard() {
        boolean success = false;
        try {
            mmsParts = new Vector();

            // generate the id for the text part and add it
            int    i        = 0;
            // An empty draft still yields a text part with zero bytes.
            String type     = "text/plain";
            String format   = "UTF-8";
            byte[] b        = messageDraft.getBytes(format);
            MessagePart msgPart = new MessagePart(b, 0, b.length, type,
                                                  "id"+(i++), "Message", format);
            mmsParts.addElement(msgPart);

            // add message image
            String imageUrl = buildImageUrl(false);

            DataInputStream iStream = null;

            // try to get the image from the cache, else from the network
            if((iStream = readCacheStream("G", imageUrl))==null) {
                // Store G keeps one image; on a miss the download is written into it and read
                // back, and when the download fails the store is left empty, so the second read
                // also returns null.
                writeCacheRecord(NetUtil.openStream("http://portal.example/1242",
                                                    imageUrl+"?rnd="+randomInt(99999),
                                                    "image/gif"), "G", imageUrl);
                iStream = readCacheStream("G", imageUrl);
            }

            // Without an image nothing is sent and the error screen is shown.
            if(iStream == null) {
                screenState = 20;
                return false;
            }

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream      tStream   = new DataOutputStream(outStream);
            byte[]       temp = new byte[512];

            // read returns -1 at the end of the data, which ends the copy.
            int bytesRead = 0;
            do {
                bytesRead = iStream.read(temp);
                if(bytesRead>0)
                    tStream.write(temp, 0, bytesRead);
                else
                    break;
            } while(true);

            tStream.flush();
            tStream.close();
            b         = outStream.toByteArray();
            // The GIF part has no encoding, as it is binary.
            msgPart   = new MessagePart(b, 0, b.length, "image/gif",
                                        "id"+(i++), "ecard.gif", null);
            mmsParts.addElement(msgPart);

            success = true;
        } catch(Exception ex) {
        }
        return success;
    }

    /**
     * Copies the prepared parts into an array in the order sendEcard added them.
     */
    private MessagePart[] getMessageParts() {
        MessagePart messageParts[] = new MessagePart[mmsParts.size()];
        mmsParts.copyInto(messageParts);
        return messageParts;
    }

    /**
     * Loads everything tick state 0 needs; the order matters because encodeText needs the font's
     * charset, so the font comes before the catalogue, and the strings are encoded last. An
     * exception in the try stops the remaining image loads without notice.
     */
    private void initResources() {
        progressGauge.setValue(0);
        loadLanguage(progressGauge);
        try {
            // Load font
            loadFont();

            frameSet = new GifDecoder(0);

            // Load commands
            actionCommand   = new Command("", Command.OK, 1);
            // These commands only mark which action tick is reporting to the listener.
            recipientCommand = new Command("", Command.OK, 1);
            messageCommand  = new Command("", Command.OK, 1);
            backCommand     = new Command("", Command.OK, 1);

            // Load Filter Image
            filterImage   = Image.createImage("/filter.png");

            // Load Scroller Image
            scrollImage = Image.createImage("/scroll.png");

            // Load Ticker Image
            tickerImage = Image.createImage("/ticker.png");

            // Load Arrow images
            arrowImages = new Image[2];
            for(int i=0; i<arrowImages.length; i++) {
                arrowImages[i] = Image.createImage("/a"+i+".png");
            }

            // Index meanings of the promotion pieces follow from how drawListScreen places them.
            promoImages = new Image[8];
            promoImages[0] = Image.createImage("/promotop_0.png");
            promoImages[1] = Image.createImage("/promotop_1.png");
            promoImages[2] = Image.createImage("/promotop_2.png");
            promoImages[3] = Image.createImage("/promobox_txt.png");
            promoImages[4] = Image.createImage("/promobottom.png");
            promoImages[5] = Image.createImage("/promodown.png");
            promoImages[6] = Image.createImage("/promoleft.png");
            promoImages[7] = Image.createImage("/promoright.png");

            // Load Header image
            headerImage = Image.createImage("/header.png");

            // Spacing scales with the screen size read by updateSize in the constructor: height
            // 320 gives rowSpacing 13, smallSpacing 7, tinySpacing 10; width 240 gives margin 10.
            rowSpacing        = screenHeight/24;
            smallSpacing   = screenHeight/44;
            tinySpacing       = screenHeight/31;
            margin          = screenWidth/22;

            titleImage = headerImage;

            // Load select box images
            selectBarImages = new Image[3];
            for(int i=0; i<selectBarImages.length; i++)
                selectBarImages[i] = Image.createImage("/selectbar_"+i+".png");

            // Load softkey background image
            softkeyImage = Image.createImage("/softkey.png");

            // Load gradient backdrop image
            gradientImage = Image.createImage("/basegradient.png");

            // Restores registration state, update flag, replacement URL and interstitial text from
            // store H.
            loadSettings();

        } catch(Exception ex) { }

        System.gc();
        System.gc();

        // Loads and parses the catalogue, from cache first without forcing a download.
        loadCatalogue(false);

        // convert the texts to glyph indices, except strings 18 to 20
        for(int i=0;i<strings.length;i++)
            if(i!=18 &&
                    i!=19 &&
                    i!=20)
                strings[i]=encodeText(strings[i]);
    }

    /**
     * Loads the thumbnails of the category at selectedIndex and switches to the item list with the
     * first item selected.
     */
    private void loadCategory() {
        String    url;

        // A non-numeric category id throws here before any field changes, and render then shows
        // screen 20.
        Integer.parseInt(categories[selectedIndex][0]);

        // set current category number
        selectedCategory = selectedIndex;

        // Old thumbnails are released before the new array is filled, so they can be collected
        // while the new ones load.
        if(itemThumbs != null)
            for(int i=0; i<itemThumbs.length; i++) itemThumbs[i] = null;

        // One slot per item in the new category.
        itemThumbs = new Image[items[selectedCategory].length];
        // load category item images
        for(int i=0; i<items[selectedCategory].length; i++) {
            // load item thumbnail image from resources, cache or network
            url = items[selectedCategory][i][1];
            try {
                // A failed load leaves the slot null; drawItemThumb draws nothing for null slots.
                itemThumbs[i] = loadImage(url);
            } catch(Exception ex) {
                // ignore exceptions thrown while trying to load item thumbnails
            }
        }

        keyFire = false;
        keySoftLeft = false;
        highlighted = false;

        // switch to list of items screen
        screenState = 4;
        selectedIndex    = 0;
    }

    /**
     * Derives the full-size GIF path of the current choice and, as side effects, sets payId and,
     * for spotlights, selectedSource; with big true or false the result is the same.
     */
    private String buildImageUrl(boolean big) {
        String url = null;

        if(selectedIndex == -2){
            url = spotlightUrlOne;
            payId = spotlightIdOne+"";
            selectedSource = 1;
        } else if(selectedIndex == -1){
            url = spotlightUrlTwo;
            payId = spotlightIdTwo+"";
            selectedSource = 2;
        } else {
            url = items[selectedCategory][selectedIndex][1];
            payId = items[selectedCategory][selectedIndex][4];
        }

        // Replaces the trailing 75thumb.png, e.g. cards/x/75thumb.png becomes
        // cards/x/176_128colour.gif; the search starts at the last 11 characters, so a path
        // without that suffix makes substring throw.
        url      = url.substring(0, url.indexOf("75thumb.png",url.length()-
                                                "75thumb.png".length()));
        if(big)
            url      += "176_128colour.gif";
        else
            url      += "176_128colour.gif";

        return url;
    }

    /**
     * Asks the server for the current version number, obtains a registration code if none is
     * known, and when the server's version is above appVersion shows the tagline and reads the
     * catalogue info; any exception ends it silently, without saving settings.
     */
    private void checkUpdate() {
        int ver;
        try {
            InputStream iStream = NetUtil.openStream("http://portal.example/1242",
                                              "GREETINGS/shop/xml/update.php?rnd="+randomInt(99999),
                                              "text/html");

            StringBuffer chars = new StringBuffer();
            int c = 0;
            while((c=iStream.read()) != -1) {
                chars.append((char)c);
            }

            iStream.close();
            // A reply that is not a plain integer throws here and ends the whole update check.
            ver = Integer.parseInt(chars.toString());

            // The code is looked up in order: the field from store H, the REG application
            // property, then the registration request.
            if(regCode == null ||
                    regCode.equals("")) {
                try {
                    regCode = app.getAppProperty("REG");
                } catch(Exception ex) {
                }

                if(regCode == null ||
                        regCode.equals("")) {
                    try {
                        iStream = NetUtil.openStream("http://portal.example/1242",
                                                     "GREETINGS/shop/xml/reg.php?rnd="+randomInt(99999),
                                                     "text/html");
                        chars = new StringBuffer();
                        while((c=iStream.read()) != -1) {
                            chars.append((char)c);
                        }
                        iStream.close();
                        regCode = chars.toString();
                    } catch(Exception ex) {
                        // no code yet: ask again next time
                        regCode = "";
                    }
                }
            }

            // A newer version makes the tagline row selectable on the menu.
            if(ver > appVersion) {
                taglineVisible = true;
                iStream = NetUtil.openStream("http://portal.example/1242",
                                          "GREETINGS/shop/xml/catInfo.php?rnd="+randomInt(99999),
                                          "text/xml");
                try {
                    parseCatalogInfo(iStream);
                } finally {
                    iStream.close();
                }
            }

            // Persists any new registration code and values taken from the catalogue info.
            saveSettings();
        } catch(Exception ex) { }
    }

    /**
     * Reads the catinfo document: a differing application version sets updateRequired, and the
     * finished text, tagline, interstitial text and replacement URL are stored; settings are saved
     * when the closing catinfo tag is reached.
     */
    private void parseCatalogInfo(InputStream is)
    throws Exception {
        XmlEvent    ev    = null;
        XmlParser  parser = new XmlParser(new InputStreamReader(is));
        boolean    cont = true;

        // 64 marks a start tag, 16 an end tag
        parser.require(64, null, "catinfo");

        // The built-in version string the server's appVersion value is compared against.
        String appVer = "1.4.3";

        while(cont) {
            ev = parser.read();

            if(ev.type == 64) {
                String tag = ev.getName();
                if(tag.equals("appVersion")) {
                    ev = parser.read();
                    // Any difference, not only a higher version, sets the flag.
                    if(!appVer.equals(ev.text))
                        updateRequired = true;
                } else if(tag.equals("version")) {
                    // The text of version, tickertext and appUrl is read past and not kept.
                    ev = parser.read();
                } else if(tag.equals("tickertext")) {
                    ev = parser.read();
                } else if(tag.equals("updateFinishedText")) {
                    ev = parser.read();
                    tickerText = encodeText(ev.text);
                } else if(tag.equals("updatetagline")) {
                    ev = parser.read();
                    tagline = encodeText(ev.text);
                } else if(tag.equals("interstitalText")) {
                    ev = parser.read();
                    interstitialText = encodeText(ev.text);
                } else if(tag.equals("appUrl")) {
                    ev = parser.read();
                } else if(tag.equals("appReplaceUrl")) {
                    ev = parser.read();
                    replaceUrl = ev.text;
                }
            }

            // The closing catinfo tag ends the loop; saving here keeps the new values in store H.
            if(ev.type == 16) {
                if(ev.getName().equals("catinfo")) {
                    cont = false;
                    saveSettings();
                }
            }
        }
    }

    /**
     * Loads the GIF of the current choice into frameSet and sets the first frame and frame count;
     * cache G is tried first, then the download is cached and read back, then the network is read
     * directly; any failure switches to screen 20.
     */
    private void fetchImage() {
        String url = buildImageUrl(true);

        try {
            // get the image from the cache, if possible
            DataInputStream iStream = null;

            if((iStream = readCacheStream("G", url))
                    ==null) {
                // The update check runs only when the image is not already cached.
                checkUpdate();

                writeCacheRecord(NetUtil.openStream("http://portal.example/1242",
                                                    url+"?rnd="+randomInt(99999),
                                                    "image/gif"), "G",
                                 url);

                iStream = readCacheStream("G",
                                          url);
            }

            // if caching failed, request the image from the network
            if(iStream==null)
                iStream = NetUtil.openStream("http://portal.example/1242",
                                              url+"?rnd="+randomInt(99999),
                                              "image/gif");

            System.gc();

            // Decoding must report STATUS_OK; otherwise the preview cannot be shown and the error
            // screen is used.
            if(iStream != null) {
                frameSet = new GifDecoder(0);
                if(frameSet.decode(iStream) == GifDecoder.STATUS_OK) {
                    frameImage = frameSet.getImage();
                    frameCount = frameSet.frameCount;
                } else {
                    screenState = 20;
                }
            } else
                screenState = 20;

            iStream.close();
            System.gc();
        } catch(Exception ex) {
            screenState = 20;
        }
    }

    /**
     * Reads record 1 of store H in the order saveSettings writes it; with no record the defaults
     * stay, and a read error keeps the fields read before it.
     */
    private final void loadSettings() {
        RecordStore store = null;

        try {
            store          = RecordStore.openRecordStore("H", true);
            byte[]          buffer  = store.getRecord(1);
            ByteArrayInputStream bStream = new ByteArrayInputStream(buffer);
            DataInputStream iStream = new DataInputStream(bStream);
            // Field order: registered, regCode, updateRequired, replaceUrl, interstitialText.
            this.registered = iStream.readBoolean();
            this.regCode = iStream.readUTF();

            this.updateRequired = iStream.readBoolean();
            this.replaceUrl = iStream.readUTF();
            this.interstitialText = iStream.readUTF();
            iStream.close();
            bStream.close();
        } catch(InvalidRecordIDException irie) {
        } catch(Exception exc) {
        } finally {
            try {
                if(store != null)
                    store.closeRecordStore();
            } catch(Exception rse) { }
        }
    }

    /**
     * Requests a registration code, saves settings, then sends a text message carrying the code to
     * a fixed sms address; registered becomes true only when both steps succeed.
     */
    private final void registerDevice() {
        boolean success = true;
        try {
            InputStream iStream = NetUtil.openStream("http://portal.example/1242",
                                          "GREETINGS/shop/xml/reg.php?rnd="+randomInt(99999),
                                          "text/html");
            StringBuffer chars = new StringBuffer();
            int c = 0;
            while((c=iStream.read()) != -1) {
                chars.append((char)c);
            }
            iStream.close();

            // The whole reply body becomes the code.
            regCode = chars.toString();
        } catch(Exception e) {
            success = false;
            // failed to connect to the server
            screenState = 20;
        }
        // Saved before registered changes, so the stored copy receives the new flag only at the
        // next save.
        saveSettings();

        // The message is sent even when the code request failed, using whatever regCode then
        // holds.
        try {
                MessageConnection  smsConnection =
                    (MessageConnection)Connector.open("sms://55501");
                TextMessage        message       =
                 (TextMessage)smsConnection.newMessage("text");
                message.setPayloadText("GREET "+regCode);
                smsConnection.send(message);
                smsConnection.close();
        } catch (Exception ex) {
            success = false;
            screenState = 20;
        }

        if(success)
            registered = true;
    }

    /**
     * Deletes and recreates store H so it holds a single record, which a new store numbers 1, the
     * id loadSettings reads.
     */
    private final void saveSettings() {
        try {
            // Deleting a missing store throws; that is ignored.
            RecordStore.deleteRecordStore("H");
        } catch(Exception ex) { }

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("H", true);
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            DataOutputStream      oStream = new DataOutputStream(bStream);
            oStream.writeBoolean(this.registered);
            oStream.writeUTF(this.regCode);
            oStream.writeBoolean(this.updateRequired);
            oStream.writeUTF(this.replaceUrl);
            oStream.writeUTF(this.interstitialText);
            oStream.flush(); oStream.close();
            byte[] buffer = bStream.toByteArray();
            store.addRecord(buffer, 0, buffer.length);
        } catch(Exception exc) {
        } finally {
            try {
                if(store != null)
                    store.closeRecordStore();
            } catch(Exception rse) { }
        }
    }

    /**
     * Replaces the single entry of the cache store with url followed by all bytes of data; data is
     * closed on every path, and a failed read leaves the store empty.
     */
    private static void writeCacheRecord(DataInputStream data, String store, String url) {
        // Spaces become plus signs in the key, the same change readCacheStream applies, so both
        // compare equal keys.
        url = NetUtil.replace(url, " ", "+");
        try {
            RecordStore.deleteRecordStore(store);
        } catch(Exception ex) { }

        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(store, true);

            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            DataOutputStream oStream = new DataOutputStream(bStream);
            // Record layout: the URL as modified UTF-8, then the raw bytes to the end.
            oStream.writeUTF(url);

            byte[] buffer    = new byte[512];
            int    bytesRead = 0;
            do {
                bytesRead = data.read(buffer);
                if(bytesRead > 0)
                    oStream.write(buffer, 0, bytesRead);
                else
                    break;
            } while(true);

            oStream.flush(); oStream.close();
            buffer = bStream.toByteArray();
            recordStore.addRecord(buffer, 0, buffer.length);
            bStream.close();
        } catch(Exception exc) {
        } finally {
            try {
                if(recordStore != null) recordStore.closeRecordStore();
            } catch(Exception rse) { }
            try {
                if(data != null) data.close();
            } catch(Exception ex) { }
        }
    }

    /**
     * Returns a stream over record 1's bytes after the stored URL when that URL equals url,
     * otherwise null; the stream reads an in-memory copy, so it stays usable after the store
     * closes.
     */
    private static DataInputStream readCacheStream(String store, String url) {
        url = NetUtil.replace(url, " ", "+");
        RecordStore recordStore = null;
        DataInputStream data = null;

        try {
            recordStore = RecordStore.openRecordStore(store, true);
            byte[] buffer = recordStore.getRecord(1);

            ByteArrayInputStream bStream = new ByteArrayInputStream(buffer);
            DataInputStream      iStream = new DataInputStream(bStream);
            // An empty store has no record 1 and throws InvalidRecordIDException, which gives
            // null.
            if(iStream.readUTF().equals(url))
                data = iStream;
            else
                data = null;
        } catch(InvalidRecordIDException irie) {
            data = null;
        } catch(Exception exc) {
            data = null;
        } finally {
            try {
                if(recordStore != null) recordStore.closeRecordStore();
            } catch(Exception rse) { }
        }

        return data;
    }

    /**
     * Drawing goes through render so it shares the lock with tick.
     */
    public final void paint(Graphics graphics) {
        render(graphics);
    }

    /**
     * Opens url with the registration code added as the reg query parameter, then ends the
     * application whether or not the request succeeded.
     */
    private void launchUrl(String url) {
        try {
            app.platformRequest(url+
                                "?reg="+
                                regCode);
        } catch (Exception ex) {
        }

        app.destroyApp(true);
        app.notifyDestroyed();
    }

    private void loadCatalogue(boolean forceRefresh) {
        try {
            // Also restores expiryTime and tickerText from the cache when a record exists.
            loadCatalogueCache("I");

            InputStream iStream = null;

            // Cached bytes are used when at least 10 bytes long and no refresh is forced.
            if(catalogBytes == null || catalogBytes.length<10 || forceRefresh) {
                // The bundled resource is tried only without a forced refresh.
                if(!forceRefresh) {
                    try {
                        iStream = getClass().getResourceAsStream("/cat");
                    } catch(Exception ex) {}
                }

                // A network download is treated as a refresh, so its bytes are cached and its
                // thumbnails preloaded below.
                if(iStream == null) {
                    iStream = NetUtil.openStream("http://portal.example/1242",
                                                  "GREETINGS/shop/xml/index.php?rnd="+randomInt(99999),
                                                  "application/xml");
                    forceRefresh = true;
                }

                ByteArrayOutputStream bStream    = new ByteArrayOutputStream(1024);
                byte[]                buffer     = new byte[512];
                int                   bytesRead  = 0;

                do {
                    bytesRead = iStream.read(buffer);
                    if(bytesRead > 0)
                        bStream.write(buffer, 0, bytesRead);
                    else
                        break;
                } while(true);
                iStream.close();
                // catalogBytes now holds the undecoded catalogue, the form saveCatalogueCache
                // stores.
                catalogBytes = bStream.toByteArray();
                bStream.close();
            }
            System.gc();

            ByteArrayInputStream bStream = new ByteArrayInputStream(catalogBytes);
            DataInputStream dataStream = new DataInputStream(bStream);

            // The bytes pass through DecodingInputStream before the XML parser reads them.
            DecodingInputStream decoder = new DecodingInputStream(dataStream);
            parseCatalogue(new InputStreamReader(decoder));
            // a catalogue that failed to parse is not kept
            if(forceRefresh && screenState != 20) saveCatalogueCache("I");
            // Cleared only after saving, since saveCatalogueCache writes these bytes.
            catalogBytes = null;
            decoder.close();
            System.gc();

            int numItems = 0;
            for(int j=0;j<categories.length;j++)
                numItems+=items[j].length;

            encodeText((numItems+1)+"");

            String url = null;

            for(int j=0;j<categories.length;j++) {
                // Category names are encoded once here, so drawListScreen can draw them directly.
                categories[j][1] = encodeText(categories[j][1]);
                for(int k=0;k<items[j].length;k++) {
                    items[j][k][3] = "0";
                    // With a fresh catalogue each thumbnail is loaded once to fill store C; the
                    // image itself is not kept.
                    if(forceRefresh) {
                        // cache the thumbnails of a freshly downloaded catalogue
                        app.showLoadingText(strings[34]);
                        url = items[j][k][1];
                        loadImage(url);
                        System.gc();
                    }
                }
            }

            // Hidden after every catalogue load; checkUpdate can show it again.
            taglineVisible = false;

            app.showLoadingText("");

            // Spotlight thumbnails use the same loading path as item thumbnails.
            spotlightImageOne = loadImage(spotlightUrlOne);
            spotlightImageTwo = loadImage(spotlightUrlTwo);

            statusText = tickerText;
        } catch(Exception exc) {
            screenState = 20;
        }
    }

    /**
     * Parses the catalogue XML into the spotlight fields, categories, items, appVersion,
     * expiryTime and tickerText; on any exception it sets screen 20 and keeps what was filled so
     * far.
     */
    private void parseCatalogue(InputStreamReader reader) {
        String tag; String value; XmlEvent ev = null;
        XmlParser parser = null;
        boolean cont = true;
        int itemCount = 0, categoryCount = 0;

        try {
            parser = new XmlParser(reader);
            // Skips leading content such as an XML declaration, so the first element must be
            // cataloguecheck.
            parser.skip();
            // 64 marks a start tag, 16 an end tag
            parser.require(64, null, "cataloguecheck");

            while(cont) {
                ev = parser.read();

                if(ev.type == 64) {
                    tag = ev.getName();
                    if(tag.equals("spotlightone")) {
                        // Reads until the element's end tag; each child's text is the event after
                        // its start tag.
                        while(!(ev.type == 16 && ev.getName().equals(tag))) {
                            ev = parser.read();

                            if(ev.type == 64) {
                                String field = ev.getName();
                                ev = parser.read();
                                value = ev.text;

                                if(field.equals("id")) {
                                    spotlightIdOne = Integer.parseInt(value);
                                } else if(field.equals("description")) {
                                    spotlightDescOne = value;
                                    // A missing description is stored as an empty string rather
                                    // than null.
                                    if(value == null || value.equals(""))
                                        spotlightDescOne = "";
                                } else if(field.equals("imageurl")) {
                                    // The suffix added here is what buildImageUrl strips.
                                    spotlightUrlOne = value+"75thumb.png";
                                } else if(field.equals("tariff"))
                                    tariffOne = value;
                            }
                        }
                    } else if(tag.equals("spotlighttwo")) {
                        while(!(ev.type == 16 && ev.getName().equals(tag))) {
                            ev = parser.read();

                            if(ev.type == 64) {
                                String field = ev.getName();
                                ev = parser.read();
                                value = ev.text;

                                if(field.equals("id")) {
                                    spotlightIdTwo = Integer.parseInt(value);
                                } else if(field.equals("description")) {
                                    spotlightDescTwo = value;
                                    if(value == null || value.equals(""))
                                        spotlightDescTwo = "";
                                } else if(field.equals("imageurl")) {
                                    spotlightUrlTwo = value+"75thumb.png";
                                } else if(field.equals("tariff"))
                                    tariffTwo = value;
                            }
                        }
                    } else if(tag.equals("category")) {
                        // Start reading category tags
                        while(!(ev.type == 16 && ev.getName().equals(tag))) {
                            ev = parser.read();

                            // Inside a category, content holds the items, and the other children
                            // are category fields.
                            if(ev.type == 64) {
                                String field = ev.getName();
                                if(field.equals("content")) {
                                    while(!(ev.type == 16 && ev.getName().equals(field))) {
                                        ev = parser.read();

                                        if(ev.type == 64) {
                                            String itemField = ev.getName();
                                            ev = parser.read();
                                            value = ev.text;

                                            if(itemField.equals("id")) {
                                                // Item fields go to the category counted last and to
                                                // the item at itemCount, so contentamount must come
                                                // before content.
                                                items[categoryCount-1][itemCount][4] = value;
                                            } else if(itemField.equals("description")) {
                                                items[categoryCount-1][itemCount][0] = value;
                                            } else if(itemField.equals("url")) {
                                                items[categoryCount-1][itemCount][1] = value+"75thumb.png";
                                            } else if(itemField.equals("tariff")) {
                                                items[categoryCount-1][itemCount][2] = value;
                                            } else if(itemField.equals("expirydate")) {
                                                // expirydate ends an item, so it must be each item's
                                                // last field; the date itself is not kept.
                                                itemCount++;
                                            }
                                        }
                                    }
                                } else {
                                    ev = parser.read();
                                    value = ev.text;

                                    if(field.equals("id")) {
                                        categories[categoryCount][0] = value;
                                    } else if(field.equals("name")) {
                                        categories[categoryCount][1] = value;
                                    } else if(field.equals("contentamount")) {
                                        // contentamount allocates the category's items and moves
                                        // on to the next category, so id and name must precede it;
                                        // categoryamount must already have allocated the arrays.
                                        items[categoryCount] = new String[Integer.parseInt(value)][5];
                                        categoryCount++; itemCount = 0;
                                    }
                                }
                            }
                        }
                    } else if(tag.equals("version")) {
                        ev = parser.read();
                        value = ev.text;
                        try {
                            // A non-numeric version is stored as 0.
                            appVersion = Integer.parseInt(value);
                        } catch(NumberFormatException nfe) {
                            appVersion = 0;
                        }
                    } else if(tag.equals("date")) {
                        ev = parser.read();
                    } else if(tag.equals("expirydate")) {
                        ev = parser.read();
                        value = ev.text;

                        // Expected form is two-digit day, month and year at offsets 0, 3 and 6
                        // with any separator; the month is lowered by one because Calendar months
                        // start at 0.
                        int day   = Integer.parseInt(value.substring(0, 2));
                        int month = Integer.parseInt(value.substring(3, 5))-1;
                        int year  = Integer.parseInt(value.substring(6, 8));

                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        // Two-digit years are taken as 2000 plus the value.
                        calendar.set(Calendar.YEAR, 2000+year);
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        calendar.set(Calendar.MILLISECOND, 0);

                        // Expiry is the last millisecond-free second of that day, 23:59:59, in the
                        // default time zone.
                        expiryTime = calendar.getTime().getTime();
                    } else if(tag.equals("name")) {
                        ev = parser.read();
                    } else if(tag.equals("tickertext")) {
                        ev = parser.read();
                        tickerText = encodeText(ev.text);
                    } else if(tag.equals("categoryamount")) {
                        ev = parser.read();
                        int amount = Integer.parseInt(ev.text);
                        // Allocates the category and item tables, so categoryamount must appear
                        // before any category element.
                        categories = new String[amount][2];
                        items = new String[amount][][];
                    } else {
                        // skip unknown elements
                        while(!(ev.type == 16 && ev.getName().equals(tag)))
                            ev = parser.read();
                    }
                }

                // The closing cataloguecheck tag ends parsing.
                if(ev.type == 16) {
                    if(ev.getName().equals("cataloguecheck")) cont = false;
                }
            }

            System.gc();
        } catch(Exception exc) {
            screenState = 20;
        }
    }

    /**
     * Returns the image for url from the application resources, from cache store C, or from the
     * network, in that order; a network image is added to store C, and null is returned when every
     * source fails.
     */
    private Image loadImage(String url) throws IOException {
        Image image = null;

        try {
            try {
                // Bundled images are looked up by the same path the catalogue gives.
                image = Image.createImage("/"+url);
            } catch(Exception exc)        {
                image = null;
            }

            if(image == null) {
                // it's not built-in, load from store or URL
                String          cacheUrl = NetUtil.replace(url, " ", "+");
                DataInputStream stream = null;

                // no image cached, get it from the network and cache it
                if((image = readImageCache("C", cacheUrl)) == null &&
                        (stream = NetUtil.openStream("http://portal.example/1242",
                                                     url+"?rnd="+randomInt(99999),
                                                     "image/png")) != null) {
                    // The cache write happens only after a successful decode; the stream is closed
                    // either way.
                    try {
                        image = Image.createImage(stream);
                        writeImageCache("C", cacheUrl,
                                        image);
                    } catch(Exception exc) {
                    }
                    stream.close();
                }
            }
        } catch(Exception exc) {
        }

        return image;
    }

    /**
     * Sets key flags for tick: the code treats -6 as the left soft key and -7 as the right, and
     * maps game actions to the direction and fire flags.
     */
    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);

        if(keyCode == -6)
            keySoftLeft = true;
        if(keyCode == -7)
            keySoftRight = true;

        int gameAction = 0;

        // getGameAction throws IllegalArgumentException for codes that are not valid keys, such as
        // some soft key codes; that is ignored.
        try {
            gameAction = getGameAction(keyCode);
            if(gameAction == Canvas.LEFT)
                keyLeft = true;
            else if(gameAction == Canvas.RIGHT)
                keyRight = true;
            else if(gameAction == Canvas.UP)
                keyUp = true;
            else if(gameAction == Canvas.DOWN)
                keyDown = true;
            else if(gameAction == Canvas.FIRE)
                keyFire = true;
        } catch(Exception ex) { }

        // A press that sets both the right soft key and fire is handled as the right soft key
        // only.
        if(keySoftRight)
            keyFire = false;
    }

    /**
     * Clears the flags of the released key, so a flag tick has not yet handled is dropped on
     * release.
     */
    public final void keyReleased(int keyCode) {
        if(keyCode == -6)
            keySoftLeft = false;
        if(keyCode == -7)
            keySoftRight = false;

        int gameAction = 0;

        try {
            gameAction = getGameAction(keyCode);
            if(gameAction == Canvas.LEFT) {
                keyLeft = false;
            } else if(gameAction == Canvas.RIGHT) {
                keyRight = false;
            } else if(gameAction == Canvas.UP) {
                keyUp = false;
            } else if(gameAction == Canvas.DOWN) {
                keyDown = false;
            } else if(gameAction == Canvas.FIRE) {
                keyFire = false;
            }
        } catch(Exception ex) {  }
    }

    /**
     * Reads record 1 of the catalogue store: a byte count, that many bytes, expiryTime and
     * tickerText; with no record catalogBytes stays as it was.
     */
    private void loadCatalogueCache(String store) {
        RecordStore recordStore  = null; byte[] buffer;

        try {
            recordStore          = RecordStore.openRecordStore(store, true);
            buffer               = recordStore.getRecord(1);
            ByteArrayInputStream bStream = new ByteArrayInputStream(buffer);
            DataInputStream      iStream = new DataInputStream(bStream);
            // The count read here decides how many bytes follow.
            int arrayLength = iStream.readInt();
            catalogBytes = new byte[arrayLength];
            for(int i=0; i<arrayLength; i++) {
                catalogBytes[i] = iStream.readByte();
            }
            expiryTime = iStream.readLong();
            tickerText   = iStream.readUTF();

            iStream.close(); bStream.close();
        } catch(InvalidRecordIDException irie) {
        } catch(Exception exc) {
        } finally {
            try {
                if(recordStore != null)
                    recordStore.closeRecordStore();
            } catch(Exception rse) { }
        }
    }

    /**
     * Writes catalogBytes, expiryTime and tickerText into a recreated store as its single record,
     * the layout loadCatalogueCache reads.
     */
    private void saveCatalogueCache(String store) {
        // re-create the catalogue database
        try {
            RecordStore.deleteRecordStore(store);
        } catch(Exception ex) { }

        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(store, true);

            int i;

            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            DataOutputStream      oStream = new DataOutputStream(bStream);
            // Bytes are written one at a time after their count.
            oStream.writeInt(catalogBytes.length);

            for(i=0; i<catalogBytes.length; i++)
                oStream.writeByte(catalogBytes[i]);

            oStream.writeLong(expiryTime);
            oStream.writeUTF(tickerText);
            oStream.flush(); oStream.close();

            byte[] buffer = bStream.toByteArray();

            recordStore.addRecord(buffer, 0, buffer.length);
        } catch(Exception exc) {
        } finally {
            try {
                if(recordStore != null)
                    recordStore.closeRecordStore();
            } catch(Exception rse) { }
        }
    }

    /**
     * Appends a record to the store holding url, width, height, a timestamp and the pixels as ARGB
     * ints; records are only added, so the store grows with each newly cached image.
     */
    private static void writeImageCache(String store, String url, Image image)  {
        RecordStore recordStore = null;
        // Nothing is stored without a key.
        if(url == null) return;

        int         height      = image.getHeight();
        int         width       = image.getWidth();
        int[]       buffer      = new int[width*height];
        int         i;

        try {
            // Four bytes per pixel: a 75x75 thumbnail takes 22500 bytes plus the header.
            image.getRGB(buffer, 0, width, 0, 0, width, height);

            recordStore = RecordStore.openRecordStore(store, true);

            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            DataOutputStream oStream = new DataOutputStream(bStream);
            // Field order must match readImageCache: url, width, height, timestamp, pixel count,
            // pixels.
            oStream.writeUTF(url);
            oStream.writeInt(width);
            oStream.writeInt(height);
            oStream.writeLong(System.currentTimeMillis());
            oStream.writeInt(buffer.length);
            for(i=0; i<buffer.length; i++)
                oStream.writeInt(buffer[i]);
            oStream.flush(); oStream.close();

            byte[] data = bStream.toByteArray();
            recordStore.addRecord(data, 0, data.length);
        } catch(Exception exc) {
        } finally {
            try {
                if(recordStore != null) recordStore.closeRecordStore();
            } catch(Exception rse) { }
        }
    }

    /**
     * Scans every record of the store for one whose url equals url and rebuilds the image from its
     * pixels; returns null when none matches or the store is empty.
     */
    private static Image readImageCache(String store, String url) {
        RecordStore recordStore = null;
        Image       image       = null;

        try {
            // get the cache records, identify each of them by the provided url and
            // return the image, if any
            recordStore = RecordStore.openRecordStore(store, true);

            // The enumeration is created without filter or ordering, so records are visited in an
            // order chosen by the implementation.
            RecordEnumeration records = recordStore.enumerateRecords(null, null, true);
            int bitmapCount = records.numRecords();
            int i, width, height;

            // the pixel loop reuses i, which normally ends the record scan
            for(i=0; i<bitmapCount; i++) {
                byte[]          buffer  = recordStore.getRecord(records.nextRecordId());
                ByteArrayInputStream bStream = new ByteArrayInputStream(buffer);
                DataInputStream      iStream = new DataInputStream(bStream);

                // The timestamp is read past but not used.
                if(iStream.readUTF().equals(url)) {
                    width       = iStream.readInt();
                    height      = iStream.readInt();
                    iStream.readLong();
                    int bufferLength  = iStream.readInt();
                    int[] pixels      = new int[width*height];
                    for(i=0; i<bufferLength; i++)
                        pixels[i] = iStream.readInt();

                    image       = Image.createRGBImage(pixels, width, height, false);

                    iStream.close(); bStream.close();
                }
            }
        } catch(InvalidRecordIDException irie) {
        } catch(Exception exc) {
        } finally {
            try {
                if(recordStore != null) recordStore.closeRecordStore();
            } catch(Exception rse) { }
        }

        return image;
    }

    /**
     * Waits 500 ms, then loops while running: updates timers, runs tick through render(null),
     * requests a repaint and waits for it, so each pass handles one tick and one frame.
     */
    public final void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) { }

        lastTime = System.currentTimeMillis();

        while(running) {
            // Elapsed time since the last pass, before the cap, feeds both timers.
            this.frameDelta = (int)(System.currentTimeMillis() - lastTime);

            blinkTimer+=frameDelta;
            frameTimer+=frameDelta;

            // Any pass longer than 166 ms flips blink at once, whatever the remainder.
            if(blinkTimer>166) {
                blinkTimer = 0;
                blink = (!blink);
            }

            // The cap applies only to scrolling: after a 2-second pause the marquee moves as for
            // 100 ms, not for the full gap.
            if(this.frameDelta > 100) this.frameDelta = 100;

            lastTime = System.currentTimeMillis();
            // The update runs on this thread; only drawing happens in paint.
            render(null); // advance the current state
            if(running) { // check again, can be set to false meanwhile
                repaintPending = true;
                repaint();

                try {
                    // Polls until paint has drawn or running is cleared, so a hidden canvas does
                    // not keep the loop waiting.
                    while(repaintPending && running)
                        Thread.sleep(33);
                } catch(InterruptedException ie) {
                }
            }
        }
    }

    /**
     * With g null it runs tick, otherwise it draws; synchronization keeps the two from
     * interleaving, and any exception from either switches to screen 20.
     */
    private synchronized void render(Graphics g) {
        try {
            if(g == null) {
                // tick reads the field frameDelta; the argument is passed but the scroll code uses
                // the field.
                tick(this.frameDelta); // update the current state
                return;
            }
            drawScreen(g);
            g.setColor(0xff00ff);
            repaintPending = false;
        } catch(Exception ex) {
            // Errors while loading or drawing all end on the error screen.
            this.screenState = 20;
        }
    }

    /**
     * Called by the platform when the canvas becomes visible and once by the constructor; starts a
     * loop thread if none is running.
     */
    public final void showNotify() {
        setFullScreenMode(true);
        repaintPending = false;
        if(!running) {
            if(renderThread == null) { // first run
                running = true;
                renderThread = new Thread(this);
                renderThread.start();
            }
            else {
                // a thread still alive may be leaving its loop: let it end
                try {
                    // A thread told to stop may still be inside a tick or a 33 ms sleep; joining
                    // waits for it so two loops never run together.
                    renderThread.join();
                } catch(InterruptedException ie) { }
                running = true;
                renderThread = new Thread(this); // previous thread has died
                renderThread.start();
            }
        }
    }

    /**
     * The loop leaves after its current pass; showNotify later starts a new thread.
     */
    public final void hideNotify() {
        running = false; // allow the thread to stop
    }

    /**
     * Reads the /lang resource: three leading tables and one string are skipped, strings is
     * filled, and a trailer of byte blocks is skipped, with the gauge raised to 20 and 30 along
     * the way; a read error leaves strings as it was.
     */
    private void loadLanguage(Gauge progress) {
        try {
            DataInputStream iStream = new DataInputStream(getClass().getResourceAsStream("/lang"));
            // skip the leading tables
            iStream.readBoolean();
            int arrayLength = iStream.readUnsignedByte();
            for(int i=0;i<arrayLength;i++)
                iStream.readUTF();
            progress.setValue(20);
            arrayLength = iStream.readUnsignedByte();
            for(int i=0;i<arrayLength;i++)
                iStream.readUTF();
            iStream.readUTF();
            arrayLength = iStream.readUnsignedByte();
            for(int i=0;i<arrayLength;i++)
                iStream.readUTF();
            // Read the Strings
            progress.setValue(30);
            // The count is one unsigned byte, so at most 255 strings.
            strings = new String[iStream.readUnsignedByte()];
            for(int i=0;i<strings.length;i++)
                strings[i] = iStream.readUTF();
            // Skip the trailer
            arrayLength = iStream.readUnsignedByte();
            // Each trailer block is a byte count followed by that many bytes.
            for(int i=0;i<arrayLength;i++) {
                int byteCount = iStream.readUnsignedByte();
                for(int j=0;j<byteCount;j++)
                    iStream.readByte();
            }
            iStream.close();
        } catch (Exception ex){ }
    }

    /**
     * Reads /font.bin: line height, space width and line gap as bytes, the charset string, a
     * palette of ARGB ints, then for each character its width and height as 16-bit values and one
     * palette index per pixel.
     */
    private void loadFont() throws IOException {
        DataInputStream is = null;
        is = new DataInputStream(getClass().getResourceAsStream("/font.bin"));
        // load the font metrics
        lineHeight     = is.readUnsignedByte();
        spaceWidth     = is.readUnsignedByte();
        lineGap        = is.readUnsignedByte();
        fontCharset    = is.readUTF();

        // create image array
        fontGlyphs     = new Image[fontCharset.length()];
        glyphAdvance   = new byte[fontGlyphs.length];

        // read palette
        int[] palette = new int[is.readUnsignedByte()];
        // The palette count is one byte, so at most 255 colours can be indexed.
        for(int i=0;i<palette.length;i++)
            palette[i] = is.readInt();

        // create glyph images
        for(int i=0;i<fontGlyphs.length;i++) {
            // The w*h palette indices follow row by row, forming the glyph's ARGB pixels.
            char   w = is.readChar(); char h = is.readChar();
            int[]  c = new int[w*h];

            // read glyph colors
            for(int j=0;j<w*h;j++)
                c[j] = palette[is.readUnsignedByte()];

            // Advance is the glyph width plus 1 px of spacing: a 5 px glyph moves the pen 6 px.
            glyphAdvance[i] = (byte)(w+1);

            // create the glyph image
            fontGlyphs[i]   = Image.createRGBImage(c, w, h, true);
        }

        // close the stream
        is.close();
    }

    /**
     * Returns text with each character except newline and space replaced by its charset index plus
     * 33: with charset ABC, B becomes char 34; a character not in the charset gives -1+33 = 32, a
     * space, so it is drawn as a gap.
     */
    private String encodeText(String text) {
        // The original string is left unchanged; a new string is built from the array.
        char[] chars = text.toCharArray();
        for(int i=0;i<chars.length;i++)
            if(chars[i]!='\n' && chars[i]!=' ') {
                // report characters the font lacks
                if(fontCharset.indexOf(chars[i])<0 && missingChars.indexOf(chars[i])<0) {
                    missingChars += chars[i];
                    System.out.println(missingChars);
                }

                // map the character to its glyph index, offset past 32
                chars[i] = (char)(fontCharset.indexOf(chars[i])+32+1);
            }

        return new String(chars);
    }

    /**
     * Width of encoded text in pixels: spaces add spaceWidth, other chars add the advance of glyph
     * code minus 33; with advances 6 and spaceWidth 4, a three-glyph word and a space measure 22.
     */
    private static int measureText(String text) {
        int      width   = 0;
        char[]   chars   = text.toCharArray();

        for(int i=0;i<chars.length;i++) {
            // Precondition for all three helpers below: text must have been through encodeText, or
            // the glyph index is out of range.
            if(chars[i]==' ')
                width += spaceWidth;
            else
                width += glyphAdvance[chars[i]-1-32];
        }

        return width;
    }

    /**
     * Draws encoded text, one line per newline, lines lineHeight+lineGap apart; VCENTER and BOTTOM
     * move the block up, HCENTER and RIGHT shift each line by its own width, and anything else
     * places it top-left.
     */
    public static void drawText(Graphics graphics, String text,
                                    int x, int y, int anchor) {
        char[]   chars;
        String[] lines;
        int      height;

        lines  = splitLines(text);
        // Block height: three lines with lineHeight 12 and lineGap 2 give 3*14-2 = 40.
        height = lines.length*(lineHeight+lineGap)-lineGap;

        // correct the vertical position
        if((anchor&Graphics.VCENTER)!=0)
            y-=height/2;
        else if((anchor&Graphics.BOTTOM)!=0)
            y-=height;

        // draw the text
        for(int cy=0;cy<lines.length;cy++) {
            // Each line's x is recomputed from its own measured width, so centred lines of
            // different length each centre on x.
            int offsetX = x;

            // measure line
            chars = lines[cy].toCharArray();
            int w = 0;
            for(int i=0;i<chars.length;i++)
                if(chars[i]==' ')
                    w += spaceWidth;
                else
                    w += glyphAdvance[chars[i]-1-32];

            // correct the horizontal position
            if((anchor&Graphics.HCENTER)!=0)
                offsetX-=w/2;
            else if((anchor&Graphics.RIGHT)!=0)
                offsetX-=w;

            // draw the text characters
            for(int i=0;i<chars.length;i++) {
                // draw the character
                if(chars[i]==' ')
                    offsetX+= spaceWidth;
                else {
                    // Code 33 maps to glyph 0, matching encodeText.
                    int glyph = chars[i]-1-32;
                    graphics.drawImage(fontGlyphs[glyph], offsetX, y, 0);
                    offsetX+= glyphAdvance[glyph];
                }
            }

            // Next line's top; the gap is added only between lines through the height formula
            // above.
            y+=lineGap+lineHeight;
        }
    }

    /**
     * Splits at each newline into a counted array: a\nb\n gives a, b and an empty last line, and
     * an empty string gives one empty line.
     */
    private static String[] splitLines(String text) {
        int      from = 0, next, length = 1;
        String[] array;

        // compute array length
        while((next=text.indexOf("\n", from))!=-1) {
            // First pass counts newlines to size the array, which has one more entry than there
            // are newlines.
            length++; from = next+1;
        }

        array = new String[length];

        // create the array
        from = 0; length = 0;
        while((next=text.indexOf("\n", from))!=-1) {
            array[length++] = text.substring(from, next);
            from = next+1;
        }
        // The rest after the last newline is always the final entry.
        array[length] = text.substring(from);

        return array;
    }

    /**
     * Wraps encoded text to maxWidth by turning the last space before an overflowing word into a
     * newline; with advances 6, spaceWidth 4 and maxWidth 50, aaaa bbbb cccc becomes three lines,
     * since 28+24 = 52 exceeds 50 at each fourth letter.
     */
    public static final String wrapText(String text, int maxWidth) {
        char[] chars = text.toCharArray();
        int wrapPos = -1, wordWidth = 0, wrapWidth = 0;
        StringBuffer buffer = new StringBuffer();
        for(int i=0; i<chars.length; i++) {
            if(chars[i]=='\n') {
                wrapPos   = i;
                wrapWidth = wordWidth = 0;
            } else if(chars[i]==' ') {
                wrapPos    = i;
                wrapWidth += (wordWidth+spaceWidth);
                wordWidth  = 0;
            } else {
                wordWidth+= glyphAdvance[chars[i]-32-1];
                // word doesn't fit anyway, leave it
                if(wrapWidth == 0 && wordWidth>maxWidth)
                    wrapPos = -1;
                // can't add word to this line, replace the last space with a line break
                else if(wrapWidth+wordWidth>maxWidth) {
                    // When the first word on a line is already wider than maxWidth, wrapPos was
                    // cleared, so no break is made and that word stays on its line overflowing.
                    if(wrapPos != -1)  chars[wrapPos] = '\n';
                    // The word's width so far starts the new line's width; its remaining letters
                    // are added at the next space.
                    wrapWidth = wordWidth;
                    wordWidth = 0;
                }
            }
        }
        // Line count can only grow by replacing spaces, so the length of the text is unchanged.
        return (new String(chars));
    }

    /* Return a random number in the range 0 to len-1 inclusive. */
    private static int randomInt(int len) {
        // Negative values are folded with -(val+1): -1 becomes 0 and the smallest int becomes the
        // largest, so no negation overflows.
        int val = random.nextInt();  // can be any int, + or -

        // fold in to non-negative range of interest
        if(val < 0)
            val = -(val+1);
        // len must be positive; the requests pass 99999, giving 0 to 99998.
        return val%len;
    }
}
