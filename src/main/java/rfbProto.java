/*
 * Speaks the client side of the access server's protocol. The constructor connects and sends
 * DEVID; then readVersionMsg, writeVersionMsg, readAuthScheme, writeClientInit and readServerInit
 * must run in the order the server expects, and the last of these sets inNormalProtocol. After
 * that, one thread reads server messages: the read methods leave their results in the update and
 * copy-rect fields, and the caller uses them before the next read, while vncCanvas reads pixel
 * data directly from is. The synchronized write methods may be called from any thread.
 */
import java.awt.Event;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

//
// rfbProto - the connection to the access server. DEVID goes first, then RFB 3.3.
// In secure mode everything read from the server is SEAL-decrypted; writes are plain.
// Each write method sends whole messages, as the AWT thread writes while the viewer
// thread reads.
//

class rfbProto {

  /**
   * Twelve bytes, the same length readVersionMsg reads.
   */
  static final String versionMsg = "RFB 003.003\n";

  // Messages from the server
  static final int FramebufferUpdate = 0, Bell = 2, ServerCutText = 3;

  // Messages to the server
  static final int SetPixelFormat = 0, SetEncodings = 2, FramebufferUpdateRequest = 3,
    KeyEvent = 4, PointerEvent = 5, ClientCutText = 6;

  // Encodings
  static final int EncodingRaw = 0, EncodingCopyRect = 1, EncodingRichCursor = -239;

  // Modifier masks of 1.0 events and the X keysyms pressed for them
  static final int[] modifierKeysyms = { Event.SHIFT_MASK, 0xffe1, Event.CTRL_MASK, 0xffe3,
					 Event.ALT_MASK, 0xffe9, Event.META_MASK, 0xffe7 };

  Socket sock;
  DataInputStream is;
  DataOutputStream os;
  /**
   * Set only by readServerInit and cleared by close; vncCanvas sends input only while it is true.
   */
  boolean inNormalProtocol = false;
  int modifiersDown = 0;	// modifier masks whose keys are held on the server

  /**
   * Taken from ServerInit; pointer coordinates are clamped to this size.
   */
  int framebufferWidth, framebufferHeight;

  /**
   * Each header read overwrites these fields, so the caller must use them before reading the next
   * rectangle.
   */
  int updateNRects;
  int updateRectX, updateRectY, updateRectW, updateRectH, updateRectEncoding;
  int copyRectSrcX, copyRectSrcY;

  //
  // Constructor. Opens the connection and names the device.
  //

