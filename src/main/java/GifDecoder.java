import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** 
 * GIF图片解码类. <br><br>
 * 如下是获取gif图片中的帧画面:
 * <pre>
 *    GifDecoder gifDecoder = new GifDecoder(fillColor);
 *    gifDecoder.decode( new DataInputStream(getClass().getResourceAsStream("/demo.gif")) );
 *    Image image = gifDecoder.getImage(); //获取其第一帧图片    
 * </pre>
 * <br>
 *   如下是获取gif图片中的动画:
 * <pre>
 *    GifDecoder gifDecoder = new GifDecoder(fillColor);
 *    gifDecoder.decode( new DataInputStream(getClass().getResourceAsStream("/demo.gif")) );
 *    int frameCount = gifDecoder.frameCount; //获取其总帧数
 *    for (int i = 0; i < frameCount; i++) {
 *       Image frame = gifDecoder.getFrameImage(i); //获取第i帧图片
 *       ... 第一帧, 第二帧, 第三帧...   
 *    }
 * </pre>
 *
 */
public final class GifDecoder {
	
  /** Read error or the data is not in GIF format.*/
  public static final int STATUS_FORMAT_ERROR = 1;

  /** No input stream was given. */
  public static final int STATUS_OPEN_ERROR = 2;

  /** The decoding procedure is finished successfully. */
  public static final int STATUS_OK = 0;

  /** Max decoder pixel stack size */
  private static final int MAX_STACK_SIZE = 4096;

  public byte[] blockBuffer = new byte[256]; // current data block
  public int blockSize = 0; // block size
  public int disposalMethod = 0; 
  public int previousDisposal = 0; 

  public boolean hasTransparency = false; // use transparent color
  public int delay = 0; // delay in milliseconds
  public int transparentIndex; // transparent color index

  public short[] prefixTable; // LZW decoder working arrays
  public byte[] suffixTable;
  public byte[] pixelStack;
  public byte[] pixels;
  public int[] framePixels;
  public int[] previousPixels;

  public Vector frames; // frames read from current file
  public int frameCount; // frame count

  public int fillColor; // color used to fill transparent color

  public GifDecoder(int fillColor) {
     this.fillColor = fillColor;
  }

  public final int getDelay(int n) {
      this.delay = -1;
      if ((n >= 0) && (n < frameCount)) {
        GifFrame f = (GifFrame) frames.elementAt(n);
        delay = f.delay;
      }
      return delay;
  }

  public final Image getImage() {
    return getFrameImage(0);
  }

  public static Image currentImage;
  public static Image previousImage;

  public int disposeColor;

