/*
 * Feeds server messages through FakeServer to the connected viewer and checks the canvas: Raw and
 * CopyRect pixels in image, a RichCursor drawn at the pointer until freed, mouse and key events
 * turned into RFB messages, and an unknown message type ending the session.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class vncCanvasTest {

  @Test
  public void rawAndCopyRectLandInTheImage() throws Exception {
    FakeServer s = FakeServer.connected("0");
    // A FramebufferUpdate with two rectangles. The Raw pixels 33 22 11 00 decode to 0x112233, and
    // the CopyRect moves them from 1,1 to 5,4.
    s.out.write(new byte[] { 0, 0, 0, 2,
			     0, 1, 0, 1, 0, 2, 0, 1, 0, 0, 0, 0,	// Raw 2x1 at 1,1
			     0x33, 0x22, 0x11, 0, 0x66, 0x55, 0x44, 0,
			     0, 5, 0, 4, 0, 2, 0, 1, 0, 0, 0, 1,	// CopyRect 2x1 at 5,4
			     0, 1, 0, 1 });				// from 1,1
    // The request comes only after every rectangle is read, so the image is complete when it is
    // checked.
    s.expectIncrementalRequest();

    BufferedImage image = s.viewer.vc.image;
    assertEquals(0x112233, image.getRGB(1, 1) & 0xffffff);
    assertEquals(0x445566, image.getRGB(2, 1) & 0xffffff);
    assertEquals(0x112233, image.getRGB(5, 4) & 0xffffff);
    assertEquals(0x445566, image.getRGB(6, 4) & 0xffffff);
    // A pixel no rectangle touched stays black.
    assertEquals(0, image.getRGB(3, 1) & 0xffffff);
    s.close();
  }

  @Test
  public void richCursorIsDrawnAtThePointerUntilFreed() throws Exception {
    FakeServer s = FakeServer.connected("0");
    // The rectangle's x, y are the hot spot 1,1, and the encoding -239 is RichCursor. Each pixel
    // -1, 0, 0, 0 is pure blue; the mask 0xc0 keeps both pixels of row 0, and 0x80 keeps only the
    // first pixel of row 1.
    s.out.write(new byte[] { 0, 0, 0, 1,
			     0, 1, 0, 1, 0, 2, 0, 2, -1, -1, -1, 0x11,	// 2x2, hot spot 1,1
			     -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0,
			     (byte) 0xc0, (byte) 0x80 });		// mask
    s.expectIncrementalRequest();
    vncCanvas vc = s.viewer.vc;
    // With the pointer at 5,5 and the hot spot at 1,1, the cursor is drawn from 4,4.
    vc.dispatchEvent(new MouseEvent(vc, MouseEvent.MOUSE_MOVED, 0, 0, 5, 5, 0, false));
    s.expect(5, 0, 0, 5, 0, 5);

    BufferedImage shown = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
    vc.paint(shown.getGraphics());
    assertEquals(0x0000ff, shown.getRGB(4, 4) & 0xffffff);
    assertEquals(0x0000ff, shown.getRGB(5, 4) & 0xffffff);
    assertEquals(0x0000ff, shown.getRGB(4, 5) & 0xffffff);
    assertEquals(0, shown.getRGB(5, 5) & 0xffffff);		// masked out

    vc.softCursorFree();
    vc.paint(shown.getGraphics());
    assertEquals(0, shown.getRGB(4, 4) & 0xffffff);
    s.close();
  }

  @Test
  public void mouseAndKeysGoToTheServer() throws Exception {
    FakeServer s = FakeServer.connected("0");
    vncCanvas vc = s.viewer.vc;
    int middle = InputEvent.BUTTON2_MASK;
    // The middle button arrives as ALT_MASK, which is sent as RFB mask 2.
    vc.dispatchEvent(new MouseEvent(vc, MouseEvent.MOUSE_PRESSED, 0, middle, 3, 4, 1, false, 2));
    vc.dispatchEvent(new MouseEvent(vc, MouseEvent.MOUSE_DRAGGED, 0, middle, 20, 4, 1, false, 2));
    vc.dispatchEvent(new MouseEvent(vc, MouseEvent.MOUSE_RELEASED, 0, middle, 20, 4, 1, false, 2));
    s.expect(5, 2, 0, 3, 0, 4);
    // x = 20 is clamped to 15 on the 16-wide desktop.
    s.expect(5, 2, 0, 15, 0, 4);		// kept inside the framebuffer
    // The release sends mask 0.
    s.expect(5, 0, 0, 15, 0, 4);

    vc.dispatchEvent(new KeyEvent(vc, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
    vc.dispatchEvent(new KeyEvent(vc, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
    s.expectKey(1, 'a');
    s.expectKey(0, 'a');

    // Ctrl+C comes as 3; its release may come after Ctrl's, without CTRL_MASK.
    vc.dispatchEvent(new KeyEvent(vc, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, (char) 3));
    vc.dispatchEvent(new KeyEvent(vc, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_C, 'c'));
    s.expectKey(1, 0xffe3);
    s.expectKey(1, 'c');
    s.expectKey(0, 'c');
    s.expectKey(0, 0xffe3);

    // F5 is an action key and goes out as 0xffbe + 4 = 0xffc2.
    vc.dispatchEvent(new KeyEvent(vc, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
    s.expectKey(1, 0xffc2);
    s.close();
  }

  @Test
  public void unknownMessageTypeEndsTheSession() throws Exception {
    FakeServer s = FakeServer.connected("0");
    // Type 99 is not a known server message.
    s.out.write(99);
    assertEquals("Lost connection to server\nReason:\nUnknown RFB message type 99\n", s.screen());
    s.close();
  }
}
