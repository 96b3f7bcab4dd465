/*
 * Acts as the AppletStub for the applet it hosts: the constructor fills params before anything can
 * read them, then sizes and shows the window, and only then calls init() and start(). Parameter
 * lookups and the code base are answered here, and handleEvent turns window events into the
 * applet's life-cycle calls.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Insets;
import java.net.URL;
import java.util.Hashtable;

//
// AppletFrame - runs the viewer in a window as a browser would: the applet's parameters come
// as NAME=VALUE arguments, WIDTH and HEIGHT size it, and iconifying, deiconifying and closing
// the window call stop(), start(), and stop() and destroy().
//
//   java -jar vncviewer.jar HOST=localhost PORT=5800 KEY=0 DEVID=1
//

public class AppletFrame extends Frame implements AppletStub {

  Applet applet;
  Hashtable params = new Hashtable();

  AppletFrame(Applet a, String[] args) {
    super("vncviewer");
    for (int i = 0; i < args.length; i++) {
      // eq > 0 skips arguments with no '=' or an empty name. Only the first '=' splits, so KEY=a=b
      // stores "a=b" under KEY, and a repeated name keeps its last value.
      int eq = args[i].indexOf('=');
      if (eq > 0)
	params.put(args[i].substring(0, eq).toUpperCase(), args[i].substring(eq + 1));
    }
    applet = a;
    applet.setStub(this);
    add("Center", applet);

    // addNotify creates the peer so that insets() gives the real border sizes. The frame is grown
    // by those sizes so the applet itself gets WIDTH x HEIGHT; a non-numeric value throws
    // NumberFormatException.
    addNotify();
    Insets in = insets();
    resize(Integer.parseInt(getParameter("WIDTH", "1024")) + in.left + in.right,
	   Integer.parseInt(getParameter("HEIGHT", "768")) + in.top + in.bottom);
    show();

    applet.init();
    applet.start();
  }

  String getParameter(String name, String def) {
    String s = getParameter(name);
    return (s == null) ? def : s;
  }

  public boolean handleEvent(Event evt) {
    switch (evt.id) {
    case Event.WINDOW_ICONIFY:
      applet.stop();
      break;
    case Event.WINDOW_DEICONIFY:
      applet.start();
      break;
    // System.exit ends the process, so this case never reaches super.handleEvent.
    case Event.WINDOW_DESTROY:
      applet.stop();
      applet.destroy();
      dispose();
      System.exit(0);
    }
    return super.handleEvent(evt);
  }

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    // There is no HTML page, so the document base is the code base.
    return getCodeBase();
  }

  // Where the classes were loaded from
  public URL getCodeBase() {
    return AppletFrame.class.getProtectionDomain().getCodeSource().getLocation();
  }

  public String getParameter(String name) {
    // Names are upper-cased both when stored and when looked up, so lookups ignore case.
    return (String) params.get(name.toUpperCase());
  }

  public AppletContext getAppletContext() {
    return null;
  }

  public void appletResize(int width, int height) {
  }

  public static void main(String[] args) {
    new AppletFrame(new vncviewer(), args);
  }
}
