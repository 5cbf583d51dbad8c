/*
 * Runs a scrolling flight game together with its main menu, help pages and pause and game-over
 * bars, all through static state shared by one screen. update() advances timers, player physics,
 * map scrolling and input once per tick, and drawGame() paints whichever screen BaseScreen.state
 * selects. changeState(int) is the single dispatcher for both state switches and helper routines.
 * Loading runs one small step per tick: startLoad() arms it, update() calls changeState(4) until
 * loadStep reaches loadStepCount, and then changeState(9) continues according to loadMode.
 * Progress is kept in record 1 of the record store, written by changeState(16) and read by
 * changeState(6), and a record longer than one byte means a save exists.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all fields are static, so they keep their values across calls and are shared by every
 * method; the instance fields are only used while loading.
 */
public final class PlayScreen extends BaseScreen {
  /**
   * Time at the end of the last game frame; drawGame sleeps against it to pace frames and shows
   * the difference as mspf.
   */
  public long lastFrameTime;

  /**
   * loadState is 0 when idle, 1 while update() runs one loading step per tick, and 3 once every
   * step is done, so the next update() finishes with changeState(9). While it is nonzero, drawGame
   * draws only the progress bar and repeated input is not handled.
   */
  public static int loadStep, loadStepCount, loadArg, loadMode, loadState = 0;

  public static BitmapFont textFont;

  /**
   * Header values of the map blob read in loadAssets step 2; tileSize is used as the tile width in
   * pixels and tileBytes as the tile height in pixel rows.
   */
  public int mapCols, mapRows, tileSize, tileBytes;
  /**
   * Buffers that are kept only during loading and are dropped by changeState(13) once TileMapView
   * has been built.
   */
  public byte[] loadTileMap, loadInputData;

  /**
   * Cursor state for the mask scan in loadAssets step 7; rowSkip moves the pixel index from the
   * end of one tile row to the start of the next row of the sheet.
   */
  public int loadImageWidth, loadImageBytesRow, loadPixIndex;
  public int tileOriginX, tileOriginY, pixelX, rowsLeft, pixelValue, rowSkip;

  /**
   * Running resource index used by loadAssets steps 10 and 11.
   */
  public int loadMemIndex;

  public Image loadBackgroundImage, loadTileImage;

  /**
   * Byte offset of the current tile row inside the mask being built.
   */
  public int maskOffset;

  // Per tile type: one bit per pixel, set where the pixel is solid
  public static byte[][] actionMasks;
  /**
   * Bytes per mask row, tileSize divided by 8 and rounded up; a 12-pixel tile needs 2 bytes.
   */
  public static int maskRowBytes;
  /**
   * True when record 1 holds a saved game; it decides whether the main menu's second item can be
   * chosen.
   */
  public static boolean loadComplete;
  /**
   * actionX and actionY give the player's top-left corner relative to the map's screen position,
   * and the player box is 24 by 11. actionVelocityRaw is the vertical speed, clamped to plus or
   * minus 13000, and actionVelocity holds the sub-pixel remainder in thousandths of a pixel.
   */
  public static int actionX, actionY, actionVelocityRaw, actionVelocity;
  /**
   * Gravity added each tick as a tenth of this value; changeState(19) rescales it for the level.
   */
  public static int actionVSpeed = 3200;
  /**
   * Upward thrust subtracted each tick as a tenth of this value while the thrust keys are held or
   * while hovering below groundY.
   */
  public static int actionVAccel = 7000;
  /**
   * Raised each time the scroll wraps past the map's end; changeState(19) derives both speeds from
   * it.
   */
  public static int level;
  public static Image playerImage, shadowImage, hurtImage, glowImage, titleImage, pauseImage;
  /**
   * tileTypeCount is the highest tile index in the map plus one. displayTicks is a countdown
   * during which the coin count blinks, animFrameCount is the hover reserve, and coinCount goes up
   * with each collected coin and down by 2 for each respawn.
   */
  public static int tileTypeCount, displayTicks, animFrameCount, coinCount;
  public static boolean hoverMode;
  /**
   * groundY is the height that hover mode holds, taken when hover is switched on. phase is -1
   * while the player is alive, 0 to 6 while the explosion plays, and 7 when it has ended.
   */
  public static int groundY, phase;
  /**
   * gameOverState selects between the two options on the bar in states 6 and 7, and left or right
   * flips it. True picks the right-hand text (texts[6]) and false picks the left-hand text
   * (texts[5]).
   */
  public static boolean gameRunning, gameOverState;

  /**
   * Per-item snapshot taken when a gate is reached (changeState(17)) and restored on respawn
   * (changeState(18)); it is saved and loaded alongside the live item arrays.
   */
  public static short[] savedItemOffsets;
  public static boolean[] savedItemDirections, savedItemAlive;
  public static byte[] savedItemFrames;
  /**
   * Map scroll position and player position recorded at the last gate reached; checkpointIndex is
   * that gate's item index, or -1 when no gate has been reached.
   */
  public static int bgOffsetX, bgOffsetY, checkpointPlayerX, checkpointPlayerY, checkpointIndex;

  /**
   * Parallel arrays with one entry per map object, sorted by ascending x in changeState(15). For
   * gates (type 100), itemOffset is the height of the gap. For types below 3 it is a bob of -2 to
   * 2 pixels, and for types above 4 it is a fall offset that grows by 5 each tick from a negative
   * start.
   */
  public static short[] itemX;
  public static byte[] itemY;
  public static short[] itemOffset;
  public static boolean[] itemMovingDown, itemAlive, itemVisible;
  /**
   * A negative itemFrame counts up towards zero during the item's vanish animation, and the item
   * dies when it reaches zero. Otherwise itemFrame cycles from 0 to 2n-2, where n is
   * animCycleFrames for the item's type.
   */
  public static byte[] itemType, itemFrame;
  /**
   * Seven explosion frames, used both for the player and for type 1 items.
   */
  public static Image[] explodeFrames;
  public static Image hoverOnIcon, hoverOffIcon, barFill;
  /**
   * Three-frame vanish animations: popFrames for type 0 and altPopFrames for type 2.
   */
  public static Image[] popFrames, altPopFrames;

  public static Image menuBackground = null;
  public static Image buttonImageA, buttonImageB, buttonImageC;
  public static BitmapFont textFont2;
  /**
   * Flips each time blinkStep reaches either end of its range; used to blink selections and
   * indicators.
   */
  public static boolean blinkVisible;
  /**
   * In help (state 13), menuColumn picks one of three footer choices and menuPage is the page from
   * 0 to 3. startItem holds a page that drawGame paints once and then resets to -1.
   */
  public static int menuColumn, startItem, menuPage;
  /**
   * When autoScrollActive is false, terrain and items never start the explosion, because drawGame
   * forces phase back to -1 each frame. cheatMode freezes the hover drain and turns on extra digit
   * keys.
   */
  public static boolean autoScrollActive, cheatMode;
  /**
   * Key sequence that onKey matches while the main menu shows item 2; any wrong key starts the
   * match over.
   */
  public static final int[] cheatKeys = { KEY_NUM1, KEY_NUM3, KEY_NUM1, KEY_NUM3, KEY_NUM5 };
  public static int cheatStep;

  /**
   * Number of animation frames for each item type from 0 to 6; items play them forward then back,
   * for example 0,1,2,1,0 when the count is 3.
   */
  public static final int[] animCycleFrames = { 3, 1, 3, 3, 3, 1, 1 };

  /**
   * Per-type frame images and the size of each type's first frame, filled in loadAssets step 10.
   */
  public static Image[][] spriteFrameCache = new Image[animCycleFrames.length][];
  public static int[] spriteFrameWidthCache = new int[animCycleFrames.length];
  public static int[] spriteFrameHeightCache = new int[animCycleFrames.length];

  public static Image[] animFrames;
  /**
   * Gate image size, taken from animFrames[0]. firstVisibleItem and lastVisibleItem bound the
   * index window that is checked for visibility and drawn.
   */
  public static int gateWidth, gateHeight, firstVisibleItem, lastVisibleItem;

  // Outline points of the player sprite tested against the terrain
  public static final int[] outlineX = {
      0, 2, 4, 6, 8, 10, 12, 14, 17, 20,
      22, 23, 1, 23, 21, 19, 17, 15, 13, 11,
      9, 7, 5 };
  public static final int[] outlineY = {
      0, 0, 0, 0, 0, 0, 0, 0, 1, 3,
      5, 7, 5, 10, 10, 10, 10, 10, 10, 10,
      10, 10, 10 };

  public static Image splashImage = null;
  public static Image barIcon, actionDownImage, actionUpImage;

