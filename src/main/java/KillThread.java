/*
 * Destroys the given applet five seconds after the thread starts, unless the java.vendor property
 * contains the first vendor text tested in the constructor. For that vendor no parent is kept and
 * run does nothing.
 */
import java.applet.Applet;

class KillThread extends Thread
{
  static final int KILLTHREADINTERVAL = 5000;
  
  Applet parent;
  boolean isIE = false;
  boolean isNS = false;

  public KillThread(Applet parent)
  {
    super("killThread");
    String vendor = System.getProperty("java.vendor");
    if (vendor.indexOf("Microsoft") > -1)
      isIE = true;
    else if (vendor.indexOf("Netscape") > -1)
      isNS = true;
    else 
      System.out.println("KillThread: cannot detect browser type");
    if (isNS || !isIE)
      this.parent = parent;
  }

  public void run()
  {
    if (isNS || !isIE)
    {
      try
      {
	Thread.sleep(KILLTHREADINTERVAL);
      }
      catch (InterruptedException e)
      {
	// do nothing
      }
      
      parent.destroy();	
    }
  }
}
