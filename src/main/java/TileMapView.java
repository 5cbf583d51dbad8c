/*
 * Scrolls a tile map with sprites through two off-screen images. buffer is what render copies to
 * the screen, while spareBuffer is drawn in resumable steps for the view given to setView, reusing
 * pixels copied from buffer where the two views overlap. render spends up to frameDelayMs per call
 * on those steps while the moveTo target stays inside buffer. When the target leaves it, render
 * finishes the spare and then either draws both images or swaps them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView {

  public Image tileImage;
  public int tilesPerRow;

  public int viewX, viewY, viewWidth, viewHeight;
  public Image buffer, spareBuffer;
  public Graphics bufferGraphics;
  public int bufferOriginX, bufferOriginY;

  /**
   * -2 before the first setView; 5 to 1 are the pending steps of renderUntil (fill, first sprites,
   * tiles, copy from buffer, remaining sprites); 0 once spareBuffer is complete; -1 after a swap
   * until setView starts the next image.
   */
  public int renderState;
  public int drawOffsetX, drawOffsetY;
  public boolean inViewX, inViewY, inView, wrapInViewX, wrapInViewY, wrapVisible;
  public int deltaX, deltaY;
  public int firstCol, firstRow, lastCol, lastRow, startCol, startRow, endCol,
      endRow, curCol, curRow, spriteIndex;

  public int screenX, screenY, displayWidth, displayHeight;

  public Image spriteSheet;

  public int mapCols, mapRows;
  public int pixelWidth, pixelHeight;
  public int tileWidth, tileHeight;
  /**
   * One byte per cell, row-major, read as 0..255; tile t is cut from tileImage at column t %
   * tilesPerRow and row t / tilesPerRow.
   */
  public byte[] mapTiles;

  public int targetX, targetY;

  public int bgRed, bgGreen, bgBlue;

  public short spriteX[], spriteY[];
  public byte spriteW[], spriteH[];
  public byte spriteSrcX[], spriteSrcY[];

  public boolean[] spriteHidden;

  public int foregroundCount;
  public int groupCount;
  public int spriteCount;
  public byte[][] groupData;
  public boolean clearFirst;
  public int frameDelayMs;

  public TileMapView(int screenX, int screenY,
      int displayWidth, int displayHeight, Image tileImage, Image spriteSheet, byte[] p_mapData,
      int bufferWidth, int bufferHeight, int frameDelayMs_, boolean clearFirst_) {
    this.screenX = screenX;
    this.screenY = screenY;
    this.displayWidth = displayWidth;
    this.displayHeight = displayHeight;
    this.tileImage = tileImage;
    this.spriteSheet = spriteSheet;
    loadMap(p_mapData);
    // loadMap must run first, since it sets tileWidth.
    tilesPerRow = this.tileImage.getWidth() / tileWidth;
    renderState = -2;
    frameDelayMs = frameDelayMs_;
    viewWidth = bufferWidth;
    viewHeight = bufferHeight;
    buffer = Image.createImage(viewWidth, viewHeight);
    spareBuffer = Image.createImage(viewWidth, viewHeight);
    // bufferGraphics always draws into spareBuffer, never into the image being shown.
    bufferGraphics = spareBuffer.getGraphics();
    clearFirst = clearFirst_;
  }

  /**
   * Clips each sprite to the new view and hides it when nothing is left. Before the first setView
   * (-2) that is the whole test; afterwards a sprite whose visible part also lies in the old
   * buffer's area is hidden too.
   */
  public final void updateVisibility() {
    int tx, ty, tw, th;
    int bx, by, bw, bh;
    int over;
    if (renderState == -2) {
      int j = spriteCount;
      while (--j != -1) {
        tx = spriteX[j];
        ty = spriteY[j];
        tw = spriteW[j] & 255;
        th = spriteH[j] & 255;
        if ((over = tx - viewX) < 0) {
          tx = viewX;
          tw += over;
        }
        if ((over = ty - viewY) < 0) {
          ty = viewY;
          th += over;
        }
        if ((over = viewX + viewWidth - tx - tw) < 0) {
          tw += over;
        }
        if ((over = viewY + viewHeight - ty - th) < 0) {
          th += over;
        }
        spriteHidden[j] = (tw <= 0) || (th <= 0);
      }
    } else {
      int j = spriteCount;
      while (--j != -1) {
        bx = tx = spriteX[j];
        by = ty = spriteY[j];
        bw = tw = spriteW[j] & 255;
        bh = th = spriteH[j] & 255;
        // part of the sprite inside the new view
        if ((over = tx - viewX) < 0) {
          tx = viewX;
          tw += over;
        }
        if ((over = ty - viewY) < 0) {
          ty = viewY;
          th += over;
        }
        if ((over = viewX + viewWidth - tx - tw) < 0) {
          tw += over;
        }
        if ((over = viewY + viewHeight - ty - th) < 0) {
          th += over;
        }
        if ((tw <= 0) || (th <= 0)) {
          spriteHidden[j] = true;
          continue;
        }
        // part of the sprite already held in the previous buffer
        if ((over = bx - bufferOriginX) < 0) {
          bx = bufferOriginX;
          bw += over;
        }
        if ((over = by - bufferOriginY) < 0) {
          by = bufferOriginY;
          bh += over;
        }
        if ((over = bufferOriginX + viewWidth - bx - bw) < 0) {
          bw += over;
        }
        if ((over = bufferOriginY + viewHeight - by - bh) < 0) {
          bh += over;
        }
        // skipped when the copied buffer already covers its visible part
        spriteHidden[j] = (tx >= bx)
            && (ty >= by)
            && (tx + tw <= bx + bw)
            && (ty + th <= by + bh);
      }
    }
  }

  /**
   * Tests the target display area, clamped to the map's pixel size, against the shown buffer.
   * Example: origin (0,0), view 160x160, display 128x128, target (20,10) gives offsets (20,10),
   * and its edges at 148 and 138 fit, so inView is true. The offsets use the unclamped target.
   */
  public final boolean checkInView() {
    int ty;
    int ry;
    int bx = targetX;
    int by = targetY;
    int tx = bx + displayWidth;
    int ax = (ax = bx) < 0 ? 0 : ax;
    int ay = (ay = by) < 0 ? 0 : ay;
    tx = tx > pixelWidth ? pixelWidth : tx;
    ty = (ry = by + displayHeight) > pixelHeight ? pixelHeight : ry;
    drawOffsetX = bx - bufferOriginX;
    drawOffsetY = by - bufferOriginY;
    inViewX = ((ax - bufferOriginX) >= 0) & (tx <= bufferOriginX + viewWidth);
    inViewY = ((ay - bufferOriginY) >= 0) & (ty <= bufferOriginY + viewHeight);
    return inView = inViewX & inViewY;
  }

  /**
   * Runs the same test against the spare's view, with deltaX and deltaY as the target's place in
   * spareBuffer. If the target fits vertically in both images but not horizontally in the spare
   * (or the same with the axes swapped), the span runs from the lower origin to the higher origin
   * plus the view size, and wrapVisible is set when the clamped target fits in it.
   */
  public final boolean checkWrapped() {
    int tx = targetX;
    int ty = targetY;
    int bx = tx + displayWidth;
    int by = ty + displayHeight;
    int ax = (ax = tx) < 0 ? 0 : ax;
    int ay = (ay = ty) < 0 ? 0 : ay;
    bx = bx > pixelWidth ? pixelWidth : bx;
    by = by > pixelHeight ? pixelHeight : by;
    deltaX = tx - viewX;
    deltaY = ty - viewY;
    wrapInViewX = ((ax - viewX) >= 0) & (bx <= viewX + viewWidth);
    wrapInViewY = ((ay - viewY) >= 0) & (by <= viewY + viewHeight);
    if (inViewY & wrapInViewY & !wrapInViewX) {
      int wx, ww;
      if (bufferOriginX > viewX) {
        wx = viewX;
        ww = bufferOriginX + viewWidth - wx;
      } else {
        wx = bufferOriginX;
        ww = viewX + viewWidth - wx;
      }
      wrapVisible = ((ax - wx) >= 0) & (bx <= wx + ww);
    } else if (inViewX & wrapInViewX & !wrapInViewY) {
      int wy, wh;
      if (bufferOriginY > viewY) {
        wy = viewY;
        wh = bufferOriginY + viewHeight - wy;
      } else {
        wy = bufferOriginY;
        wh = viewY + viewHeight - wy;
      }
      wrapVisible = ((ay - wy) >= 0) & (by <= wy + wh);
    } else {
      wrapVisible = false;
    }
    return wrapVisible;
  }

  /**
   * The tile range covers every tile the view touches. With tileWidth 16 and viewWidth 160, x = 20
   * gives columns 1 to 11 (180/16 = 11), while x = 16 ends at 176/16 - 1 = 10. computeTileRange
   * and updateVisibility run before renderState leaves -2, so the first call sees no old buffer.
   */
  public final void setView(int x, int y) {
    viewX = x;
    viewY = y;
    computeTileRange();
    startCol = x / tileWidth;
    startRow = y / tileHeight;
    int tx = x + viewWidth;
    int ty = y + viewHeight;
    endCol = tx / tileWidth;
    if ((tx % tileWidth) == 0) {
      endCol--;
    }
    endRow = ty / tileHeight;
    if ((ty % tileHeight) == 0) {
      endRow--;
    }
    if (startCol < 0) {
      startCol = 0;
    }
    if (startRow < 0) {
      startRow = 0;
    }
    if (endCol >= mapCols) {
      endCol = mapCols - 1;
    }
    if (endRow >= mapRows) {
      endRow = mapRows - 1;
    }
    curCol = startCol;
    curRow = startRow;
    updateVisibility();
    spriteIndex = 0;
    // Without clearFirst, rendering starts at step 4 and draws over whatever spareBuffer held.
    if (clearFirst) {
      renderState = 5;
    } else {
      renderState = 4;
    }
  }

  /**
   * Finds the tiles whose part inside the new view is already in the old buffer, so that the tile
   * step can skip them. Example: tileWidth 16, viewWidth 64, old origin x 8, new viewX 24 gives
   * firstCol 8/16 = 0, and lastCol 72/16 = 4 drops to 3 because the view moved right. Column 4
   * reaches past the old edge at 72, so it is redrawn.
   */
  public final void computeTileRange() {
    int tx = bufferOriginX;
    int ty = bufferOriginY;
    if (renderState == -2) {
      lastRow = -1;
      firstRow = -1;
      lastCol = -1;
      firstCol = -1;
      return;
    }
    firstCol = tx / tileWidth;
    if (((tx % tileWidth) != 0) & (viewX < bufferOriginX)) {
      firstCol++;
    }
    firstRow = ty / tileHeight;
    if (((ty % tileHeight) != 0) & (viewY < bufferOriginY)) {
      firstRow++;
    }
    tx = tx + viewWidth;
    ty = ty + viewHeight;
    lastCol = tx / tileWidth;
    if (((tx % tileWidth) == 0)
        | (bufferOriginX + viewWidth < viewX + viewWidth)) {
      lastCol--;
    }
    lastRow = ty / tileHeight;
    if (((ty % tileHeight) == 0)
        | (bufferOriginY + viewHeight < viewY + viewHeight)) {
      lastRow--;
    }
    if (firstCol < 0) {
      firstCol = 0;
    }
    if (firstRow < 0) {
      firstRow = 0;
    }
    if (lastCol >= mapCols) {
      lastCol = mapCols - 1;
    }
    if (lastRow >= mapRows) {
      lastRow = mapRows - 1;
    }
  }

  /**
   * Returns whether the shown buffer covers the target; the wrap test needs a finished spare, so
   * it runs only at renderState 0.
   */
  public final boolean moveTo(int x, int y) {
    targetX = x;
    targetY = y;
    // checkWrapped reads the inViewX and inViewY of this target.
    checkInView();
    if (renderState == 0) {
      checkWrapped();
    }
    return inView;
  }

  /**
   * The spare becomes the shown image at the spare's view, and the old image becomes the new
   * spare. The offsets are then recomputed for the current target, and -1 waits for setView.
   */
  public final boolean swapBuffers() {
    Image im;
    im = buffer;
    buffer = spareBuffer;
    spareBuffer = im;
    bufferGraphics = spareBuffer.getGraphics();
    bufferOriginX = viewX;
    bufferOriginY = viewY;
    renderState = -1;
    return checkInView();
  }

  /**
   * Renders until time ts, or to the end when ts is 0; renderState, curCol, curRow and spriteIndex
   * persist, so the next call resumes where this one stopped.
   */
  public final void renderUntil(long ts) {
    int sx, sy, sw, sh;
    int tx, ty;
    // Time is checked after each unit of work, so a call can run past ts by one draw.
    if (renderState == 5) {
      bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
      bufferGraphics.setColor(bgRed, bgGreen, bgBlue);
      bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);
      renderState--;
      if ((ts != 0) && (System.currentTimeMillis() >= ts)) {
        return;
      }
    }
    if (renderState == 4) {
      // These sprites are drawn first, so the tiles and the copied area paint over them.
      while (spriteIndex != foregroundCount) {
        if (!spriteHidden[spriteIndex]) {
          Utils.drawClipped(bufferGraphics, spriteSheet,
              spriteSrcX[spriteIndex] & 255,
              spriteSrcY[spriteIndex] & 255, spriteW[spriteIndex] & 255,
              spriteH[spriteIndex] & 255, spriteX[spriteIndex] - viewX,
              spriteY[spriteIndex] - viewY, 0, 0, viewWidth, viewHeight);
        }
        spriteIndex++;
        if ((ts != 0) && (System.currentTimeMillis() >= ts)) {
          return;
        }
      }
      renderState--;
    }
    if (renderState == 3) {
      // The range is empty when the view lies entirely off the map.
      if ((endCol < startCol) | (endRow < startRow)) {
        renderState--;
      } else {
        while (true) {
          // tiles still held in the previous buffer are copied in the next step
          if ((curCol < firstCol) | (curCol > lastCol) | (curRow < firstRow)
              | (curRow > lastRow)) {
            // With tilesPerRow 8, tile 10 is cut from column 2, row 1 of tileImage.
            Utils.drawClipped(bufferGraphics,
                tileImage,
                ((tx = mapTiles[curCol + (curRow * mapCols)] & 255)
                    % tilesPerRow)
                    * tileWidth,
                (tx / tilesPerRow) * tileHeight,
                tileWidth,
                tileHeight,
                curCol * tileWidth - viewX,
                curRow * tileHeight
                    - viewY, 0, 0, viewWidth,
                viewHeight);
          }
          // Advances before the time check, so a timed-out call resumes at the next tile.
          if (curCol != endCol) {
            curCol++;
          } else if (curRow != endRow) {
            curCol = startCol;
            curRow++;
          } else {
            renderState--;
            break;
          }
          if ((ts != 0) && (System.currentTimeMillis() >= ts)) {
            break;
          }
        }
      }
    }
    if (renderState == 2) {
      if (firstCol != -1) {
        tx = viewX;
        ty = viewY;
        // The old image is shifted by its origin minus the new view: old origin x 0 and viewX 16
        // place it at -16, so old pixel 16 lands at 0. firstCol is -1 only after the first
        // setView, when there is nothing to copy.
        sx = bufferOriginX - tx;
        sy = bufferOriginY - ty;
        sw = viewWidth;
        sh = viewHeight;
        tx = 0;
        ty = 0;
        Utils.drawClipped(bufferGraphics,
            buffer, tx, ty, sw, sh,
            sx, sy, tx, ty, sw, sh);
      }
      renderState--;
      if ((ts != 0) && (System.currentTimeMillis() >= ts)) {
        return;
      }
    }
    if (renderState == 1) {
      // Continues from foregroundCount, where step 4 left spriteIndex.
      while (spriteIndex != spriteCount) {
        if (!spriteHidden[spriteIndex]) {
          Utils.drawClipped(bufferGraphics, spriteSheet,
              spriteSrcX[spriteIndex] & 255,
              spriteSrcY[spriteIndex] & 255, spriteW[spriteIndex] & 255,
              spriteH[spriteIndex] & 255, spriteX[spriteIndex] - viewX,
              spriteY[spriteIndex] - viewY, 0, 0, viewWidth, viewHeight);
        }
        spriteIndex++;
        if ((ts != 0) && (System.currentTimeMillis() >= ts)) {
          return;
        }
      }
      renderState--;
    }
  }

  /**
   * Outside the shown buffer, the spare is finished at once. If both images together cover the
   * target, the spare is drawn first and the shown buffer over it; otherwise they are swapped, so
   * the shown buffer is always drawn last.
   */
  public final void render(Graphics g) {
    long currTimeMs = System.currentTimeMillis();
    if (inView) {
      if (renderState > 0) {
        renderUntil(currTimeMs + frameDelayMs);
      }
    } else {
      if (renderState > 0) {
        renderUntil(0);
        checkWrapped();
      }
      if (renderState == 0 && wrapVisible) {
        Utils.drawClipped(g, spareBuffer, deltaX, deltaY,
            displayWidth, displayHeight, screenX, screenY, screenX, screenY,
            displayWidth, displayHeight);
      } else {
        swapBuffers();
      }
    }

    Utils.drawClipped(g, buffer, drawOffsetX, drawOffsetY, displayWidth,
        displayHeight, screenX, screenY, screenX, screenY, displayWidth,
        displayHeight);
  }

  /**
   * Layout: bytes 0-1 columns and 2-3 rows, big-endian; 4 tile width; 5 tile height; 6-8
   * background RGB; one tile byte per cell; then the sprite count before tiles, the count after,
   * and the group count; 10 bytes per sprite; and each group as a length byte plus its bytes. A
   * 20x15 map puts its tiles at 9 to 308.
   */
  public final void loadMap(byte[] b) {
    mapCols = ((b[0] & 255) << 8) + (b[1] & 255);
    mapRows = ((b[2] & 255) << 8) + (b[3] & 255);
    tileWidth = b[4] & 255;
    pixelWidth = tileWidth * mapCols;
    tileHeight = b[5] & 255;
    pixelHeight = tileHeight * mapRows;
    bgRed = b[6] & 255;
    bgGreen = b[7] & 255;
    bgBlue = b[8] & 255;
    int mapTileBase = 9 + mapCols * mapRows;
    mapTiles = new byte[mapTileBase - 9];
    for (int i = mapTileBase - 1; i != 8; i--) {
      mapTiles[i - 9] = b[i];
    }
    int sp = mapTileBase;
    foregroundCount = b[sp] & 255;
    sp++;
    spriteCount = foregroundCount + (b[sp] & 255);
    sp++;
    groupCount = b[sp] & 255;
    sp++;

    int k = spriteCount;
    int j = 0;

    spriteSrcX = new byte[spriteCount];
    spriteSrcY = new byte[spriteCount];
    spriteX = new short[spriteCount];
    spriteY = new short[spriteCount];
    spriteW = new byte[spriteCount];
    spriteH = new byte[spriteCount];
    spriteHidden = new boolean[spriteCount];
    groupData = new byte[groupCount][];
    int sw, sh, six, siy;

    while (k != 0) {
      // Bytes 1 and 3 hold source x and y, 4 and 5 the size, and 6-7 and 8-9 x and y big-endian;
      // bytes 0 and 2 are not read, and the short cast makes values of 32768 and up negative.
      spriteX[j] = (short) ((b[sp + 7] & 255) + (256 * (b[sp + 6] & 255)));
      spriteY[j] = (short) ((b[sp + 9] & 255) + (256 * (b[sp + 8] & 255)));
      sw = b[sp + 4];
      sh = b[sp + 5];
      six = b[sp + 1];
      siy = b[sp + 3];
      spriteSrcX[j] = (byte) six;
      spriteSrcY[j] = (byte) siy;
      spriteW[j] = (byte) sw;
      spriteH[j] = (byte) sh;
      sp += 10;
      j++;
      k--;
    }
    j = 0;
    while (j != groupCount) {
      groupData[j] = new byte[b[sp] & 255];
      sp++;
      k = 0;
      while (k != groupData[j].length) {
        groupData[j][k] = b[sp];
        sp++;
        k++;
      }
      j++;
    }
  }
}
