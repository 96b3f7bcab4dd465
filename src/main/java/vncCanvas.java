/*
 * Shows and drives the remote desktop. processNormalProtocol runs in the reading thread: it
 * decodes each update into image or cursor and asks for repaints. The AWT thread paints image with
 * the cursor on top and forwards input through handleEvent to rfbProto's synchronized writes. The
 * constructor needs rfb past ServerInit, since it sizes the image from the framebuffer size and
 * sends the pixel format that pixel() decodes.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;

//
// vncCanvas - shows the remote desktop. It draws the framebuffer updates into an off-screen
// image, draws the remote cursor's shape (RichCursor) at the pointer, and sends mouse and
// key events to the server.
//

class vncCanvas extends Canvas {

  rfbProto rfb;
  BufferedImage image;		// off-screen copy of the framebuffer

  BufferedImage cursor = null;	// remote cursor's shape, drawn at the pointer
  /**
   * The cursor image is drawn at the pointer position minus this hot spot.
   */
  int cursorHotX, cursorHotY;
  /**
   * Last mouse position in canvas coordinates, set only by handleEvent; both start at 0.
   */
  int pointerX, pointerY;

  vncCanvas(vncviewer v) throws IOException {
    rfb = v.rfb;
    image = new BufferedImage(rfb.framebufferWidth, rfb.framebufferHeight,
			      BufferedImage.TYPE_INT_RGB);
    // Sent before any update is requested, so all Raw data arrives in the layout that pixel()
    // decodes.
    rfb.writeSetPixelFormat();
    setFocusTraversalKeysEnabled(false);	// TAB goes to the server
  }

  public Dimension preferredSize() {
    return new Dimension(rfb.framebufferWidth, rfb.framebufferHeight);
  }

  public Dimension minimumSize() {
    return preferredSize();
  }

  /**
   * Overridden so that the background is not cleared first; paint covers the image area anyway,
   * which avoids flicker.
   */
  public void update(Graphics g) {
    paint(g);
  }

  public void paint(Graphics g) {
    if (image != null)
      g.drawImage(image, 0, 0, null);
    if (cursor != null)
      g.drawImage(cursor, pointerX - cursorHotX, pointerY - cursorHotY, null);
  }

  //
  // processNormalProtocol() - ask for the whole desktop, then handle the server's
  // messages until the connection ends.
  //

  void processNormalProtocol() throws IOException {

    // The first request is non-incremental, so the whole desktop arrives once.
    rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth, rfb.framebufferHeight, false);

    while (true) {
      int msgType = rfb.readServerMessageType();

      switch (msgType) {
      case rfbProto.FramebufferUpdate:
	rfb.readFramebufferUpdate();

	for (int i = 0; i < rfb.updateNRects; i++) {
	  rfb.readFramebufferUpdateRectHdr();
	  int x = rfb.updateRectX, y = rfb.updateRectY;
	  int w = rfb.updateRectW, h = rfb.updateRectH;

	  switch (rfb.updateRectEncoding) {
	  case rfbProto.EncodingRaw:
	    // Raw data comes one row of w * 4 bytes at a time, and each row is converted and stored
	    // with a single setRGB call.
	    byte[] buf = new byte[w * 4];
	    int[] row = new int[w];
	    for (int dy = 0; dy < h; dy++) {
	      rfb.is.readFully(buf);
	      for (int dx = 0; dx < w; dx++)
		row[dx] = pixel(buf, dx * 4);
	      image.setRGB(x, y + dy, w, 1, row, 0, w);
	    }
	    repaint(x, y, w, h);
	    break;

	  case rfbProto.EncodingCopyRect:
	    rfb.readCopyRect();
	    Graphics g = image.getGraphics();
	    // copyArea takes the source rectangle and an offset: a copy from 1,1 to 5,4 is moved by 4,
	    // 3.
	    g.copyArea(rfb.copyRectSrcX, rfb.copyRectSrcY, w, h,
		       x - rfb.copyRectSrcX, y - rfb.copyRectSrcY);
	    g.dispose();
	    repaint(x, y, w, h);
	    break;

	  case rfbProto.EncodingRichCursor:
	    // No repaint of the rectangle: x and y are the hot spot here, not a screen area.
	    readCursorShape(x, y, w, h);
	    break;

	  default:
	    // The exception ends the loop and with it the session.
	    throw new IOException("Unknown RFB rectangle encoding " + rfb.updateRectEncoding);
	  }
	}

	// Asked only after every rectangle is read, so a single request is outstanding at any time.
	rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth, rfb.framebufferHeight,
					  true);
	break;

      case rfbProto.Bell:
	Toolkit.getDefaultToolkit().beep();
	break;

      case rfbProto.ServerCutText:
	System.out.println("Server cut text: " + rfb.readServerCutText());
	break;

      default:
	throw new IOException("Unknown RFB message type " + msgType);
      }
    }
  }

  // A pixel of our format: 32 bits, little-endian, shifts 16/8/0.
  static int pixel(byte[] b, int i) {
    // Bytes 0x33, 0x22, 0x11, 0 give 0x112233; the fourth byte is ignored.
    return (b[i + 2] & 0xff) << 16 | (b[i + 1] & 0xff) << 8 | (b[i] & 0xff);
  }

  //
  // readCursorShape() - a RichCursor rectangle: x, y are the hot spot, then w*h pixels and a
  // mask of (w+7)/8 bytes a row, 1 = opaque, high bit first. An empty one hides the cursor.
  //

  void readCursorShape(int hotX, int hotY, int w, int h) throws IOException {
    // One mask bit per pixel, each row rounded up to whole bytes: w = 2 gives 1 byte, w = 9 gives
    // 2.
    int maskRowBytes = (w + 7) / 8;
    byte[] pixels = new byte[w * h * 4];
    byte[] mask = new byte[maskRowBytes * h];
    // Both arrays are read in full before any state changes, so the stream stays aligned; an empty
    // shape reads zero bytes.
    rfb.is.readFully(pixels);
    rfb.is.readFully(mask);

    // Repaints where the old cursor was, since the new one may differ in size or hot spot.
    softCursorFree();
    if (w > 0 && h > 0) {
      BufferedImage c = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      // Pixels whose mask bit is 0 keep the initial ARGB value 0 and so stay transparent. Set
      // pixels get full alpha, because pixel() leaves the alpha byte at 0.
      for (int dy = 0; dy < h; dy++)
	for (int dx = 0; dx < w; dx++)
	  if ((mask[dy * maskRowBytes + dx / 8] & (0x80 >> (dx % 8))) != 0)
	    c.setRGB(dx, dy, 0xff000000 | pixel(pixels, (dy * w + dx) * 4));
      cursorHotX = hotX;
      cursorHotY = hotY;
      cursor = c;
      repaintCursor();
    }
  }

  void repaintCursor() {
    // A local copy, because the other thread may null cursor between the check and its use.
    BufferedImage c = cursor;
    if (c != null)
      repaint(pointerX - cursorHotX, pointerY - cursorHotY, c.getWidth(), c.getHeight());
  }

  //
  // softCursorFree() - drop the cursor's shape and repaint where it was.
  //

  void softCursorFree() {
    // The repaint must come first, since repaintCursor needs the cursor to know the area.
    repaintCursor();
    cursor = null;
  }

  void cleanup() {
    softCursorFree();
    if (image != null) {
      image.flush();
      image = null;
    }
  }

  //
  // handleEvent() - mouse and key events go to the server once the normal protocol runs.
  //

  public boolean handleEvent(Event evt) {
    if (rfb.inNormalProtocol) {
      try {
	switch (evt.id) {
	case Event.MOUSE_DOWN:
	  // No break: a press also moves the pointer. Taking focus here lets the following key events
	  // reach the canvas.
	  requestFocus();
	case Event.MOUSE_UP:
	case Event.MOUSE_DRAG:
	case Event.MOUSE_MOVE:
	  // Repaints the old cursor area before the move and the new one after it.
	  repaintCursor();
	  pointerX = evt.x;
	  pointerY = evt.y;
	  repaintCursor();
	  rfb.writePointerEvent(evt);
	  return true;

	case Event.KEY_PRESS:
	case Event.KEY_RELEASE:
	case Event.KEY_ACTION:
	case Event.KEY_ACTION_RELEASE:
	  rfb.writeKeyEvent(evt);
	  return true;
	}
      } catch (IOException e) {
	// A failed write is only printed; the event then goes on to super.handleEvent.
	e.printStackTrace();
      }
    }
    return super.handleEvent(evt);
  }
}
