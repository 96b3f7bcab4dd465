import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;

public class vncviewer extends Applet implements Runnable {
    
  boolean isNS = false;         // Are we using the Netscape browser?
  boolean isIE = false;         // Are we using Internet Explorer?

  Thread rfbThread = null;
  Thread killThread = null;
    
  ImageCanvas accessGif = null;          // ImageCanvas to hold image  
  private static final String POWERED_BY_GIF = "poweredby.gif";
  private static final String ACCESS_SECURE_GIF = "OpForceAccessSecure.gif";
  private static final String ACCESS_GIF = "OpForceAccess.gif";
  private static final String connectReset = "Connection reset";  // Message prefix of a socket reset by the server.
      
  ImageCanvas poweredbyGif = null;       // ImageCanvas to hold image 
  Button ctrlAltDelButton = null;

  optionsFrame options = null;
    
  String host;
  int port;
  String secretKey;  
  boolean secureMode;
  int devid;



  


  //  Read the parameters and try to detect Netscape or IE. The thread
  //  handling in start(), stop() and destroy() depends on the browser.
  public void init() {

    super.init();

    System.out.println("Initializing applet");

    try {
      readParameters();		// Read the applet parameters
    } catch (IOException e) {
      System.out.println("Initialize applet failed: readParameters: "+e.toString());
      return;
    }

    String jvendor = System.getProperty("java.vendor");
    // When neither vendor matches, isIE stays false, so start() and stop() use the Netscape thread
    // handling.
    if (jvendor.indexOf("Microsoft") > -1) {
      isIE = true;
    } else if (jvendor.indexOf("Netscape") > -1) {
      isNS = true;
    } else {
      System.out.println("KillThread: cannot detect browser type");
    }

    System.out.println("Initialized applet");
  }

