/*
 * Draws text from one image strip holding the glyphs side by side. The constructor splits the data
 * array: its first half lists character byte codes, its second half their pixel widths, and each
 * glyph's x in the strip is the sum of the widths before it. Measuring and drawing both add one
 * pixel of spacing after every glyph.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

  public int charCount, imageHeight;

  public Image image;
  public byte charCodes[], charOffsets[], charWidths[];

  public BitmapFont(Image image_, byte cd[]) {
    int w;
    image = image_;
    // For example, {'A','B',5,6} gives widths 5 and 6 at strip offsets 0 and 5; an odd last byte
    // is ignored.
    charCount = cd.length >> 1;
    charCodes = new byte[charCount];
    charWidths = new byte[charCount];
    charOffsets = new byte[charCount];
    w = charCount;
    byte ofs = 0;
    for (int c = 0; c != charCount; c++) {
      charCodes[c] = cd[c];
      charOffsets[c] = ofs;
      charWidths[c] = cd[w];
      ofs += charWidths[c];
      w++;
    }
    System.gc();
    imageHeight = image.getHeight();
  }

  public final int indexOfChar(byte c) {
    for (int i = charCount - 1; i != -1; i--) {
      if (c == charCodes[i]) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Bytes with no glyph add nothing; "AB" with the widths above measures 5+1+6+1 = 13.
   */
  public final int measureWidth(String line) {
    int ci, w = 0, o = 0, l = 0;
    l = o + line.length();
    if (l > line.length()) {
      l = line.length();
    }
    byte[] d = line.getBytes();
    for (int i = o; i < l; i++) {
      if ((ci = indexOfChar(d[i])) != -1) {
        w += charWidths[ci] + 1;
      }
    }
    return w;
  }

  public final void drawText(Graphics g, String line, int x, int y, int cx, int cy,
      int cw, int ch) {
    int ci, px = 0, o = 0, l = 0;
    byte charWidth;
    l = o + line.length();
    if (l > line.length()) {
      l = line.length();
    }
    byte[] d = line.getBytes();
    px = x;
    int cr = cx + cw;
    for (int i = o; i < l; i++) {
      // Stops once the pen passes the clip's right edge.
      if (px > cr) {
        return;
      }
      if ((ci = indexOfChar(d[i])) != -1) {
        charWidth = charWidths[ci];
        Utils.drawClipped(g, image, charOffsets[ci] & 255, 0, charWidth, imageHeight,
            px, y, cx, cy, cw, ch);
        px += charWidth + 1;
      }
    }
  }
}
