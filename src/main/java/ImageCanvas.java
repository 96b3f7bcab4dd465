/*
 * Loads an image from a classpath resource into memory, decodes it with the AWT toolkit and draws
 * it at its natural size on a lightweight component. The constructor blocks, polling until width
 * and height are known, so the size and paint methods can rely on them. The first call to
 * paintImage goes through update, which fills the background grey before drawing. Later calls
 * paint only the image over it.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

  //
  // Image Canvas class 
  // This class is used to paint Java animated images
  // and still images.
  //
  public class ImageCanvas extends Component {
    
    // instance variables
    private Image image = null;   // main image
    /**
     * False until paintImage has gone through update once. From then on paintImage calls paint
     * directly, and the grey background is not redrawn.
     */
    private boolean paintUpdated = false;  // flag for painting/updating
    
    
    //
    // Constructor
    // Loads the image from the named resource and waits until
    // its width and height are known, or the image fails to decode.
    //
    public ImageCanvas(String resourceName) throws IOException
    {
	super();

	// Copy the image/gif file
	// into a byte array & bytearrayoutput stream
	BufferedInputStream bis = 
	    new BufferedInputStream(
                           getClass().getResourceAsStream(resourceName));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
	// Copies the resource one byte at a time until read returns -1 at its end. The buffered
	// wrapper keeps each single-byte read from reaching the underlying stream.
	int one = bis.read();
	while(one!=-1) {
	    baos.write(one);
	    one = bis.read();
	}
	bis.close();

	byte[] imageData = baos.toByteArray(); // get the byte array containing
	                                       // the image  

	// Create the Image object from the data
	Toolkit toolkit = Toolkit.getDefaultToolkit();
	// The toolkit decodes asynchronously, so width and height may still be -1 right after this
	// call. That is why the loop below polls for them.
	image = toolkit.createImage(imageData);

	// Prepare the image's height/width determination
	prepareImage(image, this);

	// wait until the image dimensions are available
	while ((image.getHeight(this)==-1) || (image.getWidth(this)==-1)) {
	    // data that isn't an image never gets its dimensions
	    if ((checkImage(image, this) & (ERROR | ABORT)) != 0)
		throw new IOException("Couldn't decode image " + resourceName);
	    // Polls every half second. An interrupt only ends the current sleep early, and the loop
	    // then checks again.
	    try {
		Thread.sleep(500);
	    }
	    catch (InterruptedException ie) {
		// do nothing
	    }
	}

	// Placeholder size until a layout sets the bounds. The preferred and minimum sizes reported
	// below are the image's own width and height.
	setSize(100,100);	// start at a basic size
    }
    
    // cleanup method to release the image resources
    public void cleanup()
    {
      if (image != null)
      {
        // flush releases the decoded pixel data. Setting the field to null makes a second cleanup
        // call do nothing.
        image.flush();
        image=null;
      }
    }

    //
    // getMinimumSize override
    //
    public Dimension getMinimumSize()
    {
	// Both dimensions are known once the constructor returns, so a 120x80 image reports 120x80
	// here.
	return new Dimension(image.getWidth(this), image.getHeight(this));
    }
    
    //
    // getPreferredSize override
    //
    public Dimension getPreferredSize()
    {
	// Preferred and minimum size are the same natural image size.
	return getMinimumSize();
    }

    //
    // paint override
    //
    public void paint(Graphics g)
    {
	// draw nothing until the image dimensions are known
	    if ((image.getHeight(this)==-1) 
		|| (image.getWidth(this)==-1)) {
		return;
	    } 

	// Draws at the top left corner at the image's own size. On a component larger than the image,
	// the remaining area keeps whatever update filled it with.
	g.drawImage(image, 0, 0, image.getWidth(this), image.getHeight(this),
		    this);
    }

    //
    // Utility method for paint/update procedure
    //
    public void paintImage()
    {
	if (image.getHeight(this)==-1) {
	    return;
	} 

	if (image.getWidth(this)==-1) {
	    return;
	}

	// obtain graphics for manual painting/updating
        Graphics g = getGraphics();
	// The first manual paint goes through update, so the whole component is filled grey once.
	// Later ones redraw only the image over that background.
	if (paintUpdated) {
	    paint(g);
	}
	else {
	    update(g);
	    paintUpdated = true;
	}
	// clean up graphics
	g.dispose();
    }

	//
	// update override: clears the background, then paints the image
	//
	public void update(Graphics g)
	{
	    if ((image.getHeight(this)==-1) 
		|| (image.getWidth(this)==-1)) {
		return;
	    } 

	    // Fills the whole component, not just the image area, so any space beyond the image shows
	    // this grey.
	    g.setColor(new Color(187, 187, 187));  // light grey out of image
	    g.fillRect(0, 0, getSize().width, getSize().height);
 	    paint(g);  // paint (immediate redraw) method handles image drawing
	}  
  }