  //  Run the applet as an independent thread. I.e. repeatedly read incoming 
  //  messages from the RFB server and process them.
  public void run() {

    System.out.println("Viewer thread started");

    try
      {
	// Releases anything a previous viewer thread left behind, since on Internet Explorer start()
	// creates a new thread once the last one has ended.
	cleanup();
		
	// Each pass builds the layout and opens a fresh connection. In secure mode an EOF or I/O error
	// does not break out, so the loop reconnects. Only disconnect() ends it, and nothing shown
	// clears the flag again.
	while (!isDisconnected())
	  {
	    removeAll();
	    setBackground(new Color(187, 187, 187));
 
	    // Set a layout manager 
	    GridBagLayout gridbag = new GridBagLayout();
	    setLayout(gridbag);
		
	    //  Constraints for our image
	    GridBagConstraints gbcpic = new GridBagConstraints();
		
	    // Image: load it only if it is not loaded yet
		
	    try {
	      // Images survive reconnects; only cleanup() nulls them and forces a reload.
	      if (accessGif == null) {
		if (secureMode)
		  accessGif = new ImageCanvas(ACCESS_SECURE_GIF);
		else 
		  accessGif = new ImageCanvas(ACCESS_GIF);
	      }
	      gbcpic.anchor = GridBagConstraints.WEST;
	      gbcpic.fill = GridBagConstraints.NONE;
	      gridbag.setConstraints(accessGif, gbcpic);
				
				
	      add(accessGif);
	    } catch (IOException e) {
	      fatalError("Couldn't load image " + (secureMode ? ACCESS_SECURE_GIF : ACCESS_GIF), e);
	      return;
	    }
				
	    // Add the Ctrl-Alt-Del button
	    Panel buttons = new Panel();
	    buttons.setLayout(new FlowLayout(FlowLayout.LEFT,3,3));
	    ctrlAltDelButton = new Button("Send Ctrl-Alt-Del");
	    ctrlAltDelButton.disable();	// Initially disabled - enabled when we connect
	    buttons.add(ctrlAltDelButton);
	    GridBagConstraints gbcrb = new GridBagConstraints();
	    gbcrb.gridwidth = GridBagConstraints.RELATIVE;
	    gbcrb.anchor = GridBagConstraints.WEST;
	    gbcrb.fill = GridBagConstraints.NONE;
	    gridbag.setConstraints(buttons, gbcrb);
		
	    add(buttons);
				
	    // Image: load it only if it is not loaded yet
	    try {
	      if (poweredbyGif == null)
		poweredbyGif = new ImageCanvas(POWERED_BY_GIF);
		    
	      // gbcpic is reused, so REMAINDER also applies to the canvas added below.
	      gbcpic.gridwidth = GridBagConstraints.REMAINDER;
	      gbcpic.anchor = GridBagConstraints.EAST;
	      gbcpic.fill = GridBagConstraints.NONE;
	      gridbag.setConstraints(poweredbyGif, gbcpic);

	      add(poweredbyGif);
		    
	    } catch (IOException e) {
	      // A failure caused by an ongoing disconnect ends the loop without an error screen.
	      if (isDisconnected()) {
		break;
	      }
	      fatalError("Couldn't load image", e);
	      return;
	    }
				
				
	    // Create the defaults here

	    if (options == null) {
	      options = new optionsFrame(this);
	    }

	    // Close the previous session before reconnecting. Close errors are ignored so they cannot
	    // stop the new connection.
	    try {
	      // If already connected, close the connection
	      if (rfb != null) {
		rfb.close();
		rfb = null;
	      }
			
	      if (vc != null) {
		vc.cleanup();
		vc = null;
	      }	
	    } catch (Exception e) {}					

	    try {
	      rfb = connectAndAuthenticate();
			
	      doProtocolInitialisation();
	      vc = new vncCanvas(this);
	    } catch (IOException e) {
	      // No error screen when the failure comes from our own disconnect, e.g. destroy() closing
	      // the socket.
	      if (!isDisconnected())
		fatalError("Couldn't connect to server", e);
	      break;
	    }
				
	    gbcpic.gridwidth = GridBagConstraints.REMAINDER;
	    gbcpic.anchor = GridBagConstraints.NORTHWEST;

	    gridbag.setConstraints(vc, gbcpic);

	    add(vc);
				
	    validate();
	    accessGif.paintImage();
	    poweredbyGif.paintImage();
				
	    // Enable the Ctrl-Alt-Del button.
	    ctrlAltDelButton.enable();
				
	    try
	      {
		vc.processNormalProtocol();
	      } catch (EOFException e)	{
		// In secure mode, fall through so the loop reconnects.
		if (!secureMode)
		  {
		    fatalError("Connection to server was closed", null);
		    break;
		  }
	      } catch (SocketException e) {
		// A reset by the server ends the session even in secure mode, unlike other socket errors.
		if (e.getMessage().startsWith(connectReset)) {
		  fatalError("Connection to server was closed", null);
		  break;
		}
	    
		if (!secureMode) {
		  fatalError("Lost connection to server", e);
		  break;
		}
	      } catch (IOException e) {
		if (!secureMode) {
		  fatalError("Lost connection to server", e);
		  break;
		}

	      }
	  }
      } catch (Exception e) {
      e.printStackTrace();
      disconnect();
      removeAll();
    } finally {
      System.out.println("Viewer thread stopped");
    }
    
  }
  

    
  //  destroy() - called by browser before it destroys the applet.
  public void destroy() {
    System.out.println("Destroying applet");

    if (rfbThread != null) {
      disconnect();
      rfbThread.stop();
      rfbThread = null;
      removeAll();
    }

    // The kill thread exists only on the non-IE path of stop().
    if (isNS || !isIE) {
      if (killThread != null) {
	killThread.stop();
	killThread = null;
      }
    }

    System.out.println("Destroyed applet");
  }
    
  //  Override update() so that it does nothing.
  public void update(Graphics g) {
  }
  

    
  //  readParameter() - read a parameter from the html source.
  public String readParameter(String name, boolean required) throws IOException {
    String s = getParameter(name);

    if ((s == null) && required) {
      // The error is shown and the viewer disconnected before the exception is thrown.
      fatalError(name + " parameter not specified");
      throw new IOException(name + " parameter not specified");
    }

    return s;
  }

