/*
 * Drives the viewer through FakeServer to check the handshake, refused or failed connections,
 * reconnection in secure mode, key and cut-text messages, and SEALInputStream and SEAL on their
 * own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import org.junit.Test;

public class rfbProtoTest {

  /**
   * Any KEY other than "0" puts the viewer in secure mode.
   */
  static final String KEY = "67452301efcdab8998badcfe10325476c3d2e1f0";

  @Test
  public void connectsWithDevidFirstThenSendsEncodings() throws Exception {
    FakeServer s = FakeServer.connected("0");
    assertTrue(s.viewer.ctrlAltDelButton.isEnabled());
    assertTrue(s.viewer.vc.getParent() == s.viewer);
    s.close();
  }

  @Test
  public void refusedAuthenticationShowsItsErrorScreen() throws Exception {
    FakeServer s = new FakeServer("0");
    s.accept();
    s.out.writeBytes("RFB 003.003\n");
    // Scheme 2 is VNC authentication, which the viewer shows as not supported.
    s.out.writeInt(2);
    assertEquals("Couldn't connect to server\nReason:\nVNC authentication not supported\n", s.screen());
    s.close();

    s = new FakeServer("0");
    s.accept();
    s.out.writeBytes("RFB 003.003\n");
    s.out.writeInt(0);
    // Scheme 0 is followed by the reason's length and text, which become the shown reason.
    s.out.writeInt(14);
    s.out.writeBytes("Too many tries");
    assertEquals("Couldn't connect to server\nReason:\nToo many tries\n", s.screen());
    s.close();
  }

  @Test
  public void secureModeDecryptsAndReconnectsUntilReset() throws Exception {
    FakeServer s = FakeServer.connected(KEY);
    // After a plain close, the viewer connects again and goes through the handshake anew.
    s.sock.close();
    s.accept();				// a closed connection is opened again
    s.handshake();
    // A linger time of 0 makes close send a reset, and after a reset the viewer stops.
    s.sock.setSoLinger(true, 0);
    s.sock.close();
    assertEquals("Connection to server was closed\n", s.screen());
    s.close();
  }

  @Test
  public void secureReadKeepsTheBytesReadBeforeAnInterruption() throws Exception {
    final byte[] stream = new byte[4096];
    // stream holds what encrypting 4096 zero bytes gives, so XORing it with text yields what a
    // secure server would send.
    new SEAL(SEAL.convertKey(KEY), 4096).encrypt(0, 4096, stream);
    InputStream in = new SEALInputStream(new InputStream() {
	boolean interrupted = false;
	public int read() { return -1; }
	public int read(byte[] b, int off, int len) throws InterruptedIOException {
	  if (interrupted)
	    return -1;			// the server has closed after its last bytes
	  interrupted = true;
	  // Two encrypted bytes are delivered, then the interruption reports bytesTransferred = 2.
	  b[off] = (byte) (stream[0] ^ 'R');
	  b[off + 1] = (byte) (stream[1] ^ 'F');
	  InterruptedIOException e = new InterruptedIOException();
	  e.bytesTransferred = 2;
	  throw e;
	}
      }, SEAL.convertKey(KEY));
    byte[] b = new byte[12];
    // Both bytes must come back decrypted even though the underlying read threw.
    assertEquals(2, in.read(b, 0, 12));
    assertEquals("RF", new String(b, 0, 2, "ISO-8859-1"));
  }

  @Test
  public void plainModeEndsWhenTheServerClosesOrRefuses() throws Exception {
    FakeServer s = FakeServer.connected("0");
    s.sock.close();
    assertEquals("Connection to server was closed\n", s.screen());
    s.close();

    ServerSocket unused = new ServerSocket(0);
    // The port is freed again, so the connection is refused.
    unused.close();				// nothing listens on its port
    assertTrue(FakeServer.screen("HOST=127.0.0.1", "PORT=" + unused.getLocalPort(), "KEY=0", "DEVID=1")
	       .startsWith("Couldn't connect to server\nReason:\nConnection refused"));
  }

  @Test
  public void ctrlAltDelButtonPressesAndReleasesEveryKey() throws Exception {
    FakeServer s = FakeServer.connected("0");
    s.viewer.ctrlAltDelButton.dispatchEvent(new ActionEvent(s.viewer.ctrlAltDelButton,
							    ActionEvent.ACTION_PERFORMED, ""));
    // Ctrl, Alt and Delete go down in that order and come up in reverse.
    s.expectKey(1, 0xffe3);
    s.expectKey(1, 0xffe9);
    s.expectKey(1, 0xffff);
    s.expectKey(0, 0xffff);
    s.expectKey(0, 0xffe9);
    s.expectKey(0, 0xffe3);
    s.close();
  }

  @Test
  public void cutTextIsSentOnlyInTheNormalProtocol() throws Exception {
    FakeServer s = new FakeServer("0");
    s.accept();
    s.greet();
    s.viewer.setCutText("early");
    s.init();
    s.viewer.setCutText("late");
    // The first bytes after the handshake are the "late" message, so "early" never went out.
    s.expect(6, 0, 0, 0, 0, 0, 0, 4, 'l', 'a', 't', 'e');
    s.close();
  }

  @Test
  public void sealKeyStreamMatchesTheTestVector() {
    byte[] buf = new byte[4096];
    // The first two words and the XOR of all 1024 words of the output are compared with fixed
    // values.
    new SEAL(SEAL.convertKey(KEY), 4096).encrypt(0x013577af, 4096, buf);
    ByteBuffer words = ByteBuffer.wrap(buf);
    int xor = 0;
    for (int i = 0; i < 4096; i += 4)
      xor ^= words.getInt(i);
    assertEquals(0x37a00595, words.getInt(0));
    assertEquals(0x9b84c49c, words.getInt(4));
    assertEquals(0x3e0fe99f, xor);
  }
}
