/*
 * The encodings offered to the server, most preferred first, with their count; the tests expect
 * CopyRect, Raw, RichCursor.
 */
import java.awt.Frame;

//
// optionsFrame - holds the viewer's options. Nothing shows it, so it has no controls:
// it keeps the default encodings.
//

class optionsFrame extends Frame {

  int[] encodings = { rfbProto.EncodingCopyRect, rfbProto.EncodingRaw,
		      rfbProto.EncodingRichCursor };
  int nEncodings = encodings.length;

  optionsFrame(vncviewer v) {
    super("VNC Viewer Options");
  }
}