  public void readParameters() throws IOException {
    host = readParameter("HOST", false);
    // Without HOST, the codebase host is used. It is empty when the applet is not loaded from a
    // server.
    if (host == null) {
      host = getCodeBase().getHost();
      if (host.equals("")) {
	fatalError("HOST parameter not specified");
	throw new IOException("HOST parameter not specified");
      }
    }
    port = Integer.parseInt(readParameter("PORT", true));
    secretKey = readParameter("KEY", true);
    if (secretKey == null || secretKey.length() == 0|| secretKey.equals("none")) {
      fatalError("Invalid KEY parameter");
      throw new IOException("Invalid KEY parameter");
    }
    // A KEY of "0" selects plain mode. Any other accepted value selects secure mode.
    if (secretKey.equals("0"))
      secureMode = false;
    else
      secureMode = true;
    devid = Integer.parseInt(readParameter("DEVID", true));

  }

  //
  // Connection and canvas.
  //

  rfbProto rfb = null;
  vncCanvas vc = null;

  //
  // State variables.
  //

  boolean disconnected = false;
  boolean cleaning = false;

  //
  // disconnect() - close connection to server.
  //

  public void disconnect() {
    // The flag is set before cleanup() so the viewer loop sees it and exits. Repeated calls do
    // nothing.
    if (!isDisconnected()) {
      disconnected = true;
      cleanup();
    }
  }

  //
  // isDisconnected() - returns whether we have been disconnected.
  //

  public boolean isDisconnected() {
    return disconnected;
  }

  //
  // cleanup() - release the canvas, connection, options and images.
  //

  public void cleanup() {
    // Guards against re-entry when a release step leads back into cleanup().
    if (!cleaning) {
      cleaning = true;

      if (vc != null) {
	vc.cleanup();
	vc = null;
      }

      if (rfb != null) {
	rfb.close();
	rfb = null;
      }

      if (options != null) {
	options.dispose();
	options = null;
      }

      if (accessGif != null) {
	accessGif.cleanup();
	accessGif = null;
      }
      if (poweredbyGif != null) {
	poweredbyGif.cleanup();
	poweredbyGif = null;
      }
      
      // applet panel
      ctrlAltDelButton = null;
	
      cleaning = false;

      Runtime.getRuntime().gc();
    }
  }

  // 
  // fatalError() - print out a fatal error message.
  //

  public void fatalError(String str) {
    System.out.println(str);
    removeAll();
    Label errLabel = new Label(str);
    setLayout(new FlowLayout(FlowLayout.LEFT, 30, 30));
    add(errLabel);
    validate();
    disconnect();
  }

  public void fatalError(String str, IOException e) {
    // As in the connect phase, our own disconnect (destroy() closing the socket) shows no error.
    if (isDisconnected())
      return;
    System.out.println(str);
    try {
      removeAll();

      Panel p = new Panel();
      p.setLayout(new GridLayout(0, 1));
      Label l1 = new Label(str);
      l1.setFont(new Font("Helvetica", Font.BOLD, 18));
      p.add(l1);
      if (e != null) {
	System.out.println(e.toString());
	Label l2 = new Label("Reason:");
	l2.setFont(new Font("Helvetica", Font.BOLD, 14));
	p.add(l2);
	// Prefer the message; fall back to toString() when the message is null or blank.
	if (e.getMessage() != null && !e.getMessage().trim().equals(""))
	  l2 = new Label(e.getMessage());
	else  
	  l2 = new Label( e.toString());
	p.add(l2);
      }
      setLayout(new BorderLayout());
      add(p, BorderLayout.NORTH);
      validate();
    } catch (Exception e1) {
      e1.printStackTrace();
    } finally {
      // Disconnect even if building the error display fails.
      disconnect();
    }
  }


  /**
   * ClientInit must go before reading ServerInit. Encodings are sent only once the framebuffer
   * size is known.
   */
  void doProtocolInitialisation() throws IOException {

    System.out.println("Sending client init");
    rfb.writeClientInit();
    rfb.readServerInit();
	
    System.out.println("Desktop size is " + rfb.framebufferWidth +
		      " x " + rfb.framebufferHeight);

    setEncodings();

  }