  private void composeFrame() {
    // decodeLzw leaves the color indices of the frame within the pixels array;
    // they are mapped to colors and transfered to the image array

	try {
		framePixels = new int [this.width * this.height];
		currentImage.getRGB(framePixels, 0, this.width, 0, 0, this.width, this.height);
	} catch (Exception e) {
		System.out.println("setPixel error - " + e.toString());
	}

	// build image from the previous one if a disposal method was set
    if (previousDisposal > 0) {
    	

      if (previousDisposal == 3) { 
        int n = frameCount - 2; 
        if (n > 0) { 
          previousImage = getFrameImage(n - 1); 
        } else {
          previousImage = null;
        }
      }

      if (previousImage != null) {
    	try {
    		previousPixels = new int [this.width * this.height];
    		previousImage.getRGB(previousPixels, 0, this.width, 0, 0, this.width, this.height);
    	} catch (Exception e) {
    		System.out.println("setPixel error - " + e.toString());
    	}
    	
		System.arraycopy(previousPixels, 0, framePixels, 0, this.width * this.height);
		

        if (previousDisposal == 2) { 

          int c = 0;
          if (!hasTransparency) {
            c = this.disposeColor;
          }

          for (int i = 0; i < restoreHeight; i++) {
            int row = restoreY + i;
            if (row >= this.height) {
              break;
            }
            int n1 = row * this.width + restoreX;
            int n2 = n1 + restoreWidth;
            int rowEnd = (row + 1) * this.width;
            if (n2 > rowEnd) {
              n2 = rowEnd;
            }
            for (int k = n1; k < n2; k++) {
            	framePixels[k] = c;
            }
          }
        }
      }
    }

    // Copy each source line to the appropriate place in the destination.
    int pass = 1;
    int inc = 8;
    int iline = 0;
    for (int i = 0; i < this.frameHeight; i++) {
      int line = i;
      if (this.interlaced) {
        if (iline >= this.frameHeight) {
          pass++;
          switch (pass) {
          case 2:
            iline = 4;
            break;

          case 3:
            iline = 2;
            inc = 4;
            break;

          case 4:
            iline = 1;
            inc = 2;

          default:
            break;
          }
        }

        line = iline;
        iline += inc;
      }

      line += this.frameY;
      if (line < this.height) {
        int k = line * this.width;
        int dx = k + this.frameX; 
        int dlim = dx + this.frameWidth; 
        if ((k + this.width) < dlim) {
          dlim = k + this.width; 
        }

        int sx = i * this.frameWidth; 
        while (dx < dlim) {
          // map color and insert in image
          int index = this.pixels[sx++] & 0xff;
          int c = activeColorTable[index];
          if (c != 0) {
        	  framePixels[dx] = c;
          }
          dx++;
        }
      }
    }

    currentImage = Image.createRGBImage(framePixels, this.width, this.height, false);
  }

  public final Image getFrameImage(int n) {
    Image im = null;
    if ((n >= 0) && (n < frameCount)) {
      GifFrame f = (GifFrame) frames.elementAt(n);
      im = f.image;
    }
    return im;
  }

  public final int decode(DataInputStream is) {
    reset();

    if (is != null) {
      this.input = is;
      readHeader();
      if (!hasError()) {
        readBlocks();
        if (frameCount < 0) {
          this.status = STATUS_FORMAT_ERROR;
        }
      }
    } else {
      this.status = STATUS_OPEN_ERROR;
    }

    if (is != null) {
      try {
        is.close();
      } catch (IOException e) {
      }
    }

    return this.status;
  }