  public static String[] texts;
  /**
   * The play area is centred and clamped to 128 by 127; originX and originY are its top-left
   * corner and barY is the top of its bottom 16-pixel bar. viewStartX and viewStartY give the map
   * scroll position that changeState(5) starts from.
   */
  public static int viewStartX, viewStartY, areaWidth, areaHeight, barY, barWidth, originX, originY;
  /**
   * fullScreen is set when the screen is no larger than the play area in either dimension, and
   * then no frame is drawn. lowMemory is set when under 180000 bytes were free at construction,
   * and then menu and game assets are swapped in and out by loading modes instead of all being
   * kept.
   */
  public static boolean fullScreen, lowMemory;
  /**
   * Main menu choice from 0 to 3: new game, continue, help and exit, as handled in
   * changeState(10).
   */
  public static int menuItem;

  /**
   * blinkTimer drives blinkStep, scrollTimer drives the vertical motion steps, keyRepeatTimer
   * drives repeated input handling, and frameTimer's period is the minimum time between game
   * frames.
   */
  public static PeriodTimer blinkTimer = new PeriodTimer(100);
  public static int blinkStep;
  public static int blinkMax;
  public static int blinkDir = 1;
  public static PeriodTimer scrollTimer = new PeriodTimer(5);
  public static PeriodTimer keyRepeatTimer = new PeriodTimer(300);
  public static PeriodTimer frameTimer = new PeriodTimer(100);

  /**
   * Built in loadAssets step 8 and set to null by changeState(11).
   */
  public static TileMapView tileMapView = null;
  /**
   * Toggled by key 3; the debug overlay only appears when cheatMode is also on.
   */
  public static boolean showFps = true;

  public final void resetState() {
    loadComplete = false;
  }

  /**
   * A save exists only if record 1 is longer than one byte, because clearSave and newState store a
   * single byte.
   */
  public final void loadState() throws Exception {
    if (BaseScreen.recordStore.getRecordSize(1) > 1) {
      loadComplete = true;
      return;
    }
    loadComplete = false;
  }

  /**
   * Adds the single-byte placeholder so that later setRecord(1, ...) calls have a record to
   * replace; in a fresh record store the first record added gets ID 1.
   */
  public final void newState() throws Exception {
    loadComplete = false;
    BaseScreen.recordStore.addRecord(new byte[1], 0, 1);
  }

  public final void drawBackground(Graphics g) {
    // With room around the 128 by 127 area, it draws a one-pixel grey outer line and a one-pixel
    // black inner line around it.
    if (!fullScreen) {
      g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
      g.setColor(156, 156, 136);
      g.fillRect(originX - 2, originY - 2, 132, 131);
      g.setColor(0);
      g.fillRect(originX - 1, originY - 1, 130, 129);
    }
  }

  /**
   * Returns true as soon as any outline point, tested from index 22 down to 0, lands on a solid
   * pixel.
   */
  public final boolean hitsTerrain() {
    boolean flag2 = false;
    int j = 23;
    while (j != 0) {
      j--;
      if (isTileSolid(actionX + outlineX[j], actionY + outlineY[j])) {
        flag2 = true;
        break;
      }
    }
    return flag2;
  }

  /**
   * Converts a point relative to the view into map pixels by adding the scroll offset; points
   * outside the map count as empty. With 16-pixel tiles, map x 37 falls in tile column 2 at pixel
   * 5, which is bit 5 of mask byte 0 in that tile row.
   */
  public final boolean isTileSolid(int x, int y) {
    int i1 = y + tileMapView.targetY;
    int j1 = x + tileMapView.targetX;
    if (i1 < 0 || i1 >= tileMapView.pixelHeight || j1 < 0 || j1 >= tileMapView.pixelWidth) return false;
    int k1 = tileMapView.mapTiles[j1 / tileMapView.tileWidth + (i1 / tileMapView.tileHeight) * tileMapView.mapCols] & 255;
    int l1 = (j1 % tileMapView.tileWidth >> 3) + (i1 % tileMapView.tileHeight) * maskRowBytes;
    int i2 = j1 % tileMapView.tileWidth & 7;
    if ((actionMasks[k1][l1] & 1 << i2) != 0)
      return true;
    else
      return false;
  }

  /**
   * Advances all items once per drawn frame, walking backwards over every index and skipping
   * hidden items and gates.
   */
  public final void animateItems() {
    int j = itemX.length;
    while (j != 0) {
      j--;
      if (!itemVisible[j]) continue;
      int k1;
      if ((k1 = itemType[j] & 0xff) == 100) continue;
      // A vanishing item, for example frame -3, counts -2, -1, 0 and is then removed from play.
      if (itemFrame[j] < 0) {
        itemFrame[j]++;
        if (itemFrame[j] == 0) {
          itemAlive[j] = false;
          itemVisible[j] = false;
        }
        continue;
      }
      itemFrame[j]++;
      // Wraps the counter after 2n-1 values, so a type with one frame always stays at frame 0.
      if (itemFrame[j] == (animCycleFrames[k1] << 1) - 1) itemFrame[j] = 0;
      // Bobbing types reverse at plus or minus 2, moving one pixel per frame between those limits.
      if (k1 < 3) {
        if (itemOffset[j] == 2) {
          itemMovingDown[j] = false;
        } else if (itemOffset[j] == -2) {
          itemMovingDown[j] = true;
        }
        if (itemMovingDown[j]) itemOffset[j]++;
        else itemOffset[j]--;
      }
      // Falling types move 5 pixels down per frame; changeState(3) and changeState(17) give them
      // fresh negative starts.
      if (k1 > 4) itemOffset[j] += 5;
    }
  }

  /**
   * Takes a rectangle in map coordinates, moves it into view coordinates, and tests it against the
   * player's 24 by 11 box; edges that only touch do not count.
   */
  public final boolean overlapsRect(int x, int y, int w, int h) {
    int i1 = x - tileMapView.targetX;
    int j1 = y - tileMapView.targetY;
    if (actionX + 24 > i1 && actionX < i1 + w && actionY + 11 > j1 && actionY < j1 + h) return true;
    return false;
  }

  /**
   * Draws the visible window from last to first and resolves player contact in the same pass, so
   * drawing and collision stay in step each frame.
   */
  public final void drawItems(Graphics g) {
    int j = tileMapView.screenX;
    int k = tileMapView.screenY;
    int l = tileMapView.displayWidth;
    int i1 = tileMapView.displayHeight;
    int j1 = j - tileMapView.targetX;
    int k1 = k - tileMapView.targetY;
    g.setClip(j, k, l, i1);
    for (int l1 = lastVisibleItem; l1 >= firstVisibleItem; l1--) {
      if (!itemVisible[l1]) continue;
      int i4;
      // A gate is drawn as two pieces: frame 0 at itemY and frame 4 ending at the bottom of the
      // gap (itemY plus gap minus gateHeight).
      if ((i4 = itemType[l1] & 0xff) == 100) {
        int j4 = itemY[l1];
        int i5 = itemOffset[l1];
        int j5 = itemX[l1];
        int k5 = (j4 + i5) - gateHeight;
        g.drawImage(animFrames[0], j5 + j1, j4 + k1, 0);
        g.drawImage(animFrames[4], j5 + j1, k5 + k1, 0);
        // Flying through the gap records a checkpoint only the first time this gate is entered,
        // and blinking lights are drawn from frames 1 to 3 and 5 to 7 according to blinkStep.
        if (overlapsRect(j5, j4, gateWidth, i5)) {
          if (checkpointIndex != l1) {
            checkpointIndex = l1;
            changeState(17);
          }
          g.drawImage(animFrames[1 + blinkStep], j5 + 3 + j1, j4 + 14 + k1, 0);
          g.drawImage(animFrames[5 + blinkStep], j5 + 3 + j1, k5 + k1, 0);
        }
        continue;
      }
      int k4;
      // Vanish animations: a frame of -3 gives l4 = 2, so pop frames play 2, 1, 0; a bomb at -7
      // gives l4 = 6, so explodeFrames play from 0 up to 6. Both are centred on the item.
      if ((k4 = itemFrame[l1]) < 0) {
        int l4 = -k4 - 1;
        int x5 = itemX[l1];
        int j3 = itemY[l1] + itemOffset[l1];
        if (i4 == 0) {
          int l3 = x5 + (spriteFrameWidthCache[0] >> 1);
          int l5 = j3 + (spriteFrameHeightCache[0] >> 1);
          g.drawImage(popFrames[l4], l3 + j1, l5 + k1, Graphics.HCENTER | Graphics.VCENTER);
        } else if (i4 == 1) {
          int k3 = x5 + (spriteFrameWidthCache[1] >> 1);
          int m3 = j3 + (spriteFrameHeightCache[1] >> 1);
          g.drawImage(explodeFrames[6 - l4], k3 + j1, m3 + k1, Graphics.HCENTER | Graphics.VCENTER);
        } else if (i4 == 2) {
          int n3 = x5 + (spriteFrameWidthCache[2] >> 1);
          int n4 = j3 + (spriteFrameHeightCache[2] >> 1);
          g.drawImage(altPopFrames[l4], n3 + j1, n4 + k1, Graphics.HCENTER | Graphics.VCENTER);
        }
        continue;
      }
      // Type 3 plays its frames forward at half speed (0,0,1,1,2); the other types fold the
      // counter back so the animation reverses.
      if (i4 == 3) {
        k4 >>= 1;
      } else if (k4 >= animCycleFrames[i4]) {
        k4 = (animCycleFrames[i4] - 1 << 1) - k4;
      }
      int l4 = itemY[l1];
      if (i4 < 3) l4 += itemOffset[l1];
      else if (i4 > 4) l4 += itemOffset[l1];
      g.drawImage(spriteFrameCache[i4][k4], itemX[l1] + j1, l4 + k1, 0);
      // Contact is only checked while the player is alive and only for types below 3 or above 4;
      // types 3 and 100 never trigger it here.
      if ((i4 < 3 || i4 > 4) && phase == -1 && overlapsRect(itemX[l1], l4, spriteFrameWidthCache[i4], spriteFrameHeightCache[i4])) {
        if (i4 == 0) {
          coinCount++;
          itemFrame[l1] = -3;
        } else if (i4 == 1) {
          phase = 0;
          itemFrame[l1] = -7;
          int j6 = l4 + (spriteFrameHeightCache[1] >> 1);
          g.drawImage(explodeFrames[0], (spriteFrameWidthCache[1] >> 1) + itemX[l1] + j1, j6 + k1, Graphics.HCENTER | Graphics.VCENTER);
        } else if (i4 == 2) {
          // animFrameCount is the hover reserve, capped at 256 to match the bar scale in
          // drawGame.
          animFrameCount += 50;
          if (animFrameCount > 256) animFrameCount = 256;
          itemFrame[l1] = -3;
        } else if (i4 == 4 || i4 == 5) {
          phase = 0;
        }
      }
    }
  }

