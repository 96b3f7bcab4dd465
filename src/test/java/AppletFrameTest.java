/*
 * Starts full viewers through AppletFrame and checks what their window lifecycle does: missing or
 * invalid parameters leave an error label, and iconifying stops a session that is not deiconified
 * within five seconds. Under a Microsoft java.vendor, a deiconify keeps the running session.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import org.junit.Test;

public class AppletFrameTest {

  @Test
  public void faultyParametersLeaveTheirErrorScreen() throws Exception {
    // The code base is a file: URL, so it gives no host.
    assertEquals("HOST parameter not specified\n", FakeServer.screen("PORT=5800", "KEY=0", "DEVID=1"));
    assertEquals("PORT parameter not specified\n", FakeServer.screen("HOST=127.0.0.1", "KEY=0", "DEVID=1"));
    assertEquals("Invalid KEY parameter\n", FakeServer.screen("HOST=127.0.0.1", "PORT=5800", "KEY=none", "DEVID=1"));
  }

  @Test
  public void iconifyingStopsAndKillsUnlessDeiconifiedWithinFiveSeconds() throws Exception {
    // Both viewers are iconified together; only kept is deiconified, one second in, and both are
    // checked six seconds after iconifying.
    FakeServer kept = FakeServer.connected("0"), killed = FakeServer.connected("0");
    kept.frame.dispatchEvent(new WindowEvent(kept.frame, WindowEvent.WINDOW_ICONIFIED));
    killed.frame.dispatchEvent(new WindowEvent(killed.frame, WindowEvent.WINDOW_ICONIFIED));
    Thread.sleep(1000);
    kept.frame.dispatchEvent(new WindowEvent(kept.frame, WindowEvent.WINDOW_DEICONIFIED));
    Thread.sleep(5000);

    assertTrue(kept.viewer.rfbThread.isAlive());
    assertFalse(kept.viewer.isDisconnected());
    assertNull(killed.viewer.rfbThread);
    assertTrue(killed.viewer.isDisconnected());
    assertEquals(0, killed.viewer.getComponentCount());
    // End of stream on the server side shows that the viewer closed its socket.
    assertEquals(-1, killed.in.read());		// the connection is closed

    // An empty FramebufferUpdate (type, pad, zero rectangles); the answering incremental request
    // proves that the reading loop still runs.
    kept.out.write(new byte[] { 0, 0, 0, 0 });	// the kept viewer goes on
    kept.expectIncrementalRequest();
    kept.close();
    killed.close();
  }

  @Test
  public void onInternetExplorerDeiconifyingKeepsTheRunningSession() throws Exception {
    String vendor = System.getProperty("java.vendor");
    // Set only while the viewer connects, and restored in finally even if connecting fails.
    System.setProperty("java.vendor", "Microsoft");	// as Microsoft's JDK gives it
    FakeServer s;
    try {
      s = FakeServer.connected("0");
    } finally {
      System.setProperty("java.vendor", vendor);
    }
    Thread first = s.viewer.rfbThread;
    s.frame.dispatchEvent(new WindowEvent(s.frame, WindowEvent.WINDOW_ICONIFIED));
    s.frame.dispatchEvent(new WindowEvent(s.frame, WindowEvent.WINDOW_DEICONIFIED));

    // The same thread object shows that no new connection was made.
    assertTrue(s.viewer.rfbThread == first);
    s.out.write(new byte[] { 0, 0, 0, 0 });	// the same connection goes on
    s.expectIncrementalRequest();
    s.close();
  }
}
