import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Utils {

    public static Random random = new Random();

   /**
   * Reads lines of textual file from the jar.
   * Every second control character (e.g. the pair CR LF) ends a line.

   * @param resName    resource name (without the leading "/")
   *
   * @return array of Strings (one string for each line), or null on error
   */
   public static final String[] readLines(String resName) {
       final int MAX_LINES = 256;
       String[] lns = new String[MAX_LINES];
       final int BUFFER_SIZE = 4096;
       int lnCount = 0;        // count of read strings from file

       try {
           // read the resource
           byte[] data = new byte[BUFFER_SIZE];
           // A missing resource gives a null stream; the resulting exception makes the method
           // return null.
           InputStream is = Runtime.getRuntime().getClass().getResourceAsStream("/" + resName);

           // Reads in chunks of at most 4096 bytes until the end of the resource.
           ByteArrayOutputStream bos = new ByteArrayOutputStream();
           int size;
           while ((size = is.read(data, 0, BUFFER_SIZE)) > 0) {
               bos.write(data, 0, size);
           }
           is.close();
           data = bos.toByteArray();
           size = data.length;

           // process the file
           int lastNewLInes = 0;         // counts eol
           lns[lnCount] = "";            // first line starts empty
           for (int i = 0; i != size; i++) {
               int ch = data[i] & 255;
               if (ch < 32) {
                   lastNewLInes++;
                   if (lastNewLInes == 2) {
                       lastNewLInes = 0;

                       // writes next line
                       lnCount++;
                       // A 257th line overruns the array and the method returns null. Text ending
                       // in a control pair leaves a trailing empty line.
                       lns[lnCount] = "";
                   }
               } else {
                   lns[lnCount] += (char)ch;       // include the character to actual line
               }
           }

           // finish reading - transfer data to the final array
           String[] ks = new String[lnCount + 1];
           int i = ks.length;
           while (i != 0) {
               --i;
               ks[i] = lns[i];
           }
           return ks;
       } catch (Exception e) {
           return null;
       }
   }

   /**
    * This method draws image segment of the specidied image into graphics,
    * where graphics clipping is definert by speficied rectangle.
    * The drawn segment is intersected with the speficied clipping rectangle.
    *
    * It is useful to draw images bigger then target draw target.
    *
    * @param g graphics
    * @param img image
    * @param imgX X position in the image which will be drawn at left top corner
    * @param imgY Y position in the image which will be drawn at left top corner
    * @param imgWidth width of image segment to be drawn
    * @param imgHeight height of image segment to be drawn
    * @param x X position of left top corner for drawing
    * @param y Y position of left top corner for drawing
    * @param clipX X position of left top corner for graphics clip
    * @param clipY Y position of left top corner for graphics clip
    * @param clipW width of graphics clip
    * @param clipH height of graphics clip
    */
    public static final void drawClipped(Graphics g, Image img, int imgX,
            int imgY, int imgWidth, int imgHeight, int x, int y, int clipX,
            int clipY, int clipW, int clipH) {

        int clipXTemp=0, clipYTemp=0;
        final int xOriginal = x;
        final int yOriginal = y;

        // intersect with the specified clipping rectangle
        if (x < clipX) {
           imgWidth -= clipX - x;
           x = clipX;
        }
        if (x + imgWidth > clipX + clipW) {
           imgWidth -= x + imgWidth - clipX - clipW;
        }
        if (y < clipY) {
           imgHeight -= clipY - y;
           y = clipY;
        }
        if (y + imgHeight > clipY + clipH) {
           imgHeight -= y + imgHeight - clipY - clipH;
        }

        // draw clipped image
        if (imgWidth > 0 && imgHeight > 0) {
           g.setClip(x, y, imgWidth, imgHeight);
           // The image is offset so that (imgX, imgY) lands at (x, y). The clip set above limits
           // what is drawn and is not restored afterwards.
           g.drawImage(img, xOriginal - imgX, yOriginal - imgY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Tiles the specified image into the clipping rectangle.
     */
    public static final void tileImage(Graphics g, Image img, int x, int y,
            int w, int h) {
        // Edge tiles overhang the area and are cut by this clip, which stays set after the call.
        g.setClip(x, y, w, h);
        int ix, iy;
        int wi = img.getWidth(), hi = img.getHeight();
        for (ix = x; ix < x + w; ix += wi) {
            for (iy = y; iy < y + h; iy += hi) {
                g.drawImage(img, ix, iy, 0);
            }
        }
    }

    /**
     * Generates random integer in given range (including bounds mentioned).
     */
    public static final int randomInRange(int a, int b) {
        // When a >= b, a is returned unchanged.
        if (a < b)
            return Math.abs(random.nextInt()) % (b - a + 1) + a;
        else
            return a;
    }
}
