/*
 * Plays the access server for one viewer over a loopback socket. The constructor opens the
 * listener before AppletFrame starts the viewer, which connects at once; accept, greet and init
 * must then follow in that order, matching each step of the viewer's handshake byte for byte.
 * After that, tests write server messages to out and check the viewer's replies with the expect
 * methods.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

//
// The access server's side of the wire, played byte by byte on 127.0.0.1, with a viewer started
// as the program starts it (HOST, PORT, KEY and DEVID=7 given to AppletFrame).
//

class FakeServer {

  ServerSocket listener;
  Socket sock;
  DataInputStream in;
  DataOutputStream out;
  vncviewer viewer;
  AppletFrame frame;
  String key;

  FakeServer(String key) throws IOException {
    this.key = key;
    // Port 0 picks a free port. The 10 s timeout makes accept fail rather than hang if the viewer
    // never connects.
    listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    listener.setSoTimeout(10000);
    viewer = new vncviewer();
    frame = new AppletFrame(viewer, new String[] { "HOST=127.0.0.1", "PORT=" + listener.getLocalPort(),
						   "KEY=" + key, "DEVID=7" });
  }

  // Takes the viewer's connection and its DEVID. With a key, what the server sends is XORed
  // with SEAL's key stream, as SEALInputStream reads it.
  void accept() throws IOException {
    sock = listener.accept();
    // The same limit on reads, so an expect that never gets its bytes fails the test.
    sock.setSoTimeout(10000);
    in = new DataInputStream(sock.getInputStream());
    OutputStream raw = sock.getOutputStream();
    if (!key.equals("0")) {
      // Each written byte is placed in next[0] and replaced by what cipher.read() returns for it,
      // so the bytes pass through a SEALInputStream one at a time and in order, as they do on the
      // viewer's side. FilterOutputStream sends array writes through write(int) byte by byte, so
      // every byte takes this path.
      final int[] next = new int[1];
      final InputStream cipher = new SEALInputStream(new InputStream() {
	  public int read() { return next[0]; }
	}, SEAL.convertKey(key));
      raw = new FilterOutputStream(raw) {
	  public void write(int b) throws IOException {
	    next[0] = b & 0xff;
	    super.write(cipher.read());
	  }
	};
    }
    out = new DataOutputStream(raw);
    assertEquals(7, in.readInt());
  }

  // Version and no authentication, up to the viewer's ClientInit.
  void greet() throws IOException {
    out.writeBytes("RFB 003.003\n");
    expect("RFB 003.003\n".getBytes());
    // Auth scheme 1 asks for no authentication; the 1 that comes back is the viewer's shared flag.
    out.writeInt(1);
    expect(1);
  }

  // ServerInit of a 16x8 desktop; the viewer answers with its encodings, its pixel format and a
  // request for the whole desktop.
  void init() throws IOException {
    out.writeShort(16);
    out.writeShort(8);
    out.write(new byte[16]);
    out.writeInt(4);
    out.writeBytes("test");
    // SetEncodings with three encodings: CopyRect 1, Raw 0, and RichCursor -239, which is
    // 0xffffff11.
    expect(2, 0, 0, 3, 0, 0, 0, 1, 0, 0, 0, 0, 0xff, 0xff, 0xff, 0x11);
    expect(0, 0, 0, 0, 32, 24, 0, 1, 0, 255, 0, 255, 0, 255, 16, 8, 0, 0, 0, 0);
    // The first, non-incremental request, for the whole 16x8 desktop.
    expect(3, 0, 0, 0, 0, 0, 0, 16, 0, 8);
  }

  void handshake() throws IOException {
    greet();
    init();
  }

  // A viewer connected and in the normal protocol.
  static FakeServer connected(String key) throws IOException {
    FakeServer s = new FakeServer(key);
    s.accept();
    s.handshake();
    return s;
  }

  void expect(int... bytes) throws IOException {
    byte[] b = new byte[bytes.length];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) bytes[i];
    expect(b);
  }

  void expect(byte[] b) throws IOException {
    byte[] got = new byte[b.length];
    // readFully waits for every byte or the read timeout.
    in.readFully(got);
    assertArrayEquals(b, got);
  }

  // The request for changes that the viewer sends after each update.
  void expectIncrementalRequest() throws IOException {
    expect(3, 1, 0, 0, 0, 0, 0, 16, 0, 8);
  }

  void expectKey(int down, int keysym) throws IOException {
    // The keysym is split into four big-endian bytes after type 4, the down flag and two pad
    // bytes.
    expect(4, down, 0, 0, keysym >>> 24, keysym >>> 16 & 0xff, keysym >>> 8 & 0xff, keysym & 0xff);
  }

  // The texts of the applet's labels once the viewer thread has ended.
  String screen() throws InterruptedException {
    // Waits at most 10 s for the viewer thread to end, then reads the labels it left.
    viewer.rfbThread.join(10000);
    return labels(viewer);
  }

  // The same for a viewer started with these arguments alone.
  static String screen(String... args) throws InterruptedException {
    vncviewer v = new vncviewer();
    AppletFrame f = new AppletFrame(v, args);
    v.rfbThread.join(10000);
    f.dispose();
    return labels(v);
  }

  /**
   * Collects the label texts depth-first, one line per label.
   */
  static String labels(Container c) {
    String s = "";
    for (Component k : c.getComponents())
      if (k instanceof Label)
	s += ((Label) k).getText() + "\n";
      else if (k instanceof Container)
	s += labels((Container) k);
    return s;
  }

  // As the window's close does.
  void close() throws IOException {
    // The same steps as closing the window, without System.exit, which would end the test run.
    viewer.stop();
    viewer.destroy();
    frame.dispose();
    listener.close();
  }
}