  /**
   * Draws the section for the current state; only the gameplay branch advances items and sleeps
   * for frame pacing.
   */
  public final void drawGame(Graphics g) {
    if (BaseScreen.state > -2 && BaseScreen.state < 3 && splashImage != null) g.drawImage(splashImage, originX, originY, 0);
    if (loadState != 0) {
      g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
      g.setColor(0);
      g.fillRect(originX, barY, barWidth + 6, 16);
      g.setColor(255, 255, 255);
      g.fillRect(originX + 1, barY + 1, barWidth + 4, 14);
      // Bar fill is proportional to progress; with barWidth 122 at step 10 of 14 it is 87 pixels.
      int j1 = loadStep * barWidth / loadStepCount;
      g.setColor(0);
      g.fillRect(originX + 2, barY + 2, barWidth + 2, 12);
      Utils.tileImage(g, barIcon, originX + 3, barY + 3, j1, 10);
      return;
    }
    if (startItem != -1) {
      g.setClip(originX, originY, areaWidth, 16);
      g.setColor(0);
      g.fillRect(originX, originY, areaWidth, 16);
      // Page title: pages 0 and 1 both use texts[10], and pages 2 and 3 use texts[11] and
      // texts[12]; the right side shows "n>4".
      textFont.drawText(g, texts[9 + startItem + (startItem == 0 ? 1 : 0)], originX + 4, originY + 3, originX, originY, areaWidth, 16);
      String s = "" + (startItem + 1) + ">" + 4;
      textFont.drawText(g, s, originX + areaWidth - 4 - textFont.measureWidth(s), originY + 3, originX, originY, areaWidth, 16);
      g.setClip(originX, originY, areaWidth, areaHeight);
      g.drawImage(menuBackground, originX, originY + 16, 0);
      if (startItem == 0) {
        int k1 = 8;
        while (k1 != 0) {
          k1--;
          textFont.drawText(g, texts[13 + k1], originX + 2, originY + 22 + k1 * 10, originX, originY, areaWidth, areaHeight);
        }
      } else if (startItem == 1) {
        int l1 = 8;
        while (l1 != 0) {
          l1--;
          textFont.drawText(g, texts[30 + l1], originX + 2, originY + 22 + l1 * 10, originX, originY, areaWidth, areaHeight);
        }
      } else if (startItem == 2) {
        g.setClip(originX, originY, areaWidth, areaHeight);
        g.drawImage(buttonImageC, originX + 35, originY + 37, 0);
        textFont2.drawText(g, texts[21], BaseScreen.screenWidth - textFont2.measureWidth(texts[21]) >> 1, originY + 26, originX, originY, areaWidth, areaHeight);
        textFont2.drawText(g, texts[22], originX + 11, originY + 41, originX, originY, areaWidth, areaHeight);
        textFont2.drawText(g, texts[23], originX + 11, originY + 51, originX, originY, areaWidth, areaHeight);
        textFont2.drawText(g, texts[24], originX + 83, originY + 63, originX, originY, areaWidth, areaHeight);
        textFont.drawText(g, texts[25], originX + 2, originY + 86, originX, originY, areaWidth, areaHeight);
        textFont.drawText(g, texts[26], originX + 2, originY + 96, originX, originY, areaWidth, areaHeight);
      } else {
        g.setClip(originX, originY, areaWidth, areaHeight);
        g.drawImage(buttonImageA, BaseScreen.screenWidth >> 1, originY + 26, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(buttonImageB, BaseScreen.screenWidth >> 1, originY + 64, Graphics.HCENTER | Graphics.TOP);
        textFont.drawText(g, texts[27], BaseScreen.screenWidth - textFont.measureWidth(texts[27]) >> 1, originY + 85, originX, originY, areaWidth, areaHeight);
        textFont.drawText(g, texts[28], BaseScreen.screenWidth - textFont.measureWidth(texts[28]) >> 1, originY + 95, originX, originY, areaWidth, areaHeight);
      }
      // Cleared so the page is painted only once, until a page change or onShow sets startItem
      // again.
      startItem = -1;
    }
    // Bar shown after the player is lost with too few coins; confirming starts a new game or
    // clears the save, depending on gameOverState.
    if (BaseScreen.state == 7) {
      g.setClip(originX, originY, areaWidth, areaHeight);
      g.drawImage(pauseImage, BaseScreen.screenWidth >> 1, originY + 75 + (blinkVisible ? 1 : 0), Graphics.HCENTER | Graphics.TOP);
      g.drawImage(titleImage, BaseScreen.screenWidth - 2 >> 1, originY + 32, Graphics.HCENTER | Graphics.TOP);
      g.setColor(0);
      g.fillRect(originX, barY, barWidth + 6, 16);
      textFont.drawText(g, texts[29], originX + 2, barY + 4, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
      if (blinkVisible || !gameOverState) textFont.drawText(g, texts[5], originX + areaWidth - 8 - textFont.measureWidth(texts[6]) - textFont.measureWidth(texts[5]), barY + 4, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
      if (blinkVisible || gameOverState) textFont.drawText(g, texts[6], originX + areaWidth - 2 - textFont.measureWidth(texts[6]), barY + 4, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    }
    // Help footer with three choices; the selected one blinks and the others stay drawn.
    if (BaseScreen.state == 13) {
      int i3 = originY + areaHeight - 16;
      g.setClip(originX, i3, areaWidth, 16);
      g.setColor(0);
      g.fillRect(originX, i3, areaWidth, 16);
      if (blinkVisible || menuColumn != 0) g.drawImage(actionDownImage, originX + 3, i3 + 6, 0);
      if (blinkVisible || menuColumn != 2) g.drawImage(actionUpImage, originX + areaWidth - 6, i3 + 6, 0);
      if (blinkVisible || menuColumn != 0) textFont.drawText(g, texts[7], originX + 9, i3 + 3, originX, originY, areaWidth, areaHeight);
      if (blinkVisible || menuColumn != 1) textFont.drawText(g, texts[8], BaseScreen.screenWidth - textFont.measureWidth(texts[8]) >> 1, i3 + 3, originX, originY, areaWidth, areaHeight);
      if (blinkVisible || menuColumn != 2) textFont.drawText(g, texts[9], originX + areaWidth - 9 - textFont.measureWidth(texts[9]), i3 + 3, originX, originY, areaWidth, areaHeight);
    }
    if (BaseScreen.state == 0) {
      g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
      g.setColor(0);
      g.fillRect(originX, barY, barWidth + 6, 16);
      // The arrows move in and out with blinkStep from 0 to 2 around the centred menu text.
      g.drawImage(actionDownImage, originX + blinkStep, barY + 6, 0);
      g.drawImage(actionUpImage, originX + areaWidth - 5 - blinkStep, barY + 6, 0);
      textFont.drawText(g, texts[menuItem], BaseScreen.screenWidth - textFont.measureWidth(texts[menuItem]) >> 1, barY + 4, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    }
    // Order matters: the map is rendered, items advance, items are drawn and may set phase on
    // contact, and only then is the player drawn or the explosion advanced.
    if (BaseScreen.state == 5 && gameRunning) {
      tileMapView.render(g);
      animateItems();
      drawItems(g);
      if (!autoScrollActive) phase = -1;
      g.setClip(tileMapView.screenX, tileMapView.screenY, tileMapView.displayWidth, tileMapView.displayHeight);
      boolean flag = false;
      if (phase == -1) {
        g.drawImage(playerImage, tileMapView.screenX + actionX, tileMapView.screenY + actionY, 0);
        // The 3-pixel glow strip shows while thrust keys are held outside hover mode, or while
        // hovering below groundY where update applies thrust.
        if ((keyStates[0] || keyStates[4] || digitKeyStates[2] || digitKeyStates[5]) && !hoverMode || hoverMode && actionY > groundY) Utils.drawClipped(g, glowImage, 3 * blinkStep, 0, 3, 3, tileMapView.screenX + actionX + 11, tileMapView.screenY + actionY + 11, tileMapView.screenX, tileMapView.screenY, tileMapView.displayWidth, tileMapView.displayHeight);
        // Holding the right key draws the 8-pixel-wide strip, holding neither horizontal key draws
        // the 6-pixel strip, and holding only left draws neither.
        if (!keyStates[3] && !digitKeyStates[6]) {
          if (!keyStates[2] && !digitKeyStates[4]) Utils.drawClipped(g, shadowImage, 0, 3 * blinkStep, 6, 3, tileMapView.screenX + actionX - 3, tileMapView.screenY + actionY + 7, tileMapView.screenX, tileMapView.screenY, tileMapView.displayWidth, tileMapView.displayHeight);
        } else Utils.drawClipped(g, hurtImage, 0, 3 * blinkStep, 8, 3, tileMapView.screenX + actionX - 5, tileMapView.screenY + actionY + 7, tileMapView.screenX, tileMapView.screenY, tileMapView.displayWidth, tileMapView.displayHeight);
        if (autoScrollActive && hitsTerrain()) phase = 0;
      } else if (phase == 7) {
        if (coinCount >= 2) {
          onHide();
          BaseScreen.state = 6;
          gameOverState = true;
        } else flag = true;
      } else g.drawImage(explodeFrames[phase++], tileMapView.screenX + actionX + 12, tileMapView.screenY + actionY + 5, Graphics.HCENTER | Graphics.VCENTER);
      g.setClip(tileMapView.screenX, tileMapView.screenY, tileMapView.displayWidth, tileMapView.displayHeight);
      g.drawImage(spriteFrameCache[0][0], originX + 2, originY + 2, 0);
      // The hover bar scales the reserve against 256; with a 128-pixel display the bar is 126
      // wide, so a reserve of 100 fills 49 pixels.
      if (animFrameCount > 0) {
        if (hoverMode) {
          // The hover icon blinks once the reserve falls to 20 or below.
          if (animFrameCount > 20 || blinkVisible) g.drawImage(hoverOnIcon, tileMapView.screenX + tileMapView.displayWidth - 11, tileMapView.screenY + 2, 0);
          g.setColor(0);
          g.fillRect(tileMapView.screenX, tileMapView.screenY + tileMapView.displayHeight - 6, tileMapView.displayWidth, 6);
          int j2 = tileMapView.displayWidth - 2;
          int j3 = (animFrameCount * j2) / 256;
          Utils.tileImage(g, barFill, tileMapView.screenX + 1, tileMapView.screenY + tileMapView.displayHeight - 5, j3, 4);
        } else g.drawImage(hoverOffIcon, tileMapView.screenX + tileMapView.displayWidth - 11, tileMapView.screenY + 2, 0);
      }
      if (displayTicks != 0) displayTicks--;
      // The count is drawn steadily once displayTicks reaches zero; before that it shows only on
      // blink frames.
      if (displayTicks == 0 || blinkVisible) textFont.drawText(g, "" + coinCount, originX + 15, originY + 5, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
      if (showFps && cheatMode) {
        g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        g.setColor(0, 255, 0);
        long l2 = System.currentTimeMillis();
        System.gc();
        g.drawString("free " + (Runtime.getRuntime().freeMemory() >> 10), originX, originY + 20, 0);
        g.drawString("col " + (tileMapView.targetX / tileMapView.tileWidth), originX, originY + 40, 0);
        g.drawString("mspf " + (l2 - lastFrameTime), originX, originY + 60, 0);
      }
      if (flag) {
        BaseScreen.state = 7;
        gameOverState = true;
      }
      // Sleeps for the rest of frameTimer's period measured from the last frame; if the period is
      // 100 and this frame took 30 ms, it sleeps 70 ms.
      long l3 = frameTimer.period - System.currentTimeMillis() + lastFrameTime;
      if (l3 > 0L) try {
        Thread.sleep(l3);
      } catch (Exception exception) {
      }
      lastFrameTime = System.currentTimeMillis();
    }
    // Pause bar: the left choice saves and returns to the menu, and the right choice resumes or
    // respawns.
    if (BaseScreen.state == 6) {
      g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
      g.setColor(0);
      g.fillRect(originX, barY, barWidth + 6, 16);
      textFont.drawText(g, texts[4], originX + 2, barY + 4, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
      if (blinkVisible || !gameOverState) textFont.drawText(g, texts[5], originX + areaWidth - 8 - textFont.measureWidth(texts[6]) - textFont.measureWidth(texts[5]), barY + 4, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
      if (blinkVisible || gameOverState) textFont.drawText(g, texts[6], originX + areaWidth - 2 - textFont.measureWidth(texts[6]), barY + 4, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    }
    System.gc();
  }

  /**
   * Codes either switch the screen through state or are helpers called from other branches.
   * Branches call one another, so the order of calls within a branch matters.
   */
  public final void changeState(int i) {
    // Code 0 opens the main menu with continue preselected when a save exists, and new game
    // otherwise.
    if (i == 0) {
      BaseScreen.state = 0;
      if (loadComplete) menuItem = 1;
      else menuItem = 0;
      startItem = -1;
    } else if (i == 1) {
      // A new game resets the player (2) and items (3), zeroes the score and level, resets the
      // speeds with code 19, and then starts play (5).
      changeState(2);
      changeState(3);
      coinCount = 0;
      level = 0;
      changeState(19);
      displayTicks = 0;
      changeState(5);
    } else if (i == 2) {
      hoverMode = false;
      actionX = 32;
      // Centres the 11-pixel player vertically; with an area height of 127 this gives 58.
      actionY = areaHeight - 11 >> 1;
      actionVelocityRaw = 0;
      actionVelocity = 0;
      viewStartX = 0;
      viewStartY = 0;
      animFrameCount = 100;
      phase = -1;
      checkpointIndex = -1;
    } else if (i == 3) {
      int j = itemX.length;
      while (j != 0) {
        j--;
        itemAlive[j] = true;
        int i1;
        // Only types 5 to 99 fall; each one restarts above the top, for example a 10-pixel sprite
        // with a random 30 starts at offset -160.
        if ((i1 = itemType[j] & 0xff) > 4 && i1 < 100) itemOffset[j] = (short) (-spriteFrameHeightCache[i1] - 5 * Utils.randomInRange(20, 40));
      }
    } else if (i == 4) {
      // One loading step per tick
      try {
        // A step that throws is not counted, because loadStep only advances after the step
        // returns, so it runs again on the next tick. One tick after the last step, loadState
        // becomes 3.
        if (loadStep != loadStepCount) {
          // In mode 0 without lowMemory, startLoad begins at step 5, so the menu assets load first
          // and steps 10 to 22 call loadAssets(1) to loadAssets(13). With lowMemory, only the pack
          // "i" is loaded for the splash.
          if (loadMode == 0) {
            if (loadStep == 0) {
            } else if (loadStep == 1) {
              PackedAssets.load("i");
            } else if (loadStep == 2) splashImage = PackedAssets.createFrameImage(0);
            else if (loadStep == 3) PackedAssets.clear();
            else if (loadStep == 4) {
            } else if (loadStep == 5) {
              PackedAssets.load("h");
              menuBackground = PackedAssets.createFrameImage(0);
            } else if (loadStep == 6) textFont2 = new BitmapFont(PackedAssets.createFrameImage(1), PackedAssets.decodeBlob(0));
            else if (loadStep == 7) buttonImageC = PackedAssets.createFrameImage(2);
            else if (loadStep == 8) {
              buttonImageA = PackedAssets.createFrameImage(3);
              buttonImageB = PackedAssets.createFrameImage(4);
            } else if (loadStep == 9) PackedAssets.clear();
            else loadAssets(loadStep - 9);
          } else if (loadMode == 1) loadAssets(loadStep);
          else if (loadMode == 2) {
            // Mode 2 swaps the splash for the help page assets before the help screen opens.
            if (loadStep == 1) {
              splashImage = null;
              System.gc();
              PackedAssets.load("h");
            } else if (loadStep == 2) menuBackground = PackedAssets.createFrameImage(0);
            else if (loadStep == 3) textFont2 = new BitmapFont(PackedAssets.createFrameImage(1), PackedAssets.decodeBlob(0));
            else if (loadStep == 4) buttonImageC = PackedAssets.createFrameImage(2);
            else if (loadStep == 5) {
              buttonImageA = PackedAssets.createFrameImage(3);
              buttonImageB = PackedAssets.createFrameImage(4);
            } else if (loadStep == 6) PackedAssets.clear();
          } else if (loadMode == 3) {
            // Mode 3 drops the help assets, reloads the splash and returns directly to the menu
            // with help selected.
            if (loadStep == 1) {
              menuBackground = null;
              textFont2 = null;
              buttonImageC = null;
              buttonImageA = null;
              buttonImageB = null;
              System.gc();
              PackedAssets.load("i");
            } else if (loadStep == 2) {
              splashImage = PackedAssets.createFrameImage(0);
              PackedAssets.clear();
              BaseScreen.state = 0;
              menuItem = 2;
            }
          }
          loadStep++;
        } else loadState = 3;
      } catch (Exception exception) {
      }
    } else if (i == 6) {
      // Reads the fields in exactly the order changeState(16) writes them, including items in
      // descending index order. Speeds are recomputed as soon as level is known.
      try {
        byte abyte0[] = BaseScreen.recordStore.getRecord(1);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(abyte0);
        DataInputStream in = new DataInputStream(byteStream);
        coinCount = in.readInt();
        level = in.readInt();
        changeState(19);
        viewStartX = in.readInt();
        viewStartY = in.readInt();
        actionX = in.readInt();
        actionY = in.readInt();
        actionVelocityRaw = in.readInt();
        actionVelocity = in.readInt();
        phase = in.readInt();
        animFrameCount = in.readInt();
        groundY = in.readInt();
        hoverMode = in.readBoolean();
        checkpointIndex = in.readInt();
        bgOffsetX = in.readInt();
        bgOffsetY = in.readInt();
        checkpointPlayerX = in.readInt();
        checkpointPlayerY = in.readInt();
        int l = savedItemOffsets.length;
        while (l != 0) {
          l--;
          itemOffset[l] = in.readShort();
          itemMovingDown[l] = in.readBoolean();
          itemAlive[l] = in.readBoolean();
          itemFrame[l] = in.readByte();
          savedItemOffsets[l] = in.readShort();
          savedItemDirections[l] = in.readBoolean();
          savedItemAlive[l] = in.readBoolean();
          savedItemFrames[l] = in.readByte();
        }
        System.gc();
      } catch (Exception exception1) {
        loadComplete = false;
        return;
      }
      changeState(5);
    } else if (i == 5) {
      // Fills both map buffers before play: it renders the first screen at viewStartX, swaps, and
      // renders the next screen one viewWidth further on. Only then does it scroll to the vertical
      // start and recompute the visible item window.
      gameRunning = true;
      tileMapView.setView(viewStartX, 0);
      tileMapView.renderUntil(0L);
      tileMapView.moveTo(viewStartX, 0);
      tileMapView.swapBuffers();
      tileMapView.setView(viewStartX + tileMapView.viewWidth, 0);
      tileMapView.renderUntil(0L);
      tileMapView.moveTo(viewStartX, viewStartY);
      changeState(14);
      keyRepeatTimer.restart();
      frameTimer.restart();
      scrollTimer.restart();
      BaseScreen.state = 5;
    } else if (i == 7) {
      // Returning to the menu: if the splash was dropped for a low-memory game, it frees the game
      // assets and reloads the menu in mode 0. Without lowMemory, menu assets are loaded once if
      // missing.
      if (splashImage == null) {
        if (tileMapView != null) changeState(11);
        BaseScreen.state = -1;
        startLoad(0, 0);
      } else if (!lowMemory && menuBackground == null) startLoad(0, 0);
      else changeState(0);
    } else if (i == 8) {
      menuColumn = 2;
      menuPage = 0;
      startItem = 0;
      BaseScreen.state = 13;
    } else if (i == 9) {
      // loadState is cleared first so that input and later loads work again, and then play
      // continues according to the mode that finished. Mode 1 calls code 1 and then either starts
      // play again (arg 0) or loads the save (arg 1).
      loadState = 0;
      if (loadMode == 0) changeState(0);
      else if (loadMode == 1) {
        changeState(1);
        if (loadArg == 0) changeState(5);
        else if (loadArg == 1) changeState(6);
      } else if (loadMode == 2) changeState(8);
    } else if (i == 10) {
      // Left and right wrap around the four menu items and skip continue when no save exists; for
      // example, left from help goes to continue, or to new game if there is no save.
      if (BaseScreen.state == 0) {
        if (keyStates[2] || digitKeyStates[4]) {
          if (menuItem == 0) menuItem = 3;
          else menuItem--;
          if (menuItem == 1 && !loadComplete) menuItem--;
        } else if (keyStates[3] || digitKeyStates[6]) {
          if (menuItem == 3) menuItem = 0;
          else menuItem++;
          if (menuItem == 1 && !loadComplete) menuItem++;
        } else if (keyStates[4] || digitKeyStates[5]) {
          if (menuItem == 0 || menuItem == 1 && !loadComplete) {
            if (lowMemory) startLoad(1, 0);
            else changeState(1);
          } else if (menuItem == 1) {
            if (lowMemory) startLoad(1, 1);
            else changeState(6);
          } else if (menuItem == 2) {
            if (lowMemory) startLoad(2, 0);
            else changeState(8);
          } else if (menuItem == 3) {
            onDestroy();
            midlet.notifyDestroyed();
          }
        }
      } else if (BaseScreen.state == 13) {
        // Confirming on the left or right column turns the page with wrap-around across pages 0 to
        // 3 and sets startItem so that it is redrawn; the middle column returns to the menu.
        if (keyStates[2] || digitKeyStates[4]) {
          if (menuColumn == 0) menuColumn = 2;
          else menuColumn--;
        } else if (keyStates[3] || digitKeyStates[6]) {
          if (menuColumn == 2) menuColumn = 0;
          else menuColumn++;
        } else if (keyStates[4] || digitKeyStates[5]) {
          if (menuColumn == 0) {
            if (menuPage == 0) menuPage = 3;
            else menuPage--;
            startItem = menuPage;
          } else if (menuColumn == 2) {
            if (menuPage == 3) menuPage = 0;
            else menuPage++;
            startItem = menuPage;
          } else if (lowMemory) startLoad(3, 0);
          else {
            BaseScreen.state = 0;
            menuItem = 2;
          }
        }
      } else if (BaseScreen.state == 6) {
        // In the pause bar, the right choice resumes play or respawns after the explosion. The
        // left choice saves and leaves for the menu while alive, and otherwise goes to the
        // game-over bar.
        if (keyStates[4] || digitKeyStates[5]) {
          if (gameOverState) {
            if (phase == -1) {
              BaseScreen.state = 5;
              onShow();
            } else changeState(18);
          } else if (phase == -1) {
            changeState(16);
            changeState(7);
          } else {
            BaseScreen.state = 7;
            gameOverState = true;
          }
        }
      } else if (BaseScreen.state == 5) {
        if (phase == -1) {
          // Digit 0 pauses. Digit 1 toggles hover, which can only switch on while reserve remains
          // and which locks groundY at the current height.
          if (digitKeyStates[0]) {
            onHide();
            BaseScreen.state = 6;
            gameOverState = true;
          }
          if (digitKeyStates[1]) {
            if (hoverMode) hoverMode = false;
            else if (animFrameCount > 0) {
              hoverMode = true;
              groundY = actionY;
            }
          }
          if (cheatMode) {
            if (digitKeyStates[3]) coinCount += 10;
            if (digitKeyStates[7]) autoScrollActive = !autoScrollActive;
            if (digitKeyStates[9]) {
              // Jump to the next gate ahead of the view
              int j1 = 100000;
              int j2 = 0;
              int k3 = 0;
              int l4 = itemX.length;
              while (l4 != 0) {
                l4--;
                int k1;
                if ((itemType[l4] & 0xff) == 100 && (k1 = itemX[l4] - tileMapView.targetX) > 0 && k1 < j1) {
                  j1 = k1;
                  k3 = itemY[l4] + (itemOffset[l4] - 11 >> 1);
                }
              }
              if (j1 != 100000) {
                actionX = 0;
                actionY = k3;
                viewStartX = tileMapView.targetX + j1;
                changeState(5);
              }
            }
          }
        }
      } else if (BaseScreen.state == 7 && (keyStates[4] || digitKeyStates[5])) {
        // On the game-over bar, the right choice starts a new game and the left choice erases the
        // save before returning to the menu.
        if (gameOverState) changeState(1);
        else {
          clearSave();
          changeState(7);
        }
      }
      // Left or right flips the choice on both bars; the return ends the handling for this call.
      if ((BaseScreen.state == 6 || BaseScreen.state == 7) && (keyStates[2] || digitKeyStates[4] || keyStates[3] || digitKeyStates[6])) {
        gameOverState = !gameOverState;
        return;
      }
    } else if (i == 11) {
      // Frees everything the game holds so that a low-memory device can reload the menu assets.
      changeState(12);
      tileMapView = null;
      playerImage = null;
      shadowImage = null;
      hurtImage = null;
      glowImage = null;
      animFrames = null;
      explodeFrames = null;
      popFrames = null;
      altPopFrames = null;
      hoverOnIcon = null;
      hoverOffIcon = null;
      barFill = null;
      titleImage = null;
      pauseImage = null;
      int l = animCycleFrames.length;
      while (l != 0) {
        l--;
        spriteFrameCache[l] = null;
      }
      actionMasks = null;
      System.gc();
      return;
    } else if (i == 12) {
      itemX = null;
      itemY = null;
      itemOffset = null;
      itemMovingDown = null;
      itemAlive = null;
      itemVisible = null;
      itemType = null;
      itemFrame = null;
      savedItemOffsets = null;
      savedItemDirections = null;
      savedItemAlive = null;
      savedItemFrames = null;
      return;
    } else if (i == 13) {
      loadTileMap = null;
      loadInputData = null;
      loadBackgroundImage = null;
      loadTileImage = null;
      System.gc();
      return;
    } else if (i == 14) {
      // Searches forward from index 0 for the first live item overlapping the view and backward
      // from the end for the last one. Gates use gateWidth and other items use the width of type
      // 0. If none is found, the window is first 0 and last -1, which is empty.
      int k = 0;
      int i2 = tileMapView.targetX;
      int l2 = tileMapView.displayWidth;
      firstVisibleItem = 0;
      lastVisibleItem = savedItemOffsets.length - 1;
      boolean found = false;
      while (!found) {
        if (itemAlive[firstVisibleItem]) {
          short word0 = itemX[firstVisibleItem];
          int i5 = (itemType[firstVisibleItem] & 0xff) == 100 ? gateWidth : spriteFrameWidthCache[0];
          found = word0 + i5 > i2 && word0 < i2 + l2;
        } else found = false;
        if (!found) firstVisibleItem++;
        if (firstVisibleItem == itemX.length) {
          firstVisibleItem = 0;
          found = true;
        }
      }
      found = false;
      while (!found) {
        if (itemAlive[lastVisibleItem]) {
          short word1 = itemX[lastVisibleItem];
          int j5 = (itemType[lastVisibleItem] & 0xff) == 100 ? gateWidth : spriteFrameWidthCache[0];
          found = word1 + j5 > i2 && word1 < i2 + l2;
        } else found = false;
        if (!found) lastVisibleItem--;
        if (lastVisibleItem == -1) found = true;
      }
      changeState(20);
      return;
    } else if (i == 15) {
      // Build the item lists sorted by x position from the map's object groups
      int count;
      // Builds the item arrays in ascending x order by repeated selection over the group rows.
      // Each row is [type, x high byte, x low byte, y, extra].
      savedItemOffsets = new short[count = tileMapView.groupCount];
      savedItemDirections = new boolean[count];
      savedItemAlive = new boolean[count];
      savedItemFrames = new byte[count];
      itemX = new short[count];
      itemY = new byte[count];
      itemOffset = new short[count];
      itemMovingDown = new boolean[count];
      itemAlive = new boolean[count];
      itemVisible = new boolean[count];
      itemType = new byte[count];
      itemFrame = new byte[count];
      int filled = 0;
      int k3 = 0;
      int j5 = -1;
      // Each pass adds directly every row whose x equals the current position, except the row
      // picked last pass, and finds the smallest larger x as the next pick. For rows with x 5, 5
      // and 9, the first pass picks one 5, the next pass adds the other 5 and picks 9, and the
      // third pass adds nothing more and ends.
      while (filled != count) {
        int best = -1;
        int k5 = 1000000;
        int k = count;
        while (k != 0) {
          if (--k == j5) continue;
          int l5;
          if ((l5 = (tileMapView.groupData[k][2] & 0xff) + ((tileMapView.groupData[k][1] & 0xff) << 8) - k3) == 0) {
            itemType[filled] = tileMapView.groupData[k][0];
            itemX[filled] = (short) k3;
            byte byte0 = tileMapView.groupData[k][3];
            itemAlive[filled] = true;
            int j7;
            // Gates store their gap from the fifth byte, falling types start at y 0 with offsets
            // set later by code 3, and other types get a random bob and a random start frame.
            if ((j7 = tileMapView.groupData[k][0] & 0xff) == 100) {
              itemY[filled] = byte0;
              itemOffset[filled] = (short) (tileMapView.groupData[k][4] & 0xff);
            } else if (j7 > 4) {
              itemY[filled] = 0;
            } else {
              itemY[filled] = byte0;
              itemOffset[filled] = (short) Utils.randomInRange(-2, 2);
              itemFrame[filled] = (byte) Utils.randomInRange(0, (animCycleFrames[tileMapView.groupData[k][0] & 0xff] << 1) - 2);
            }
            filled++;
            continue;
          }
          if (l5 > 0 && l5 < k5) {
            k5 = l5;
            best = k;
          }
        }
        if (best != -1) {
          k3 += k5;
          itemType[filled] = tileMapView.groupData[best][0];
          itemX[filled] = (short) k3;
          byte byte1 = tileMapView.groupData[best][3];
          itemAlive[filled] = true;
          int k7;
          if ((k7 = tileMapView.groupData[best][0] & 0xff) == 100) {
            itemY[filled] = byte1;
            itemOffset[filled] = (short) (tileMapView.groupData[best][4] & 0xff);
          } else if (k7 > 4) {
            itemY[filled] = 0;
          } else {
            itemY[filled] = byte1;
            itemOffset[filled] = (short) Utils.randomInRange(-2, 2);
            itemFrame[filled] = (byte) Utils.randomInRange(0, (animCycleFrames[tileMapView.groupData[best][0] & 0xff] << 1) - 2);
          }
          j5 = best;
          filled++;
        }
      }
      // The group data is no longer needed once the items are built.
      tileMapView.groupData = null;
      return;
    } else if (i == 16) {
      try {
        // Record layout: 17 header fields, then 10 bytes per item written from the highest index
        // down, which changeState(6) reads back in the same order. The current scroll position is
        // stored where the loader expects viewStartX and viewStartY.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        out.writeInt(coinCount);
        out.writeInt(level);
        out.writeInt(tileMapView.targetX);
        out.writeInt(tileMapView.targetY);
        out.writeInt(actionX);
        out.writeInt(actionY);
        out.writeInt(actionVelocityRaw);
        out.writeInt(actionVelocity);
        out.writeInt(phase);
        out.writeInt(animFrameCount);
        out.writeInt(groundY);
        out.writeBoolean(hoverMode);
        out.writeInt(checkpointIndex);
        out.writeInt(bgOffsetX);
        out.writeInt(bgOffsetY);
        out.writeInt(checkpointPlayerX);
        out.writeInt(checkpointPlayerY);
        int k4 = savedItemOffsets.length;
        while (k4 != 0) {
          k4--;
          out.writeShort(itemOffset[k4]);
          out.writeBoolean(itemMovingDown[k4]);
          out.writeBoolean(itemAlive[k4]);
          out.writeByte(itemFrame[k4]);
          out.writeShort(savedItemOffsets[k4]);
          out.writeBoolean(savedItemDirections[k4]);
          out.writeBoolean(savedItemAlive[k4]);
          out.writeByte(savedItemFrames[k4]);
        }
        byte abyte1[] = byteStream.toByteArray();
        BaseScreen.recordStore.setRecord(1, abyte1, 0, abyte1.length);
        loadComplete = true;
      } catch (Exception exception2) {
      }
      return;
    } else if (i == 17) {
      // Remember the item state and player position at the reached gate
      int l = savedItemOffsets.length;
      while (l != 0) {
        l--;
        int i4;
        if ((i4 = itemType[l] & 0xff) > 4 && i4 < 100) savedItemOffsets[l] = (short) (-spriteFrameHeightCache[i4] - 5 * Utils.randomInRange(20, 40));
        else savedItemOffsets[l] = itemOffset[l];
        savedItemDirections[l] = itemMovingDown[l];
        savedItemAlive[l] = itemAlive[l];
        savedItemFrames[l] = itemFrame[l];
      }
      bgOffsetX = tileMapView.targetX;
      bgOffsetY = tileMapView.targetY;
      // The spawn point is the gate's left edge in view coordinates, vertically centred in its
      // gap.
      checkpointPlayerX = itemX[checkpointIndex] - bgOffsetX;
      checkpointPlayerY = itemY[checkpointIndex] + (itemOffset[checkpointIndex] - 11 >> 1);
      return;
    } else if (i == 18) {
      // A respawn costs 2 coins and makes the counter blink for 30 frames. Without a checkpoint,
      // only the player is reset, with the view starting at 0.
      coinCount -= 2;
      displayTicks = 30;
      if (checkpointIndex == -1) changeState(2);
      else {
        int i1 = savedItemOffsets.length;
        while (i1 != 0) {
          i1--;
          itemOffset[i1] = savedItemOffsets[i1];
          itemMovingDown[i1] = savedItemDirections[i1];
          // Items of type 0 keep their current alive flag, so coins collected after the checkpoint
          // stay collected.
          if ((itemType[i1] & 0xff) != 0) itemAlive[i1] = savedItemAlive[i1];
          itemFrame[i1] = savedItemFrames[i1];
        }
        animFrameCount = 100;
        hoverMode = false;
        viewStartX = bgOffsetX;
        viewStartY = bgOffsetY;
        actionX = checkpointPlayerX;
        actionY = checkpointPlayerY;
        actionVelocityRaw = 0;
        actionVelocity = 0;
        phase = -1;
      }
      changeState(5);
      return;
    } else if (i == 19) {
      // Both speeds scale by (2 + level)/2: level 0 keeps 3200, level 1 gives 4800 and level 2
      // gives 6400.
      actionVSpeed = 3200 * (2 + level) >> 1;
      actionVAccel = 7000 * (2 + level) >> 1;
      return;
    } else if (i == 20) {
      // Recomputes visibility inside the window and moves firstVisibleItem past each leading item
      // that is no longer visible. It then looks at most 30 items past the window and extends
      // lastVisibleItem to the furthest one that is visible.
      int l1 = 0;
      int i2 = tileMapView.targetX;
      int k2 = tileMapView.displayWidth;
      for (int l3 = firstVisibleItem; l3 <= lastVisibleItem; l3++) {
        if (itemAlive[l3]) {
          short word2 = itemX[l3];
          int l5 = (itemType[l3] & 0xff) == 100 ? gateWidth : spriteFrameWidthCache[0];
          itemVisible[l3] = word2 + l5 > i2 && word2 < i2 + k2;
        } else itemVisible[l3] = false;
        if (!itemVisible[l3] && l3 == firstVisibleItem) firstVisibleItem++;
      }
      int end;
      if ((end = lastVisibleItem + 1 + 30) > itemX.length) end = itemX.length;
      for (int l3 = lastVisibleItem + 1; l3 != end; l3++) {
        if (itemAlive[l3]) {
          short word3 = itemX[l3];
          int i6 = (itemType[l3] & 0xff) == 100 ? gateWidth : spriteFrameWidthCache[0];
          itemVisible[l3] = word3 + i6 > i2 && word3 < i2 + k2;
        } else itemVisible[l3] = false;
        if (itemVisible[l3]) lastVisibleItem = l3;
      }
    }
  }

  /**
   * Runs once per tick: it moves the loading state machine forward, applies player physics, steps
   * the blink cycle and the repeated input, and scrolls the map.
   */
  public final void update() {
    if (loadState == 1) changeState(4);
    if (loadState == 3) changeState(9);
    if (BaseScreen.state == 5 && gameRunning && phase == -1) {
      if (hoverMode && !cheatMode) {
        animFrameCount--;
        if (animFrameCount == 0) hoverMode = false;
      }
      // At level 0, gravity adds 320 and thrust subtracts 700 per tick, so holding thrust climbs
      // at a net 380 per tick until the clamp.
      actionVelocityRaw += actionVSpeed / 10;
      if (hoverMode) {
        // Hover snaps the player to groundY when already within 2 pixels and nearly still.
        // Otherwise it brakes a fast fall just above groundY and pushes up when below it.
        if (Math.abs(actionVelocityRaw) < 1000 && Math.abs(actionY - groundY) < 3) {
          actionVelocityRaw = 0;
          actionY = groundY;
        } else {
          if (actionVelocityRaw > 1000 && actionY < groundY && actionY + 5 > groundY) actionVelocityRaw -= actionVAccel / 10;
          if (actionY > groundY && actionVelocityRaw > -1000) actionVelocityRaw -= actionVAccel / 10;
        }
      } else if (keyStates[0] || keyStates[4] || digitKeyStates[2] || digitKeyStates[5]) actionVelocityRaw -= actionVAccel / 10;
      if (actionVelocityRaw > 13000) actionVelocityRaw = 13000;
      if (actionVelocityRaw < -13000) actionVelocityRaw = -13000;
      if (keyStates[2] || digitKeyStates[4]) {
        actionX -= 2;
        if (actionX < 0) actionX = 0;
      }
      if (keyStates[3] || digitKeyStates[6]) {
        actionX += 2;
        if (actionX + 24 > areaWidth) actionX = areaWidth - 24;
      }
      int i1;
      // Each scroll period adds one twentieth of the speed in thousandths of a pixel; at a speed
      // of 4000, each period adds 200, so the player moves one pixel every 5 periods and keeps the
      // remainder.
      if ((i1 = scrollTimer.takePeriods()) > 0) {
        actionVelocity += i1 * actionVelocityRaw / 20;
        int dy;
        if ((dy = actionVelocity / 1000) != 0) {
          actionY += dy;
          actionVelocity -= dy * 1000;
        }
        if (actionY < 0) {
          actionY = 0;
          actionVelocityRaw = 0;
        }
        if (actionY + 11 > tileMapView.pixelHeight) {
          actionY = tileMapView.pixelHeight - 11;
          actionVelocityRaw = 0;
        }
      }
    }
    if (blinkTimer.takePeriods() > 0) {
      // blinkStep bounces between 0 and blinkMax, and blinkVisible flips at each end.
      if (blinkStep == blinkMax) {
        blinkDir = -1;
        blinkVisible = !blinkVisible;
      }
      if (blinkStep == 0) {
        blinkDir = 1;
        blinkVisible = !blinkVisible;
      }
      blinkStep += blinkDir;
    }
    if (keyRepeatTimer.takePeriods() > 0 && loadState == 0) changeState(10);
    if (BaseScreen.state == 5 && gameRunning) {
      // Near the map's end, the scroll wraps back by (pixelWidth minus 144), items respawn, the
      // level rises and play restarts; for example, a 2000-pixel map wraps at 1856 to 0.
      if (tileMapView.targetX >= tileMapView.pixelWidth - 144) {
        changeState(3);
        viewStartX = tileMapView.targetX + 144 - tileMapView.pixelWidth;
        level++;
        checkpointIndex = -1;
        changeState(19);
        changeState(5);
      }
      // The map scrolls 2 pixels per tick. When renderState is negative and fewer than 48 buffered
      // pixels remain past the display's right edge, the next buffer is requested 16 pixels before
      // the current buffer's end.
      tileMapView.moveTo(tileMapView.targetX + 2, tileMapView.targetY);
      changeState(20);
      if (tileMapView.renderState < 0 && tileMapView.bufferOriginX + tileMapView.viewWidth - tileMapView.targetX - tileMapView.displayWidth < 48) tileMapView.setView(tileMapView.bufferOriginX + tileMapView.viewWidth - 16, 0);
      // While the explosion plays, the player moves left with the scroll so that it stays at the
      // same map position.
      if (phase != -1) actionX -= 2;
    }
  }

  public final void startLoad(int mode, int arg) {
    // Ignored while another load is running; each mode sets how many steps run, and mode 0 begins
    // at step 5 when memory allows.
    if (loadState != 0) return;
    loadState = 1;
    loadMode = mode;
    loadArg = arg;
    loadStep = 0;
    if (loadMode == 0) {
      if (!lowMemory) {
        loadStepCount = 23;
        loadStep = 5;
      } else loadStepCount = 4;
    } else if (loadMode == 1) loadStepCount = 14;
    else if (loadMode == 2) loadStepCount = 7;
    else if (loadMode == 3) loadStepCount = 3;
  }

  /**
   * Handles a key press at once and then restarts the repeat timer with startTime moved 550 later,
   * so held keys do not repeat right away.
   */
  public final void onKey(int key) {
    if (key == KEY_NUM3) showFps = !showFps;
    if (BaseScreen.state == 0 && menuItem == 2) {
      if (key == cheatKeys[cheatStep]) {
        cheatStep++;
        if (cheatStep == cheatKeys.length) {
          cheatStep = 0;
          cheatMode = true;
          autoScrollActive = false;
          BaseScreen.state = -1;
          if (lowMemory) startLoad(1, 0);
          else changeState(1);
        }
      } else cheatStep = 0;
    }
    // Every key press goes through the same input handler as repeated input.
    changeState(10);
    keyRepeatTimer.restart();
    keyRepeatTimer.startTime += 550L;
  }

  /**
   * Stops gameplay drawing until onShow or a resume choice sets it again.
   */
  public final void onHide() {
    gameRunning = false;
  }

  /**
   * Restarts the timers so that hidden time does not count as scroll periods or frame time, and
   * repaints the current help page.
   */
  public final void onShow() {
    firstPaint = true;
    if (BaseScreen.state == 5) {
      gameRunning = true;
      scrollTimer.restart();
      keyRepeatTimer.restart();
      frameTimer.restart();
    }
    if (BaseScreen.state == 13) startItem = menuPage;
  }

  public final void onDestroy() {
    // Saves on exit only while the player is alive or has enough coins to respawn.
    if (BaseScreen.state == 5 && (phase == -1 || coinCount >= 2)) changeState(16);
    BaseScreen.state = -5;
  }

  /**
   * Loads the game assets one step at a time; steps must run in order because later steps use
   * buffers and values set by earlier ones.
   */
  public final void loadAssets(int step) {
    System.gc();
    if (step == 0) {
      splashImage = null;
      System.gc();
    } else if (step == 1) PackedAssets.load("m3");
    else if (step == 2) {
      loadInputData = PackedAssets.decodeBlob(0);
      // Map header bytes 0 and 1 and bytes 2 and 3 are big-endian 16-bit column and row counts, so
      // bytes 1 and 44 give 300.
      mapCols = ((loadInputData[0] & 0xff) << 8) + (loadInputData[1] & 0xff);
      mapRows = ((loadInputData[2] & 0xff) << 8) + (loadInputData[3] & 0xff);
      tileSize = loadInputData[4] & 0xff;
      tileBytes = loadInputData[5] & 0xff;
    } else if (step == 3) {
      PackedAssets.clear();
      PackedAssets.load("m1");
      loadImageWidth = PackedAssets.frameInfo[0] & 0xff;
      // Tiles per row of the tile sheet; a 64-pixel sheet with 16-pixel tiles holds 4, and rowSkip
      // is then 48.
      loadImageBytesRow = loadImageWidth / tileSize;
      rowSkip = loadImageWidth - tileSize;
      tileTypeCount = -1;
      // Scans bytes 10 to 9+mapCols*mapRows of the map blob for the largest tile index, so that
      // one mask is made per tile type in use.
      for (int j = 9 + mapCols * mapRows; j != 9; j--) {
        if ((loadInputData[j] & 0xff) > tileTypeCount) tileTypeCount = loadInputData[j] & 0xff;
      }
      tileTypeCount++;
    } else if (step == 4) {
      loadTileImage = PackedAssets.createFrameImage(0);
      loadTileMap = PackedAssets.decodeFrame(0);
    } else if (step == 5) {
      PackedAssets.clear();
      PackedAssets.load("m2");
      loadBackgroundImage = PackedAssets.createFrameImage(0);
    } else if (step == 6) PackedAssets.clear();
    else if (step == 7) {
      // Every mask starts zeroed before solid pixels are set.
      maskRowBytes = tileSize >> 3;
      if ((tileSize & 7) != 0) maskRowBytes++;
      actionMasks = new byte[tileTypeCount][maskRowBytes * tileBytes];
      int k = tileTypeCount;
      while (k != 0) {
        k--;
        int l = maskRowBytes * tileBytes;
        while (l != 0) {
          l--;
          actionMasks[k][l] = 0;
        }
      }
      // Pixels with a palette index of 6 or more are solid
      int tile = tileTypeCount;
      while (--tile != -1) {
        // Finds the tile's top-left pixel on the sheet; with 4 tiles per row and 16 by 16 tiles,
        // tile 5 starts at x 16, y 16.
        tileOriginX = tile % loadImageBytesRow * tileSize;
        tileOriginY = tile / loadImageBytesRow * tileBytes;
        loadPixIndex = tileOriginX + tileOriginY * loadImageWidth;
        maskOffset = 0;
        rowsLeft = tileBytes;
        while (rowsLeft != 0) {
          rowsLeft--;
          pixelX = 0;
          while (pixelX != tileSize) {
            pixelValue = loadTileMap[loadPixIndex] & 0xff;
            // Bits are set lowest bit first within each byte, in the same order isTileSolid tests
            // them.
            if (pixelValue >= 6) actionMasks[tile][maskOffset + (pixelX >> 3)] |= 1 << (pixelX & 7);
            loadPixIndex++;
            pixelX++;
          }
          maskOffset += maskRowBytes;
          loadPixIndex += rowSkip;
        }
      }
    } else if (step == 8) {
      try {
        // The buffer is one play area plus 32 pixels wide and as tall as the map; a failure here
        // is swallowed.
        tileMapView = new TileMapView(originX, originY, areaWidth, areaHeight, loadTileImage, loadBackgroundImage, loadInputData, areaWidth + 32, mapRows * tileBytes, 10, false);
      } catch (Exception exception) {
      }
      // Frees the loading buffers now that the view has taken what it needs.
      changeState(13);
    } else if (step == 9) changeState(15);
    else if (step == 10) {
      PackedAssets.load("m");
      loadMemIndex = 0;
      // Frames of a type follow one another in the pack, and frameInfo holds 3 bytes per frame, of
      // which the first two are width and height; each type's size comes from its first frame.
      for (int l3 = 0; l3 != animCycleFrames.length; l3++) {
        spriteFrameCache[l3] = new Image[animCycleFrames[l3]];
        spriteFrameWidthCache[l3] = PackedAssets.frameInfo[loadMemIndex * 3] & 0xff;
        spriteFrameHeightCache[l3] = PackedAssets.frameInfo[loadMemIndex * 3 + 1] & 0xff;
        for (int l5 = 0; l5 != animCycleFrames[l3]; l5++)
          spriteFrameCache[l3][l5] = PackedAssets.createFrameImage(loadMemIndex++);
      }
      PackedAssets.clear();
    } else if (step == 11) {
      loadMemIndex = 0;
      try {
        // Resources are named by a running number: 0 is the player, 1 and 2 are the title and
        // pause images, 3 to 9 the explosion and 10 to 17 the gate frames.
        playerImage = Image.createImage("/" + loadMemIndex++);
        System.gc();
        titleImage = Image.createImage("/" + loadMemIndex++);
        System.gc();
        pauseImage = Image.createImage("/" + loadMemIndex++);
        System.gc();
        explodeFrames = new Image[7];
        System.gc();
        for (int i1 = 0; i1 != 7; i1++) {
          explodeFrames[i1] = Image.createImage("/" + loadMemIndex++);
          System.gc();
        }
        animFrames = new Image[8];
        for (int j1 = 0; j1 != 8; j1++) {
          animFrames[j1] = Image.createImage("/" + loadMemIndex++);
          System.gc();
        }
        gateWidth = animFrames[0].getWidth();
        gateHeight = animFrames[0].getHeight();
        altPopFrames = new Image[3];
        popFrames = new Image[3];
        // Pop frames take the next 3 numbers and alt pop frames the 3 after, 18 to 20 and 21 to
        // 23; the index then moves past both sets, to 24 for the icons.
        for (int k2 = 0; k2 != 3; k2++) {
          popFrames[k2] = Image.createImage("/" + loadMemIndex);
          altPopFrames[k2] = Image.createImage("/" + (loadMemIndex + 3));
          loadMemIndex++;
        }
        loadMemIndex += 3;
        hoverOnIcon = Image.createImage("/" + loadMemIndex++);
        hoverOffIcon = Image.createImage("/" + loadMemIndex++);
        barFill = Image.createImage("/" + loadMemIndex++);
        hurtImage = Image.createImage("/" + loadMemIndex++);
        shadowImage = Image.createImage("/" + loadMemIndex++);
        glowImage = Image.createImage("/" + loadMemIndex++);
      } catch (Exception exception3) {
      }
    }
  }

  public PlayScreen(WMidlet m, String name) {
    super(m, name);
    // Runs collection before measuring free memory so that lowMemory reflects what can actually be
    // used.
    System.gc();
    Runtime.getRuntime().freeMemory();
    System.gc();
    lowMemory = Runtime.getRuntime().freeMemory() < 180000L;
    // Centres a 128 by 127 area; a 176 by 208 screen gives an origin of 24, 40.
    originX = BaseScreen.screenWidth - 128 >> 1;
    originY = BaseScreen.screenHeight - 127 >> 1;
    areaWidth = BaseScreen.screenWidth;
    areaHeight = BaseScreen.screenHeight;
    if (areaWidth > 128) areaWidth = 128;
    if (areaHeight > 127) areaHeight = 127;
    fullScreen = false;
    if (originX <= 0) {
      originX = 0;
      fullScreen = true;
    }
    if (originY <= 0) {
      originY = 0;
      fullScreen = true;
    }
    BaseScreen.clearBackground = false;
    BaseScreen.bgRed = 0;
    BaseScreen.bgGreen = 0;
    BaseScreen.bgBlue = 0;
    barWidth = areaWidth - 6;
    blinkMax = 2;
    barY = originY + areaHeight - 16;
    cheatMode = false;
    autoScrollActive = true;
    // Loads the splash, the bar and arrow images and the main font from the pack "i", and then
    // opens the menu through code 7, which may start further loading.
    PackedAssets.load("i");
    texts = Utils.readLines("t");
    splashImage = PackedAssets.createFrameImage(0);
    barIcon = PackedAssets.createFrameImage(1);
    actionDownImage = PackedAssets.createFrameImage(3);
    actionUpImage = PackedAssets.createFrameImage(4);
    textFont = new BitmapFont(PackedAssets.createFrameImage(2), PackedAssets.decodeBlob(0));
    PackedAssets.clear();
    changeState(7);
  }

  public final void clearSave() {
    try {
      // Overwriting record 1 with a single byte is what loadState reads as no save.
      BaseScreen.recordStore.setRecord(1, new byte[1], 0, 1);
    } catch (Exception exception) {
    }
    loadComplete = false;
  }

}