  rfbProto(String h, int p, vncviewer v, String key, int devid) throws IOException {
    sock = new Socket(h, p);
    InputStream in = sock.getInputStream();
    // A null key means plain mode. Only the input is wrapped, so bytes from the server are
    // decrypted and bytes to it go plain.
    byte[] sealKey = SEAL.convertKey(key);
    if (sealKey != null)
      in = new SEALInputStream(in, sealKey);
    is = new DataInputStream(new BufferedInputStream(in, 16384));
    os = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));

    // DEVID goes out as a 4-byte big-endian int before any RFB byte. The flush is needed because
    // os is buffered, and the server waits for it before sending the version.
    os.writeInt(devid);
    os.flush();
  }

  void close() {
    // Cleared before closing so that input handling stops sending at once; closing the socket also
    // makes a read blocked on it fail.
    inNormalProtocol = false;
    try {
      sock.close();
    } catch (IOException e) {}
  }

  //
  // Version and authentication.
  //

  void readVersionMsg() throws IOException {
    byte[] b = new byte[12];
    is.readFully(b);
    String s = new String(b, "ISO-8859-1");

    // The whole string must match, for example "RFB 003.008\n". Any major version of 3 or more is
    // accepted, yet writeVersionMsg always answers 3.3.
    if (!s.matches("RFB \\d{3}\\.\\d{3}\n"))
      throw new IOException("Host is not an RFB server");

    if (Integer.parseInt(s.substring(4, 7)) < 3)
      throw new IOException("RFB server version " + s.substring(4, 11) + " is not supported");
  }

  synchronized void writeVersionMsg() throws IOException {
    os.writeBytes(versionMsg);
    os.flush();
  }

  int readAuthScheme() throws IOException {
    int authScheme = is.readInt();

    // Scheme 1 (no authentication) and any other nonzero value are returned for the caller to
    // handle.
    if (authScheme == 0) {	// Connection failed: the server gives the reason
      byte[] reason = new byte[is.readInt()];
      is.readFully(reason);
      throw new IOException(new String(reason, "ISO-8859-1"));
    }
    return authScheme;
  }

  //
  // Initialisation.
  //

  synchronized void writeClientInit() throws IOException {
    // A nonzero shared flag asks the server to keep other clients connected.
    os.writeByte(1);		// shared
    os.flush();
  }

  void readServerInit() throws IOException {
    framebufferWidth = is.readUnsignedShort();
    framebufferHeight = is.readUnsignedShort();
    // The desktop name is read only so that the stream stays in step.
    byte[] pixelFormat = new byte[16];	// the canvas sets its own
    is.readFully(pixelFormat);
    byte[] desktopName = new byte[is.readInt()];
    is.readFully(desktopName);

    // Set only after the whole ServerInit is consumed, so input events cannot be sent during the
    // handshake.
    inNormalProtocol = true;
  }

  synchronized void writeSetEncodings(int[] encs, int len) throws IOException {
    // Type, one pad byte, a 16-bit count, then each encoding as a signed 32-bit int; the tests
    // expect 2, 0, 0, 3 and then 1, 0, -239 (0xffffff11). Passing len smaller than encs.length
    // sends only a prefix.
    os.writeByte(SetEncodings);
    os.writeByte(0);
    os.writeShort(len);
    for (int i = 0; i < len; i++)
      os.writeInt(encs[i]);
    os.flush();
  }

  // 32-bit true colour: depth 24, little-endian, max 255, shifts 16/8/0.
  synchronized void writeSetPixelFormat() throws IOException {
    os.writeByte(SetPixelFormat);
    os.write(new byte[3]);
    os.writeByte(32);
    os.writeByte(24);
    // The big-endian flag is 0, so each pixel arrives as blue, green, red, unused, the byte order
    // that vncCanvas.pixel decodes.
    os.writeByte(0);
    os.writeByte(1);
    os.writeShort(255);
    os.writeShort(255);
    os.writeShort(255);
    os.writeByte(16);
    os.writeByte(8);
    os.writeByte(0);
    os.write(new byte[3]);
    os.flush();
  }

  //
  // Normal protocol: client messages.
  //

  synchronized void writeFramebufferUpdateRequest(int x, int y, int w, int h,
						  boolean incremental) throws IOException {
    os.writeByte(FramebufferUpdateRequest);
    // 0 asks for the whole area, 1 only for what has changed since the last update.
    os.writeByte(incremental ? 1 : 0);
    os.writeShort(x);
    os.writeShort(y);
    os.writeShort(w);
    os.writeShort(h);
    os.flush();
  }

  synchronized void writePointerEvent(Event evt) throws IOException {
    int mask = 0;
    // Only a press or a drag reports a button, so MOUSE_UP and MOUSE_MOVE send mask 0, which
    // releases every button. RFB bit 1 is left, 2 middle, 4 right.
    if (evt.id == Event.MOUSE_DOWN || evt.id == Event.MOUSE_DRAG) {
      // 1.0 events give the middle button as ALT_MASK and the right one as META_MASK.
      if ((evt.modifiers & Event.ALT_MASK) != 0)
	mask = 2;
      else if ((evt.modifiers & Event.META_MASK) != 0)
	mask = 4;
      else
	mask = 1;
    }
    os.writeByte(PointerEvent);
    os.writeByte(mask);
    // Clamped into the framebuffer: x = 20 on a 16-wide desktop is sent as 15, and a negative x as
    // 0.
    os.writeShort(Math.max(0, Math.min(evt.x, framebufferWidth - 1)));
    os.writeShort(Math.max(0, Math.min(evt.y, framebufferHeight - 1)));
    os.flush();
  }

  //
  // writeKeyEvent() - send a 1.0 key event as X keysyms. The event's modifiers are pressed
  // before the key's press and released after the key's release, so no key stays held.
  //

  synchronized void writeKeyEvent(Event evt) throws IOException {
    int key = evt.key;
    // KEY_ACTION and KEY_ACTION_RELEASE carry non-character keys such as the arrows and the
    // function keys.
    boolean down = (evt.id == Event.KEY_PRESS || evt.id == Event.KEY_ACTION);
    boolean action = (evt.id == Event.KEY_ACTION || evt.id == Event.KEY_ACTION_RELEASE);

    // The rewrite runs before the switch, so a control code below 32 is mapped to its letter
    // first: 3 + 96 = 99 = 'c'.
    if ((evt.modifiers & Event.CTRL_MASK) != 0 && key < 32)
      key += 96;		// Ctrl+C comes as 3 and goes as 'c'

    switch (key) {
    case Event.BACK_SPACE: key = 0xff08; break;
    case Event.TAB:        key = 0xff09; break;
    case Event.ENTER:      key = 0xff0d; break;
    case Event.ESCAPE:     key = 0xff1b; break;
    case Event.DELETE:     key = 0xffff; break;
    case Event.HOME:       key = 0xff50; break;
    case Event.END:        key = 0xff57; break;
    case Event.PGUP:       key = 0xff55; break;
    case Event.PGDN:       key = 0xff56; break;
    case Event.UP:         key = 0xff52; break;
    case Event.DOWN:       key = 0xff54; break;
    case Event.LEFT:       key = 0xff51; break;
    case Event.RIGHT:      key = 0xff53; break;
    case Event.INSERT:     key = 0xff63; break;
    default:
      // F1..F12 are consecutive in Event, so F5 gives 0xffbe + 4 = 0xffc2.
      if (action && key >= Event.F1 && key <= Event.F12)
	key = 0xffbe + key - Event.F1;
      else if (action)
	return;			// no keysym for the other action keys
      else if (key > 0xff)
	key |= 0x01000000;	// Unicode keysym
    }

    if (down) {
      writeModifiers(evt.modifiers);
      writeKey(key, true);
    } else {
      writeKey(key, false);
      writeModifiers(0);
    }
    os.flush();
  }

  // Brings the modifier keys held on the server to the given mask. A release event may come
  // without the modifiers that its press had, so what was pressed is kept in modifiersDown.
  private void writeModifiers(int mask) throws IOException {
    // Presses follow the table order (Shift, Ctrl, Alt, Meta), and releases run in reverse. In
    // Ctrl+C the press brings CTRL_MASK, so 0xffe3 goes down; the release has mask 0, so
    // writeModifiers(0) releases 0xffe3 after 'c'.
    for (int i = 0; i < modifierKeysyms.length; i += 2)
      if ((mask & modifierKeysyms[i]) != 0 && (modifiersDown & modifierKeysyms[i]) == 0)
	writeKey(modifierKeysyms[i + 1], true);
    for (int i = modifierKeysyms.length - 2; i >= 0; i -= 2)
      if ((mask & modifierKeysyms[i]) == 0 && (modifiersDown & modifierKeysyms[i]) != 0)
	writeKey(modifierKeysyms[i + 1], false);
    modifiersDown = mask;
  }

  /**
   * Eight bytes: type, down flag, two pad bytes and the keysym as a 32-bit int. It does not flush,
   * because the callers flush once the whole sequence is written.
   */
  private void writeKey(int keysym, boolean down) throws IOException {
    os.writeByte(KeyEvent);
    os.writeByte(down ? 1 : 0);
    os.writeShort(0);
    os.writeInt(keysym);
  }

  synchronized void writeClientCutText(String text) throws IOException {
    os.writeByte(ClientCutText);
    os.write(new byte[3]);
    // ISO-8859-1 gives one byte per char, so the char count is also the byte count. Characters
    // outside Latin-1 are replaced by '?'.
    os.writeInt(text.length());
    os.write(text.getBytes("ISO-8859-1"));
    os.flush();
  }

  //
  // Normal protocol: server messages.
  //

  int readServerMessageType() throws IOException {
    // Unsigned, 0..255; the caller rejects unknown types.
    return is.readUnsignedByte();
  }

  void readFramebufferUpdate() throws IOException {
    // Only the padding and the rectangle count follow the type byte. The rectangles themselves are
    // read by the caller, updateNRects times.
    is.readByte();		// padding
    updateNRects = is.readUnsignedShort();
  }

  void readFramebufferUpdateRectHdr() throws IOException {
    updateRectX = is.readUnsignedShort();
    updateRectY = is.readUnsignedShort();
    updateRectW = is.readUnsignedShort();
    updateRectH = is.readUnsignedShort();
    // Read as a signed int so that EncodingRichCursor (-239) compares equal.
    updateRectEncoding = is.readInt();
  }

  void readCopyRect() throws IOException {
    copyRectSrcX = is.readUnsignedShort();
    copyRectSrcY = is.readUnsignedShort();
  }

  /**
   * Three pad bytes, a 32-bit length, then the text.
   */
  String readServerCutText() throws IOException {
    byte[] pad = new byte[3];
    is.readFully(pad);
    byte[] text = new byte[is.readInt()];
    is.readFully(text);
    return new String(text, "ISO-8859-1");
  }
}