  // Decodes the LZW-compressed pixel data of the current frame into pixels.
  private void decodeLzw() {
    int i, c, count, clear, dataSize, bitAmount, codeMask;
    int firstChar, code, inCode, old, available;
    int top; // stack top
    int data; // current data
    int bitBlockCount; // bits held in data
    int sc; // current pixel

    // Make sure byte and stack arrays exists and are big enough
    count = this.frameWidth * this.frameHeight; // Total pixel amount
    if ((this.pixels == null) || (this.pixels.length < count)) {
      this.pixels = new byte[count];
    }
    if (this.prefixTable == null) {
      this.prefixTable = new short[MAX_STACK_SIZE];
    }
    if (this.suffixTable == null) {
      this.suffixTable = new byte[MAX_STACK_SIZE];
    }
    if (this.pixelStack == null) {
      this.pixelStack = new byte[MAX_STACK_SIZE + 1];
    }

    dataSize = readByte(); // LZW minimum code size
    if (dataSize < 0 || dataSize > 11) {
      // codes are at most 12 bits wide and must fit the decoder tables
      this.status = STATUS_FORMAT_ERROR;
      return;
    }
    clear = 1 << dataSize;
    available = clear + 2;
    old = -1;
    bitAmount = dataSize + 1;
    codeMask = (1 << bitAmount) - 1;
    for (i = 0; i < clear; i++) {
      prefixTable[i] = 0;
      suffixTable[i] = (byte) i;
    }

    bitBlockCount = 0;
    sc = 0;
    top = 0;
    firstChar = 0;
    data = 0;
    c = 0;
    i = 0;
    while (sc < count) {
      if (top == 0) {
        // Get the next code
        if (bitBlockCount < bitAmount) {
          // Need more bits
          if (c == 0) {
            // Read a new data block.
            c = readBlock();
            if (c <= 0) {
              break;
            }
            i = 0;
          }

          data += (blockBuffer[i] & 0xff) << bitBlockCount;
          bitBlockCount += 8;

          i++;
          c--;

          continue;
        }

        code = data & codeMask;
        data >>= bitAmount;
        bitBlockCount -= bitAmount;

        if (code > available) {
          break;
        }

        if (code == clear) {
          bitAmount = dataSize + 1;
          codeMask = (1 << bitAmount) - 1;
          available = clear + 2;
          old = -1;
          continue;
        }

        // Check for an EndOfInformation code
        if (code == clear + 1) {
          break;
        }

        if (old == -1) {
          pixelStack[top++] = suffixTable[code];
          old = code;
          firstChar = code;
          continue;
        }

        inCode = code;
        if (code >= available) {
          pixelStack[top++] = (byte) firstChar;
          code = old;
        }

        while (code > clear) {
          pixelStack[top++] = suffixTable[code];
          code = prefixTable[code];
        }

        firstChar = suffixTable[code] & 0xff;
        if (available >= MAX_STACK_SIZE) {
          break;
        }

        pixelStack[top++] = (byte) firstChar;
        prefixTable[available] = (short) old;
        suffixTable[available] = (byte) firstChar;
        available++;
        if (((available & codeMask) == 0) && (available < MAX_STACK_SIZE)) {
          bitAmount++;
          codeMask += available;
        }
        old = inCode;
      }

      // Pop a pixel off the pixel stack.
      top--;
      pixels[sc++] = pixelStack[top];
    }

    for (i = sc; i < count; i++) {
      pixels[i] = 0;
    }
  }

  private boolean hasError() {
    if (this.status != STATUS_OK) {
      return true;
    }
    return false;
  }

  private void reset() {
    this.status = STATUS_OK;
    this.frameCount = 0;
    this.frames = new Vector();
    this.previousDisposal = 0;
    this.globalColorTable = null;
    this.localColorTable = null;
  }

  // Read a single byte from input.
  private int readByte() {
    int curByte = 0;
    try {
      curByte = this.input.read();
    } catch (IOException e) {
      this.status = STATUS_FORMAT_ERROR;
    }
    return curByte;
  }

  // Read next variable length block: amount and block bytes from input into blockBuffer.
  private int readBlock() {
    this.blockSize = readByte();
    int n = 0;
    if (this.blockSize > 0) {
      try {
        int count = 0;
        while (n < this.blockSize) {
          count = this.input.read(this.blockBuffer, n, this.blockSize - n);
          if (count == -1) {
            break;
          }

          n += count;
        }
      } catch (IOException e) {
      }

      if (n < this.blockSize) {
        this.status = STATUS_FORMAT_ERROR;
      }
    }
    return n;
  }

  // colors list
  private int[] readColorTable(int ncolors) {
    int nbytes = 3 * ncolors;
    int[] tab = null;
    byte[] c = new byte[nbytes];
    int n = 0;
    try {
      while (n < nbytes) {
        c[n] = this.input.readByte();
        n++;
      }
    } catch (IOException e) {
    }

    if (n < nbytes) {
      this.status = STATUS_FORMAT_ERROR;
    } else {
      tab = new int[256];
      int i = 0;
      int j = 0;
      while (i < ncolors) {
        int r = c[j++] & 0xff;
        int g = c[j++] & 0xff;
        int b = c[j++] & 0xff;
        tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
      }
    }

    return tab;
  }