  /**
   * The local rfb shadows the field; the caller stores it. Only scheme 1 (no authentication)
   * yields a connection.
   */
  private rfbProto connectAndAuthenticate() throws IOException {
	
    // Create a new connection to the server
    rfbProto rfb = new rfbProto(host, port, this, secretKey, devid);

    try {
      // Read the protocol version message
      rfb.readVersionMsg();

      // Give the protocol version back to the server
      rfb.writeVersionMsg();

      // Read the authentication scheme from the server
      switch (rfb.readAuthScheme()) {
      case 1:	// No authentication
	return rfb;
      case 2:	// VNC authentication
	throw new IOException("VNC authentication not supported");
      default:
	throw new IOException("Unknown VNC authentication type");
      }
    } catch (IOException e) {
      rfb.close();	// a failed connection is closed here, as the caller never gets it
      throw e;
    }
  }


  //
  // action() - send Ctrl-Alt-Del when its button is pressed.
  //

 
  public synchronized boolean action(Event evt, Object obj) {
    if (evt.target == ctrlAltDelButton) {
      try {
	// Sends Delete with Ctrl and Alt held, as a press followed by a release.
	Event fakeEvent = new Event(null, 0, null);
	fakeEvent.key = Event.DELETE;
	fakeEvent.modifiers = Event.CTRL_MASK |
	  Event.ALT_MASK;
	fakeEvent.id = Event.KEY_PRESS;
	rfb.writeKeyEvent(fakeEvent);
	fakeEvent.id = Event.KEY_RELEASE;
	rfb.writeKeyEvent(fakeEvent);
      } catch (Exception e) {
	e.printStackTrace();
      }
    } 
    // false lets the event continue to other handlers.
    return false;
  }

  //
  // setCutText() - send the given cut text to the server.
  //
    
  void setCutText(String text) throws IOException {
    // Nothing is sent before the normal protocol phase.
    if (rfb != null && rfb.inNormalProtocol) {
      rfb.writeClientCutText(text);
    }
  }

  //
  // setEncodings() - tell the RFB server which encoding types we accept.
  //

  void setEncodings() throws IOException {
    if (rfb != null && rfb.inNormalProtocol) {
      rfb.writeSetEncodings(options.encodings, options.nEncodings);
      if (vc != null) {
	vc.softCursorFree();
      }
    }
  }



  //
  // start() - start or resume the viewer thread.
  //

  public void start() {
    // Netscape and unknown browsers suspend the thread on stop() and resume it here, cancelling
    // the pending kill thread. Internet Explorer gets a new thread once the last one has ended.
    if (isNS || !isIE) {
      if (killThread != null) {
	killThread.stop();
	killThread = null;
      }
      if (rfbThread == null) {
	rfbThread = new Thread(this);
	rfbThread.start();
      } else {
	rfbThread.resume();
      }
    } else if (rfbThread == null || !rfbThread.isAlive()) {
      rfbThread = new Thread(this);
      rfbThread.start();
    }
  }

  //
  // stop() - suspend the viewer thread and start the kill thread.
  //

  public void stop() {
    System.out.println("Stopping applet");
    // Internet Explorer falls through and leaves the viewer thread running.
    if (isNS || !isIE) {
      if (rfbThread != null) {
	if (rfbThread.isAlive())
	  rfbThread.suspend();
      }
      // At most one kill thread may exist; start() or destroy() clears it.
      if (killThread != null) {
	System.out.println("ERROR - killThread shouldn't exist");
      } else {
	killThread = new KillThread(this);
	killThread.start();
      }
    }
    System.out.println("Stopped applet");
  }


  boolean gotFocus = false; 
  public boolean lostFocus(Event evt, Object what) {
    gotFocus = false;
    return true;
  }

  public boolean gotFocus(Event evt, Object what) {
    gotFocus = true;
    return true;
  }


}