  // Reads the content blocks of the GIF data stream.
  private void readBlocks() {
    // Read the blocks.
    // get block type
    // 0 --- stray block terminator, skipped
    // 0x21 --- 扩展(Extension).
    // 0x3b --- GIF trailer(GIF文件结束).
    // 0x2c --- Image separator.

    boolean done = false;
    while (!(done || hasError())) {
      int code = readByte();
      switch (code) {
      case 0:
        break;

      case 0x21:
        // extension
        code = readByte();
        switch (code) {
        case 0xf9:
          // graphics control extension
        	readGraphicControl();
          break;
        case 0xff:
          // Application extension block
          readBlock(); // application identifier
          String app = "";
          for (int i = 0; i < 11; i++) {
            app += (char) blockBuffer[i];
          }
          if (app.equals("NETSCAPE2.0")) {
        	  skipAppData();
          } else {
            // don't care
        	skipBlocks();
          }

          break;

        default:
          // don't care
        	skipBlocks();

        }

        break;

      case 0x2c:
        // image
    	readImage();

        break;

      case 0x3b:
        // terminator
        done = true;
        break;

      default:
        this.status = STATUS_FORMAT_ERROR;

      }
    }
  }

  // 图形控制扩展 : 定义了一个遵循压缩数据的显示的一些特性
  private void readGraphicControl() {

	readByte(); // block size 块大小
	// ------------Byte1-begin---------------
	// 1、保留字段(reserved)
	int fields = readByte();
	// 2、处置方法(disposal method): 用两个比特来表示。0表示不使用处置方法。1表示不进行任何处置操作。2表示背景是需要的。3要求先前的图形需要。
	disposalMethod = (fields & 0x1c) >> 2;
	if (disposalMethod == 0) {
		// treat an unspecified disposal as "do not dispose"
		disposalMethod = 1;
	}
	// 3、用户输入标志(user input flag) :
	// 它是一个1比特的字段，为真时(=1)，对输出设备的处理要求用户的输入。
	// 另外，还可以在这里加上time-out的技术，使得在一定时间后不会有输入动作。
	// 4、透明色标志(transparent color flag)：
	// 它是一个1比特的字段，指出后面的透明色字段的值只就是否有效。
	hasTransparency = (fields & 1) != 0; // transparent color flag
	// ----------Byte1-end-------------

	// 5、延时时间：
	// 为两个字节的值，即一个WORD，表明在显示下一帧图形、继续处理GIF数据流之前等待多少个1/100秒的时间
	delay = readShort() * 10; // delay in milliseconds

	// -------------Byte4-begin------------
	// 6、透明色索引(transparent color index)	相当于将透明色在局部色彩表中的索引ID。
	transparentIndex = readByte();
	// -------------Byte4-end-------------
	// 7、块终结符(block terminator)，值为0
	// 所有扩展都以0字节结束，后面没有其它子字块。它是唯一终结所有扩展的方法。必须放置它以便终结连续的压缩数据的处理。
	readByte();
  }
  
  private void readHeader() {

	// 1. 读取6个字节长的"GIF"文件标签符和版本号
    String id = "";
    for (int i = 0; i < 6; i++) {
      id += (char) readByte();
    }

    if (!id.startsWith("GIF")) {
      this.status = STATUS_FORMAT_ERROR;
      return;
    }

    // 3.读取逻辑屏幕描述块
    readScreenDescriptor();
    
    // 4.读取全局颜色表
    if (this.hasGlobalColorTable && !hasError()) {
      this.globalColorTable = readColorTable(this.globalColorTableSize);
      if ((this.globalColorTable != null) && (this.backgroundIndex >= 0)
          && (this.backgroundIndex < this.globalColorTable.length)) {
        this.backgroundColor = this.globalColorTable[this.backgroundIndex];
      }
    }
  }

  private void readImage() {
    // (sub)image position & size
    this.frameX = readShort(); // (sub)image position & size
    this.frameY = readShort();
    this.frameWidth = readShort();
    this.frameHeight = readShort();

    int packed = readByte();
    this.hasLocalColorTable = (packed & 0x80) != 0; // 1 - local color table
    // flag
    this.interlaced = (packed & 0x40) != 0; // 2 - interlace flag
    this.localColorTableSize = 2 << (packed & 7); // 3-5 - local color table
    // size
    if (this.hasLocalColorTable) {
      this.localColorTable = readColorTable(this.localColorTableSize); // read
      // table
      this.activeColorTable = this.localColorTable;
    } else {
      this.activeColorTable = this.globalColorTable; // make global
      // table active
      if (this.backgroundIndex == this.transparentIndex) {
        this.backgroundColor = 0;
      }
    }

    if (this.activeColorTable == null) {
      this.status = STATUS_FORMAT_ERROR; // format error: no colors
    }

    if ((this.width <= 0) || (this.height <= 0)
        || ((long) this.width * this.height > Integer.MAX_VALUE)
        || (this.frameX < 0) || (this.frameY < 0)
        || (this.frameWidth < 0) || (this.frameHeight < 0)
        || ((long) this.frameWidth * this.frameHeight > Integer.MAX_VALUE)) {
      this.status = STATUS_FORMAT_ERROR;
    }

    if (hasError()) {
      return;
    }

    boolean replaceTransparent = this.hasTransparency && (this.transparentIndex >= 0)
        && (this.transparentIndex < this.activeColorTable.length);
    int save = 0;
    if (replaceTransparent) {
      save = this.activeColorTable[this.transparentIndex];
      this.activeColorTable[this.transparentIndex] = this.fillColor;
    }

    decodeLzw(); // decode pixel data

    skipBlocks(); // skip to next block field

    if (hasError()) {
      return;
    }

    this.frameCount++;

    // create new gif frame
    currentImage = Image.createImage(this.width, this.height);

	composeFrame();
    // copy this frame to GifFrame
    this.frames.addElement(new GifFrame(currentImage, this.delay));

    if (replaceTransparent) {
      this.activeColorTable[this.transparentIndex] = save;
    }
      
    saveFrameState();
  }
  // logical screen descriptor
  private void readScreenDescriptor() {
    this.width = readShort(); // logical screen size
    this.height = readShort();

    int packed = readByte();
    this.hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table flag
    // 2-4 : color resolution
    // 5 : gct sort flag
    this.globalColorTableSize = 2 << (packed & 7); // 6-8
    this.backgroundIndex = readByte(); // background color index
    readByte(); // pixel aspect ratio
  }

  private void skipAppData() {
    do {
      readBlock();
    } while ((blockSize > 0) && !hasError());
  }

  private int readShort() {
    // read 16-bit value, LSB first
    return readByte() | (readByte() << 8);
  }

  public int restoreX;
  public int restoreY;
  public int restoreWidth;
  public int restoreHeight;
  private void saveFrameState() {
	  this.previousDisposal = this.disposalMethod;
	  this.restoreX = this.frameX;
	  this.restoreY = this.frameY;
	  this.restoreWidth = this.frameWidth;
	  this.restoreHeight = this.frameHeight;
	  previousImage = currentImage;
	  disposeColor = this.backgroundColor;
	  this.localColorTable = null;
	  this.disposalMethod = 0;
	  this.hasTransparency = false;
	  this.delay = 0;
  }

  // Skips the remaining data sub-blocks.
  private void skipBlocks() {
    do {
      // Skip any remaining blocks
      readBlock();
    } while ((blockSize > 0) && !hasError());
  }

  // Logical screen size
  public int width; 
  
  public int height; 

  // Logical screen descriptor
  public boolean hasGlobalColorTable;

  public int globalColorTableSize; 

  public int backgroundColor; 

  public int backgroundIndex;

  // Source data characteristics for current frame.
  public int frameX, frameY;
  
  public int frameWidth, frameHeight;

  public int[] globalColorTable; 
  
  public int[] localColorTable; 
  
  public int[] activeColorTable; 

  public boolean hasLocalColorTable; 

  public boolean interlaced; 

  public int localColorTableSize; 

  public DataInputStream input; // input data stream
  
  public int status; // decoding success status
}
