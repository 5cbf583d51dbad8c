/*
 * Runs a side-scrolling game inside a panel of at most 128 by 127 pixels. The terrain scrolls 2
 * pixels per tick while the player steers a car with gravity, thrust and an energy-limited hover
 * boost, collects pickups, avoids hazards and terrain, and passes gates that act as checkpoints.
 * update() runs one load step per tick, then car physics, then camera movement. drawGame() paints
 * the current screen; during play it also advances object animation and detects pickups, crashes
 * and gates. Key presses and periodic polling both go through enterState(10). Static arrays
 * indexed by object number hold the level objects sorted by x, plus a snapshot used to restore the
 * last checkpoint; record 1 holds a saved game and record 2 the volumes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that runs the splash, menus, help pages, settings, staged loading and the scrolling game.
 * Almost all state is static. enterState(type) performs each action or transition, update() runs
 * once per tick, and drawGame() paints what the current state needs.
 */
public final class GameScreen extends BaseScreen {

    /**
     * Time at which the previous play frame finished painting; drawGame sleeps against it to hold
     * frameTimer.period per frame, and the debug overlay shows the difference as milliseconds per
     * frame.
     */
    public long frameStartMillis;
    public static int loadStep;
    public static int loadStepCount;
    public static int subMode;
    public static int loadKind;
    /**
     * 0 when no load runs, 1 while update() performs one enterState(4) step per tick, and 3 once
     * the final step is reached, which makes the next update() call enterState(9); drawGame shows
     * only the progress bar while it is non-zero.
     */
    public static int loadState = 0;

    public static BitmapFont smallFont;

    public int mapCols;
    public int mapRows;
    public int tileW;
    public int tileH;
    public byte[] tilePixels;
    public byte[] levelData;
    public int sheetWidth;
    public int tilesPerRow;
    public int srcIndex;
    public int tileX;
    public int tileY;
    public int column;
    public int rowCounter;
    public int pixelValue;
    public int rowSkip;
    public int imageIndex;
    public Image spriteSheet;
    public Image tileSheet;
    public int byteOffset;
    /**
     * One bit mask per tile index, built in loadResource step 7; each tile row uses maskRowBytes
     * bytes, and bit n of a byte covers column n of that group of eight.
     */
    public static byte[][] collisionMasks;
    public static int maskRowBytes;
    /**
     * Set when record 1 holds more than one byte; it enables the menu item at menuIndex 1.
     */
    public static boolean hasSave = false;
    public static int playerX;
    public static int playerY;
    /**
     * Positive is downward; each scroll period adds velocityY / 20 to subPixelY, and every 1000 of
     * subPixelY moves the car one pixel.
     */
    public static int velocityY;
    public static int subPixelY;
    /**
     * Each tick adds gravity / 10 and subtracts thrust / 10 while climbing; enterState(19)
     * rescales both for each lap.
     */
    public static int gravity = 3200;
    public static int thrust = 7000;
    public static int levelCount;
    public static Image carImage;
    public static Image dustIdle;
    public static Image dustMoving;
    public static Image thrustFlame;
    public static Image titleImage;
    public static Image bannerImage;
    public static int tileTypeCount;
    /**
     * Frames left during which the coin count blinks; set to 30 when a continue is bought.
     */
    public static int messageTimer;
    /**
     * Boost energy, capped at 256 by fuel pickups and drained by one per tick while boosting.
     */
    public static int energy;
    public static int coins;
    public static boolean boosting;
    /**
     * Car y that boosting holds the car at, taken when boost is switched on.
     */
    public static int targetY;
    /**
     * -1 while the car is intact; 0 to 6 index the explosion frame drawn next, and 7 means the
     * explosion has finished.
     */
    public static int animState;
    public static boolean gameRunning;
    /**
     * Which of the two options the pause and end prompts have selected; left and right flip it.
     */
    public static boolean confirmPending;
    /**
     * Snapshot of the per-object state taken at the last checkpoint gate, with the same length and
     * order as the object arrays.
     */
    public static short[] savedOffsetY;
    public static boolean[] savedDirection;
    public static boolean[] savedActive;
    public static byte[] savedFrame;
    public static int checkpointCameraX;
    public static int checkpointCameraY;
    public static int checkpointPlayerX;
    public static int checkpointPlayerY;
    /**
     * Index of the gate last passed, or -1 for none; it stops the same gate from retaking the
     * snapshot every frame it touches the car.
     */
    public static int checkpointObject;
    /**
     * Per-object data in ascending x order, built by enterState(15). objectOffsetY holds a gate's
     * height, or the bobbing or falling offset of other types. objectFrame counts animation
     * forward when non-negative and a vanishing animation up to zero when negative.
     */
    public static short[] objectX;
    public static byte[] objectBaseY;
    public static short[] objectOffsetY;
    public static boolean[] objectDirection;
    public static boolean[] objectActive;
    public static boolean[] objectVisible;
    public static byte[] objectType;
    public static byte[] objectFrame;
    public static Image[] explosionFrames;
    public static Image boostOnIcon;
    public static Image boostOffIcon;
    public static Image energyFill;
    public static Image[] coinVanishFrames;
    public static Image[] fuelVanishFrames;
    public static Image helpBackground = null;
    public static Image helpPictureTop;
    public static Image helpPictureBottom;
    public static Image helpPicture;
    public static BitmapFont largeFont;
    public static boolean blinkOn;
    public static int menuColumn;
    public static int menuRow;
    public static int menuSelection;
    public static boolean autoMode;
    public static boolean debugEnabled;
    /**
     * Key sequence that, entered while the main menu shows the help item, sets debugEnabled and
     * starts a new game.
     */
    public static final int[] cheatCode = {KEY_NUM1, KEY_NUM3, KEY_NUM1, KEY_NUM3, KEY_NUM5};
    public static int cheatIndex;
    /**
     * Animation frame count for object types 0 to 6; it sizes animFrames and the ping-pong range
     * of objectFrame.
     */
    public static final int[] frameCounts = {3, 1, 3, 3, 3, 1, 1};
    public static Image[][] animFrames = new Image[frameCounts.length][];
    public static int[] frameWidths = new int[frameCounts.length];
    public static int[] frameHeights = new int[frameCounts.length];
    public static Image[] gateFrames;
    public static int gateWidth;
    public static int gateHeight;
    /**
     * Inclusive index range of the object arrays that drawWorld walks; lastVisible is -1 when
     * nothing is in view.
     */
    public static int firstVisible;
    public static int lastVisible;
    /**
     * Paired with probeDy, these are 23 offsets from the car's top-left corner, all inside the 24
     * by 11 box the car occupies, that isTouchingGround samples against the terrain masks.
     */
    public static final int[] probeDx = {0, 2, 4, 6, 8, 10, 12, 14, 17, 20, 22, 23, 1, 23, 21, 19, 17, 15, 13, 11, 9, 7, 5};
    public static final int[] probeDy = {0, 0, 0, 0, 0, 0, 0, 0, 1, 3, 5, 7, 5, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    public static Image splashImage = null;
    public static Image progressIcon;
    public static Image arrowLeft;
    public static Image arrowRight;
    public static String[] strings;
    public static int scrollX;
    public static int scrollY;
    public static int panelWidth;
    public static int panelHeight;
    public static int hudY;
    public static int hudBarWidth;
    public static int panelX;
    public static int panelY;
    public static int menuIndex;
    public static boolean tooSmall;
    public static boolean lowMemory;
    public static int menuMusicVolume;
    public static int gameMusicVolume;
    public static int sfxVolume;
    public static int settingsRow;
    /**
     * Each period moves animPhase one step between 0 and blinkMax and flips blinkOn at both ends,
     * so blinkOn changes every blinkMax periods.
     */
    public static PeriodTimer blinkTimer = new PeriodTimer(100);
    public static int animPhase;
    public static int blinkMax;
    public static int blinkStep = 1;
    public static PeriodTimer scrollTimer = new PeriodTimer(5);
    /**
     * Each elapsed period polls the held keys through enterState(10).
     */
    public static PeriodTimer inputTimer = new PeriodTimer(300);
    /**
     * Its period is the frame time in milliseconds that drawGame sleeps to reach.
     */
    public static PeriodTimer frameTimer = new PeriodTimer(100);
    public static TileMapView level = null;
    public static boolean hasVolumeMusic;
    public static boolean hasVolumeSfx;
    public static VolumeControl volumeControl;
    public static Player musicPlayer;
    /**
     * Prefetched players for /0.wav to /3.wav; the ids passed to playSound index this array.
     */
    public static Player[] sfxPlayers = new Player[4];
    // Restarts the music player when the track ends.
    public PlayerListener loopListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) {
            try {
                if (event == PlayerListener.END_OF_MEDIA) {
                    musicPlayer.start();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Toggled by KEY_NUM3; the overlay is drawn only when debugEnabled is also set.
     */
    public static boolean showStats = true;

    /**
     * Defaults for a new record store: no save, both music volumes 5 and effects 7 on the 0 to 10
     * scale.
     */
    public final void resetState() {
        hasSave = false;
        menuMusicVolume = 5;
        gameMusicVolume = 5;
        sfxVolume = 7;
    }

    /**
     * A record 1 of one byte, as written by newState and clearSaveRecord, means there is no save;
     * the volumes are then read from record 2.
     */
    public final void loadState() throws Exception {
        System.out.println("read store is starting");
        if (recordStore.getRecordSize(1) > 1) {
            hasSave = true;
        } else {
            hasSave = false;
        }
        readSettings();
        System.out.println("read store finished");
    }

    /**
     * Adds the two records in this order so they receive ids 1 and 2 in a new store, which every
     * record access in this class relies on.
     */
    public final void newState() throws Exception {
        resetState();
        recordStore.addRecord(new byte[]{0}, 0, 1);
        recordStore.addRecord(new byte[]{(byte)menuMusicVolume, (byte)gameMusicVolume, (byte)sfxVolume}, 0, 3);
    }

    /**
     * Failures are ignored, so a failed write leaves the old values stored.
     */
    public final void writeSettings() {
        try {
            recordStore.setRecord(2, new byte[]{(byte)menuMusicVolume, (byte)gameMusicVolume, (byte)sfxVolume}, 0, 3);
        } catch (Exception e) {
        }
    }

    /**
     * Bytes are masked back to 0 to 255; if reading fails, fields not yet read keep their current
     * values.
     */
    public final void readSettings() {
        try {
            byte[] data = recordStore.getRecord(2);
            menuMusicVolume = data[0] & 255;
            gameMusicVolume = data[1] & 255;
            sfxVolume = data[2] & 255;
        } catch (Exception e) {
        }
    }

    /**
     * Draws a 2 pixel grey frame and then a 1 pixel black frame around the 128 by 127 panel;
     * skipped when the panel touches a screen edge, where the frame would lie off screen.
     */
    public final void drawBackground(Graphics graphics) {
        if (!tooSmall) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(156, 156, 136);
            graphics.fillRect(panelX - 2, panelY - 2, 132, 131);
            graphics.setColor(0);
            graphics.fillRect(panelX - 1, panelY - 1, 130, 129);
        }
    }

    /**
     * Tests the probes from last to first and stops at the first solid one; the offsets are
     * relative to the view, since isSolidAt adds the camera position itself.
     */
    public final boolean isTouchingGround() {
        boolean touching = false;
        int i = 23;
        while (i != 0) {
            --i;
            if (!isSolidAt(playerX + probeDx[i], playerY + probeDy[i])) continue;
            touching = true;
            break;
        }
        return touching;
    }

    /**
     * Adds the camera position to view-relative coordinates to get level pixels; anything outside
     * the level counts as empty. The tile index picks a mask, the byte is column / 8 plus row
     * times maskRowBytes, and the bit is column mod 8. With 16 pixel tiles and maskRowBytes 2,
     * level x 37, y 19 is tile column 2, row 1, pixel column 5 and pixel row 3, so byte 0 + 3 * 2
     * = 6, bit 5.
     */
    public final boolean isSolidAt(int x, int y) {
        y += level.targetY;
        x += level.targetX;
        if (y < 0 || y >= level.pixelHeight || x < 0 || x >= level.pixelWidth) {
            return false;
        }
        int tile = level.mapTiles[x / level.tileWidth + y / level.tileHeight * level.mapCols] & 255;
        int maskIndex = (x % level.tileWidth >> 3) + y % level.tileHeight * maskRowBytes;
        int bit = x % level.tileWidth & 7;
        if ((collisionMasks[tile][maskIndex] & 1 << bit) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Object coordinates are in level pixels and are shifted by the camera into the car's
     * view-relative frame before a box test against the 24 by 11 car; boxes that only share an
     * edge do not overlap.
     */
    public final boolean overlapsPlayer(int objX, int objY, int w, int h) {
        objX -= level.targetX;
        objY -= level.targetY;
        if (playerX + 24 > objX && playerX < objX + w && playerY + 11 > objY && playerY < objY + h) {
            return true;
        }
        return false;
    }

    /**
     * Walks the visible range from last to first, turning level coordinates into screen ones
     * through drawX and drawY. Besides painting, this is where pickups, hazards and gates react to
     * the car, so it runs after enterState(21) in a play frame and before the car, letting a crash
     * found here show in the same frame.
     */
    public final void drawWorld(Graphics g) {
        int vx = level.screenX;
        int vy = level.screenY;
        int vw = level.displayWidth;
        int vh = level.displayHeight;
        int drawX = vx - level.targetX;
        int drawY = vy - level.targetY;
        g.setClip(vx, vy, vw, vh);
        int idx = lastVisible;
        while (idx >= firstVisible) {
            if (objectVisible[idx]) {
                int type = objectType[idx] & 255;
                int imgIdx;
                int ox;
                int oy;
                // Gate: objectOffsetY holds its full height, so the lower piece is placed with its
                // bottom edge at gateY + span.
                if (type == 100) {
                    int gateY = objectBaseY[idx];
                    int span = objectOffsetY[idx];
                    int gateX = objectX[idx];
                    int lowerY = gateY + span - gateHeight;
                    g.drawImage(gateFrames[0], gateX + drawX, gateY + drawY, 0);
                    g.drawImage(gateFrames[4], gateX + drawX, lowerY + drawY, 0);
                    // The first contact with a gate plays sound 3 and snapshots the checkpoint;
                    // every overlapping frame draws the lit frames 1 to 3 and 5 to 7 as animPhase
                    // runs from 0 to 2.
                    if (overlapsPlayer(gateX, gateY, gateWidth, span)) {
                        if (checkpointObject != idx) {
                            playSound(3, 1);
                            checkpointObject = idx;
                            enterState(17);
                        }
                        g.drawImage(gateFrames[1 + animPhase], gateX + 3 + drawX, gateY + 14 + drawY, 0);
                        g.drawImage(gateFrames[5 + animPhase], gateX + 3 + drawX, lowerY + drawY, 0);
                    }
                } else if ((imgIdx = objectFrame[idx]) < 0) {
                    int frameIdx = -imgIdx - 1;
                    int xPos = objectX[idx];
                    int yPos = objectBaseY[idx];
                    int yOffset = objectOffsetY[idx];
                    if (type == 0) {
                        ox = xPos + (frameWidths[0] >> 1);
                        oy = yPos + yOffset + (frameHeights[0] >> 1);
                        g.drawImage(coinVanishFrames[frameIdx], ox + drawX, oy + drawY, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (type == 1) {
                        int expIdx = 6 - frameIdx;
                        ox = xPos + (frameWidths[1] >> 1);
                        oy = yPos + yOffset + (frameHeights[1] >> 1);
                        g.drawImage(explosionFrames[expIdx], ox + drawX, oy + drawY, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (type == 2) {
                        ox = xPos + (frameWidths[2] >> 1);
                        oy = yPos + yOffset + (frameHeights[2] >> 1);
                        g.drawImage(fuelVanishFrames[frameIdx], ox + drawX, oy + drawY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    // Type 3 plays its three frames forward at half rate, counter 0 to 4 giving
                    // 0,0,1,1,2; other types ping-pong, so three frames give 0,1,2,1,0.
                    if (type == 3) {
                        imgIdx >>= 1;
                    } else if (imgIdx >= frameCounts[type]) {
                        imgIdx = (frameCounts[type] - 1 << 1) - imgIdx;
                    }
                    // Types 3 and 4 ignore objectOffsetY; types 0 to 2 bob by it and types above 4
                    // fall by it.
                    int animY = objectBaseY[idx];
                    if (type < 3) {
                        animY += objectOffsetY[idx];
                    } else if (type > 4) {
                        animY += objectOffsetY[idx];
                    }
                    g.drawImage(animFrames[type][imgIdx], objectX[idx] + drawX, animY + drawY, 0);
                    // Only types 0 to 2 and above 4 react, and only while the car is intact.
                    if ((type < 3 || type > 4) && animState == -1 && overlapsPlayer(objectX[idx], animY, frameWidths[type], frameHeights[type])) {
                        if (type == 0) {
                            // A coin starts its vanish at -3, and coins pay for continues.
                            ++coins;
                            objectFrame[idx] = -3;
                            playSound(2, 1);
                        } else if (type == 1) {
                            // A hazard starts the car explosion by setting animState to 0 and
                            // switches itself to its own 7 frame explosion.
                            animState = 0;
                            playSound(0, 1);
                            objectFrame[idx] = -7;
                            int exX = objectX[idx] + (frameWidths[1] >> 1);
                            int exY = animY + (frameHeights[1] >> 1);
                            g.drawImage(explosionFrames[0], exX + drawX, exY + drawY, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (type == 2) {
                            playSound(2, 1);
                            // Fuel adds 50 energy, capped at 256.
                            energy += 50;
                            if (energy > 256) {
                                energy = 256;
                            }
                            objectFrame[idx] = -3;
                        } else if (type == 4 || type == 5) {
                            animState = 0;
                            playSound(0, 1);
                        }
                    }
                }
            }
            --idx;
        }
    }

    /**
     * Paints in layers chosen by state: splash, load bar (which returns early), a help page drawn
     * once per change of menuRow, the end prompt, the help pager bar, the main menu bar, a play
     * frame, settings and the pause prompt. A play frame also advances objects and the car
     * explosion and sleeps to hold the frame rate, so paint timing sets the speed of animation.
     */
    public final void drawGame(Graphics g) {
        // The splash stays behind states -1 to 2, which include the main menu.
        if (state > -2 && state < 3 && splashImage != null) {
            g.drawImage(splashImage, panelX, panelY, 0);
        }
        if (loadState != 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(panelX, hudY, hudBarWidth + 6, 16);
            g.setColor(255, 255, 255);
            g.fillRect(panelX + 1, hudY + 1, hudBarWidth + 4, 14);
            // The bar is tiled to loadStep / loadStepCount of its width; a 122 pixel bar at step 7
            // of 14 gets 61 pixels.
            int barW = loadStep * hudBarWidth / loadStepCount;
            g.setColor(0);
            g.fillRect(panelX + 2, hudY + 2, hudBarWidth + 2, 12);
            Utils.tileImage(g, progressIcon, panelX + 3, hudY + 3, barW, 10);
            return;
        }
        if (menuRow != -1) {
            g.setClip(panelX, panelY, panelWidth, 16);
            g.setColor(0);
            g.fillRect(panelX, panelY, panelWidth, 16);
            // The title index follows the page: pages 0 and 1 use strings[10], pages 2 and 3
            // strings[11] and strings[12].
            smallFont.drawText(g, strings[9 + menuRow + (menuRow == 0 ? 1 : 0)], panelX + 4, panelY + 3, panelX, panelY, panelWidth, 16);
            // Right-aligned page label built from the 1-based page number and the page count 4.
            String levelStr = new StringBuffer().append("").append(menuRow + 1).append(">").append(4).toString();
            smallFont.drawText(g, levelStr, panelX + panelWidth - 4 - smallFont.measureWidth(levelStr), panelY + 3, panelX, panelY, panelWidth, 16);
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            g.drawImage(helpBackground, panelX, panelY + 16, 0);
            if (menuRow == 0) {
                // Eight lines at 10 pixel spacing, strings 13 to 20 for page 0 and strings 30 to
                // 37 for page 1.
                int i = 8;
                while (i != 0) {
                    --i;
                    smallFont.drawText(g, strings[13 + i], panelX + 2, panelY + 22 + i * 10, panelX, panelY, panelWidth, panelHeight);
                }
            } else if (menuRow == 1) {
                int i = 8;
                while (i != 0) {
                    --i;
                    smallFont.drawText(g, strings[30 + i], panelX + 2, panelY + 22 + i * 10, panelX, panelY, panelWidth, panelHeight);
                }
            } else if (menuRow == 2) {
                g.setClip(panelX, panelY, panelWidth, panelHeight);
                g.drawImage(helpPicture, panelX + 35, panelY + 37, 0);
                // Centring uses (screenWidth - width) >> 1, because subtraction binds tighter than
                // shift in Java.
                largeFont.drawText(g, strings[21], screenWidth - largeFont.measureWidth(strings[21]) >> 1, panelY + 26, panelX, panelY, panelWidth, panelHeight);
                largeFont.drawText(g, strings[22], panelX + 11, panelY + 41, panelX, panelY, panelWidth, panelHeight);
                largeFont.drawText(g, strings[23], panelX + 11, panelY + 51, panelX, panelY, panelWidth, panelHeight);
                largeFont.drawText(g, strings[24], panelX + 83, panelY + 63, panelX, panelY, panelWidth, panelHeight);
                smallFont.drawText(g, strings[25], panelX + 2, panelY + 86, panelX, panelY, panelWidth, panelHeight);
                smallFont.drawText(g, strings[26], panelX + 2, panelY + 96, panelX, panelY, panelWidth, panelHeight);
            } else {
                g.setClip(panelX, panelY, panelWidth, panelHeight);
                g.drawImage(helpPictureTop, screenWidth >> 1, panelY + 26, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(helpPictureBottom, screenWidth >> 1, panelY + 64, Graphics.HCENTER | Graphics.TOP);
                smallFont.drawText(g, strings[27], screenWidth - smallFont.measureWidth(strings[27]) >> 1, panelY + 85, panelX, panelY, panelWidth, panelHeight);
                smallFont.drawText(g, strings[28], screenWidth - smallFont.measureWidth(strings[28]) >> 1, panelY + 95, panelX, panelY, panelWidth, panelHeight);
            }
            // Reset so the page is not redrawn until paging or onShow sets menuRow again.
            menuRow = -1;
        }
        // End prompt: strings[5] is steady while confirmPending is false and strings[6] while it
        // is true, and the other one blinks.
        if (state == 7) {
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            g.drawImage(bannerImage, screenWidth >> 1, panelY + 75 + (blinkOn ? 1 : 0), Graphics.HCENTER | Graphics.TOP);
            g.drawImage(titleImage, screenWidth - 2 >> 1, panelY + 32, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0);
            g.fillRect(panelX, hudY, hudBarWidth + 6, 16);
            smallFont.drawText(g, strings[29], panelX + 2, hudY + 4, 0, 0, screenWidth, screenHeight);
            if (blinkOn || !confirmPending) {
                smallFont.drawText(g, strings[5], panelX + panelWidth - 8 - smallFont.measureWidth(strings[6]) - smallFont.measureWidth(strings[5]), hudY + 4, 0, 0, screenWidth, screenHeight);
            }
            if (blinkOn || confirmPending) {
                smallFont.drawText(g, strings[6], panelX + panelWidth - 2 - smallFont.measureWidth(strings[6]), hudY + 4, 0, 0, screenWidth, screenHeight);
            }
        }
        // Help pager bar: the item in menuColumn blinks, column 0 with the left arrow, column 1 in
        // the middle and column 2 with the right arrow.
        if (state == 13) {
            int barY = panelY + panelHeight - 16;
            g.setClip(panelX, barY, panelWidth, 16);
            g.setColor(0);
            g.fillRect(panelX, barY, panelWidth, 16);
            if (blinkOn || menuColumn != 0) {
                g.drawImage(arrowLeft, panelX + 3, barY + 6, 0);
            }
            if (blinkOn || menuColumn != 2) {
                g.drawImage(arrowRight, panelX + panelWidth - 6, barY + 6, 0);
            }
            if (blinkOn || menuColumn != 0) {
                smallFont.drawText(g, strings[7], panelX + 9, barY + 3, panelX, panelY, panelWidth, panelHeight);
            }
            if (blinkOn || menuColumn != 1) {
                smallFont.drawText(g, strings[8], screenWidth - smallFont.measureWidth(strings[8]) >> 1, barY + 3, panelX, panelY, panelWidth, panelHeight);
            }
            if (blinkOn || menuColumn != 2) {
                smallFont.drawText(g, strings[9], panelX + panelWidth - 9 - smallFont.measureWidth(strings[9]), barY + 3, panelX, panelY, panelWidth, panelHeight);
            }
        }
        // Main menu bar: the arrows sway with animPhase; menuIndex 3 and 4 show strings[38] and
        // strings[3], while 0 to 2 show the string at their own index.
        if (state == 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(panelX, hudY, hudBarWidth + 6, 16);
            g.drawImage(arrowLeft, panelX + animPhase, hudY + 6, 0);
            g.drawImage(arrowRight, panelX + panelWidth - 5 - animPhase, hudY + 6, 0);
            int idx = GameScreen.menuIndex;
            if (idx == 3) {
                idx = 38;
            } else if (idx == 4) {
                idx = 3;
            }
            smallFont.drawText(g, strings[idx], screenWidth - smallFont.measureWidth(strings[idx]) >> 1, hudY + 4, 0, 0, screenWidth, screenHeight);
        }
        // Order in a play frame: terrain, the object animation step, objects and their collisions,
        // then the car or its explosion, then the HUD.
        if (state == 5 && gameRunning) {
            level.render(g);
            enterState(21);
            drawWorld(g);
            // With autoMode off, any crash set by drawWorld is undone here, and the terrain test
            // below runs only with autoMode on.
            if (!autoMode) {
                animState = -1;
            }
            g.setClip(level.screenX, level.screenY, level.displayWidth, level.displayHeight);
            boolean levelDone = false;
            if (animState == -1) {
                g.drawImage(carImage, level.screenX + playerX, level.screenY + playerY, 0);
                // Flame while climbing by hand, or while boosting and still below targetY.
                if ((keyStates[0] || keyStates[4] || digitKeyStates[2] || digitKeyStates[5]) && !boosting || boosting && playerY > targetY) {
                    Utils.drawClipped(g, thrustFlame, 3 * animPhase, 0, 3, 3, level.screenX + playerX + 11, level.screenY + playerY + 11, level.screenX, level.screenY, level.displayWidth, level.displayHeight);
                }
                if (keyStates[3] || digitKeyStates[6]) {
                    Utils.drawClipped(g, dustMoving, 0, 3 * animPhase, 8, 3, level.screenX + playerX - 5, level.screenY + playerY + 7, level.screenX, level.screenY, level.displayWidth, level.displayHeight);
                } else if (!keyStates[2] && !digitKeyStates[4]) {
                    Utils.drawClipped(g, dustIdle, 0, 3 * animPhase, 6, 3, level.screenX + playerX - 3, level.screenY + playerY + 7, level.screenX, level.screenY, level.displayWidth, level.displayHeight);
                }
                // Touching solid terrain starts the explosion and plays sound 0.
                if (autoMode && isTouchingGround()) {
                    animState = 0;
                    playSound(0, 1);
                }
            } else if (animState == 7) {
                // Explosion finished: with two or more coins the pause prompt opens with
                // confirmPending set, so a continue can be bought; otherwise the end prompt opens
                // after the HUD is drawn.
                if (coins >= 2) {
                    onHide();
                    state = 6;
                    confirmPending = true;
                } else {
                    levelDone = true;
                }
            } else {
                // Draws explosion frame animState and advances it, so frames 0 to 6 take seven
                // paints before 7 is reached.
                g.drawImage(explosionFrames[animState++], level.screenX + playerX + 12, level.screenY + playerY + 5, Graphics.HCENTER | Graphics.VCENTER);
            }
            g.setClip(level.screenX, level.screenY, level.displayWidth, level.displayHeight);
            g.drawImage(animFrames[0][0], panelX + 2, panelY + 2, 0);
            // The energy HUD is hidden at zero. While boosting, the icon blinks at 20 or less and
            // the bar fills energy / 256 of the width less 2; with displayWidth 128 and energy 100
            // that is 100 * 126 / 256 = 49 pixels.
            if (energy > 0) {
                if (boosting) {
                    if (energy > 20 || blinkOn) {
                        g.drawImage(boostOnIcon, level.screenX + level.displayWidth - 11, level.screenY + 2, 0);
                    }
                    g.setColor(0);
                    g.fillRect(level.screenX, level.screenY + level.displayHeight - 6, level.displayWidth, 6);
                    int maxFill = level.displayWidth - 2;
                    int fillW = energy * maxFill / 256;
                    Utils.tileImage(g, energyFill, level.screenX + 1, level.screenY + level.displayHeight - 5, fillW, 4);
                } else {
                    g.drawImage(boostOffIcon, level.screenX + level.displayWidth - 11, level.screenY + 2, 0);
                }
            }
            // The coin count blinks until messageTimer, decremented once per play frame, reaches
            // zero.
            if (messageTimer != 0) {
                --messageTimer;
            }
            if (messageTimer == 0 || blinkOn) {
                smallFont.drawText(g, new StringBuffer().append("").append(coins).toString(), panelX + 15, panelY + 5, 0, 0, screenWidth, screenHeight);
            }
            if (showStats && debugEnabled) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0, 255, 0);
                long now = System.currentTimeMillis();
                System.gc();
                g.drawString(new StringBuffer().append("free ").append(Runtime.getRuntime().freeMemory() >> 10).toString(), panelX, panelY + 20, 0);
                g.drawString(new StringBuffer().append("col ").append(level.targetX / level.tileWidth).toString(), panelX, panelY + 40, 0);
                g.drawString(new StringBuffer().append("mspf ").append(now - frameStartMillis).toString(), panelX, panelY + 60, 0);
            }
            if (levelDone) {
                state = 7;
                confirmPending = true;
                playSound(1, 1);
            }
            // Sleeps for whatever remains of frameTimer.period since the previous frame ended;
            // with a 100 ms period and 35 ms spent, the thread sleeps 65 ms, and a slower frame
            // does not sleep.
            long sleep = frameTimer.period - System.currentTimeMillis() + frameStartMillis;
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (Exception e) {
                }
            }
            frameStartMillis = System.currentTimeMillis();
        }
        if (state == 8) {
            g.setClip(panelX, panelY, panelWidth, 16);
            g.setColor(0);
            g.fillRect(panelX, panelY, panelWidth, 16);
            smallFont.drawText(g, strings[39], panelX + 4, panelY + 3, panelX, panelY, panelWidth, 16);
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            g.drawImage(helpBackground, panelX, panelY + 16, 0);
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            boolean muted = false;
            for (int row = 0; row != 3; ++row) {
                // The selected row's label blinks.
                if (!(settingsRow == row && !blinkOn)) {
                    smallFont.drawText(g, strings[40 + row], panelX + 9, panelY + 39 + 18 * row, panelX, panelY, panelWidth, panelHeight);
                    g.setClip(panelX, panelY, panelWidth, panelHeight);
                }
                // Rows with a volume control show ten bars, white below the level and black from
                // it onward; other rows show strings[43] or strings[44] depending on whether the
                // value is 0.
                if ((row == 0 || row == 1) && hasVolumeMusic || row == 2 && hasVolumeSfx) {
                    int volume = 0;
                    if (row == 0) {
                        volume = menuMusicVolume;
                    } else if (row == 1) {
                        volume = gameMusicVolume;
                    } else {
                        volume = sfxVolume;
                    }
                    g.setColor(255, 255, 255);
                    int i = 0;
                    while (i != 10) {
                        if (i == volume) {
                            g.setColor(0);
                        }
                        g.fillRect(panelX + 78 + (i << 2), panelY + 42 + row * 18, 3, 5);
                        ++i;
                    }
                    continue;
                }
                if (row == 0) {
                    muted = menuMusicVolume == 0;
                } else if (row == 1) {
                    muted = gameMusicVolume == 0;
                } else if (row == 2) {
                    muted = sfxVolume == 0;
                }
                smallFont.drawText(g, strings[43 + (muted ? 1 : 0)], panelX + 78, panelY + 39 + 18 * row, panelX, panelY, panelWidth, panelHeight);
            }
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            // Arrows mark the selected volume row; row 3 is the back item at the bottom, which
            // blinks when selected.
            if (settingsRow != 3) {
                g.drawImage(arrowLeft, panelX + 73, panelY + 42 + settingsRow * 18, 0);
                g.drawImage(arrowRight, panelX + 119, panelY + 42 + settingsRow * 18, 0);
            }
            g.setColor(0);
            g.fillRect(panelX, panelY + panelHeight - 16, panelWidth, 16);
            if (settingsRow != 3 || blinkOn) {
                smallFont.drawText(g, strings[8], screenWidth - smallFont.measureWidth(strings[8]) >> 1, panelY + panelHeight - 11, panelX, panelY, panelWidth, panelHeight);
            }
        }
        if (state == 6) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(panelX, hudY, hudBarWidth + 6, 16);
            smallFont.drawText(g, strings[4], panelX + 2, hudY + 4, 0, 0, screenWidth, screenHeight);
            if (blinkOn || !confirmPending) {
                smallFont.drawText(g, strings[5], panelX + panelWidth - 8 - smallFont.measureWidth(strings[6]) - smallFont.measureWidth(strings[5]), hudY + 4, 0, 0, screenWidth, screenHeight);
            }
            if (blinkOn || confirmPending) {
                smallFont.drawText(g, strings[6], panelX + panelWidth - 2 - smallFont.measureWidth(strings[6]), hudY + 4, 0, 0, screenWidth, screenHeight);
            }
        }
        System.gc();
    }

    // Runs the game action or state change selected by type.
    public final void enterState(int type) {
        // Menu: starts menu music and preselects the continue item when a save exists.
        if (type == 0) {
            playMenuMusic();
            state = 0;
            if (hasSave) {
                menuIndex = 1;
            } else {
                menuIndex = 0;
            }
            menuRow = -1;
            return;
        }
        // New game. Order matters: enterState(19) reads the cleared levelCount, and enterState(5)
        // renders at the scroll reset by enterState(2).
        if (type == 1) {
            enterState(2);
            enterState(3);
            coins = 0;
            levelCount = 0;
            enterState(19);
            messageTimer = 0;
            enterState(5);
            return;
        }
        // Puts the car at the start, vertically centred: with panelHeight 127, playerY is (127 -
        // 11) >> 1 = 58. Energy is 100 and no checkpoint is held.
        if (type == 2) {
            boosting = false;
            playerX = 32;
            playerY = panelHeight - 11 >> 1;
            velocityY = 0;
            subPixelY = 0;
            scrollX = 0;
            scrollY = 0;
            energy = 100;
            animState = -1;
            checkpointObject = -1;
            return;
        }
        // Reactivates every object. Types 5 to 99 are moved above the level top by their height
        // plus 5 times randomInRange(20, 40); a random value of 30 gives -height - 150.
        if (type == 3) {
            int i2 = objectX.length;
            while (i2 != 0) {
                objectActive[--i2] = true;
                int t = objectType[i2] & 255;
                if (t <= 4 || t >= 100) continue;
                objectOffsetY[i2] = (short)(-frameHeights[t] - 5 * Utils.randomInRange(20, 40));
            }
            return;
        }
        if (type == 4) {
            try {
                // Reaching loadStepCount ends the load; update() then calls enterState(9).
                if (loadStep == loadStepCount) {
                    loadState = 3;
                    return;
                }
                // With lowMemory this kind runs steps 0..3. Otherwise it starts at step 5, loads
                // menu resources through step 9, and maps steps 10..22 onto loadResource(1..13).
                if (loadKind == 0) {
                    if (loadStep == 0) {
                    } else if (loadStep == 1) {
                        PackedAssets.load("i");
                    } else if (loadStep == 2) {
                        splashImage = PackedAssets.createFrameImage(0);
                    } else if (loadStep == 3) {
                        PackedAssets.clear();
                    } else if (loadStep == 4) {
                    } else if (loadStep == 5) {
                        PackedAssets.load("h");
                        helpBackground = PackedAssets.createFrameImage(0);
                    } else if (loadStep == 6) {
                        largeFont = new BitmapFont(PackedAssets.createFrameImage(1), PackedAssets.decodeBlob(0));
                    } else if (loadStep == 7) {
                        helpPicture = PackedAssets.createFrameImage(2);
                    } else if (loadStep == 8) {
                        helpPictureTop = PackedAssets.createFrameImage(3);
                        helpPictureBottom = PackedAssets.createFrameImage(4);
                    } else if (loadStep == 9) {
                        PackedAssets.clear();
                    } else {
                        loadResource(loadStep - 9);
                    }
                } else if (loadKind == 1) {
                    loadResource(loadStep);
                } else if (loadKind == 2) {
                    // Kind 2 swaps the splash for the help resources before help opens.
                    if (loadStep == 1) {
                        splashImage = null;
                        System.gc();
                        PackedAssets.load("h");
                    } else if (loadStep == 2) {
                        helpBackground = PackedAssets.createFrameImage(0);
                    } else if (loadStep == 3) {
                        largeFont = new BitmapFont(PackedAssets.createFrameImage(1), PackedAssets.decodeBlob(0));
                    } else if (loadStep == 4) {
                        helpPicture = PackedAssets.createFrameImage(2);
                    } else if (loadStep == 5) {
                        helpPictureTop = PackedAssets.createFrameImage(3);
                        helpPictureBottom = PackedAssets.createFrameImage(4);
                    } else if (loadStep == 6) {
                        PackedAssets.clear();
                    }
                } else if (loadKind == 3) {
                    // Kind 3 drops the help resources, reloads the splash and returns to the menu
                    // on the help item.
                    if (loadStep == 1) {
                        helpBackground = null;
                        largeFont = null;
                        helpPicture = null;
                        helpPictureTop = null;
                        helpPictureBottom = null;
                        System.gc();
                        PackedAssets.load("i");
                    } else if (loadStep == 2) {
                        splashImage = PackedAssets.createFrameImage(0);
                        PackedAssets.clear();
                        state = 0;
                        menuIndex = 2;
                    }
                }
                // Only a step that finishes gets here; a step that throws returns through the
                // catch without advancing, so it runs again on the next tick.
                ++loadStep;
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (type == 6) {
            try {
                // Reads the save written by enterState(16) field for field in the same order. The
                // object arrays must already exist with the length they had when saved. The saved
                // camera position becomes scrollX and scrollY, so enterState(5) renders there.
                byte[] data1 = recordStore.getRecord(1);
                ByteArrayInputStream in1 = new ByteArrayInputStream(data1);
                DataInputStream din1 = new DataInputStream(in1);
                coins = din1.readInt();
                levelCount = din1.readInt();
                // Runs before the rest is read so gravity and thrust match the saved lap.
                enterState(19);
                scrollX = din1.readInt();
                scrollY = din1.readInt();
                playerX = din1.readInt();
                playerY = din1.readInt();
                velocityY = din1.readInt();
                subPixelY = din1.readInt();
                animState = din1.readInt();
                energy = din1.readInt();
                targetY = din1.readInt();
                boosting = din1.readBoolean();
                checkpointObject = din1.readInt();
                checkpointCameraX = din1.readInt();
                checkpointCameraY = din1.readInt();
                checkpointPlayerX = din1.readInt();
                checkpointPlayerY = din1.readInt();
                int i4 = savedOffsetY.length;
                while (i4 != 0) {
                    --i4;
                    objectOffsetY[i4] = din1.readShort();
                    objectDirection[i4] = din1.readBoolean();
                    objectActive[i4] = din1.readBoolean();
                    objectFrame[i4] = din1.readByte();
                    savedOffsetY[i4] = din1.readShort();
                    savedDirection[i4] = din1.readBoolean();
                    savedActive[i4] = din1.readBoolean();
                    savedFrame[i4] = din1.readByte();
                }
                System.gc();
            } catch (Exception e) {
                // A save that cannot be read is treated as absent, and play does not start.
                hasSave = false;
                return;
            }
            enterState(5);
            return;
        }
        // Starts or resumes play at scrollX, scrollY: the buffer is rendered at scrollX and
        // swapped, the section from scrollX + viewWidth is rendered next, and the visible object
        // range is rebuilt. Music restarts only when entering from a state below 5, such as the
        // menu or a load.
        if (type == 5) {
            gameRunning = true;
            level.setView(scrollX, 0);
            level.renderUntil(0L);
            level.moveTo(scrollX, 0);
            level.swapBuffers();
            level.setView(scrollX + level.viewWidth, 0);
            level.renderUntil(0L);
            level.moveTo(scrollX, scrollY);
            enterState(14);
            if (state < 5) {
                playGameMusic();
            }
            inputTimer.restart();
            frameTimer.restart();
            scrollTimer.restart();
            state = 5;
            return;
        }
        // Heads to the menu, loading first when needed. If the splash was released, the level is
        // freed and load kind 0 runs with state -1. Otherwise the menu opens at once when help is
        // loaded or memory is low; if not, kind 0 loads the rest first.
        if (type == 7) {
            if (splashImage == null) {
                if (level != null) {
                    enterState(11);
                }
                state = -1;
                startLoad(0, 0);
            } else if (lowMemory || helpBackground != null) {
                enterState(0);
            } else {
                startLoad(0, 0);
            }
            return;
        }
        // Opens the help pager on page 0 with the forward column selected.
        if (type == 8) {
            menuColumn = 2;
            menuSelection = 0;
            menuRow = 0;
            state = 13;
            return;
        }
        // Load finished: kind 0 opens the menu and kind 1 starts a new game, then with subMode 1
        // loads the save over it. Kind 2 opens help, and kind 3 has already switched state in its
        // last step.
        if (type == 9) {
            loadState = 0;
            if (loadKind == 0) {
                enterState(0);
            } else if (loadKind == 1) {
                enterState(1);
                if (subMode == 0) {
                    enterState(5);
                } else if (subMode == 1) {
                    enterState(6);
                }
            } else if (loadKind == 2) {
                enterState(8);
            }
            return;
        }
        // Called by onKey on each press and by update() every inputTimer period, so a held key
        // repeats; each branch reads the key flags for the current state.
        if (type == 10) {
            if (state == 0) {
                if (keyStates[2] || digitKeyStates[4]) {
                    if (menuIndex == 0) {
                        menuIndex = 4;
                    } else {
                        --menuIndex;
                    }
                    // Index 1 is the continue item, skipped in both directions when there is no
                    // save.
                    if (menuIndex == 1 && !hasSave) {
                        --menuIndex;
                    }
                } else if (keyStates[3] || digitKeyStates[6]) {
                    if (menuIndex == 4) {
                        menuIndex = 0;
                    } else {
                        ++menuIndex;
                    }
                    if (menuIndex == 1 && !hasSave) {
                        ++menuIndex;
                    }
                } else if (keyStates[4] || digitKeyStates[5]) {
                    // Item 0, or item 1 without a save, starts a new game. With lowMemory, each
                    // action first runs a load whose end performs it through enterState(9).
                    if (menuIndex != 0 && (menuIndex != 1 || hasSave)) {
                        if (menuIndex == 1) {
                            if (lowMemory) {
                                startLoad(1, 1);
                            } else {
                                enterState(6);
                            }
                        } else if (menuIndex == 2) {
                            if (lowMemory) {
                                startLoad(2, 0);
                            } else {
                                enterState(8);
                            }
                        } else if (menuIndex == 3) {
                            try {
                                volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
                            } catch (Exception e) {
                            }
                            // Settings open on the back row when the music player offers no
                            // VolumeControl.
                            state = 8;
                            if (volumeControl == null) {
                                settingsRow = 3;
                            } else {
                                settingsRow = 0;
                            }
                        } else if (menuIndex == 4) {
                            onDestroy();
                            midlet.notifyDestroyed();
                        }
                    } else if (lowMemory) {
                        startLoad(1, 0);
                    } else {
                        enterState(1);
                    }
                }
            } else if (state == 8) {
                // Left and select lower the value on rows 0 to 2; without a volume control, the
                // value toggles between 0 and 10. Only the menu music level is applied at once, as
                // volume * 100 / 10 (7 gives 70); game music and effect levels take effect in
                // playGameMusic.
                if (keyStates[2] || digitKeyStates[4] || keyStates[4] || digitKeyStates[5]) {
                    if (settingsRow == 0) {
                        if (hasVolumeMusic) {
                            if (menuMusicVolume != 0) {
                                --menuMusicVolume;
                                try {
                                    volumeControl.setLevel(menuMusicVolume * 100 / 10);
                                } catch (Exception ex) {
                                }
                            }
                        } else if (menuMusicVolume == 10) {
                            menuMusicVolume = 0;
                        } else {
                            menuMusicVolume = 10;
                        }
                    } else if (settingsRow == 1) {
                        if (hasVolumeMusic) {
                            if (gameMusicVolume != 0) {
                                --gameMusicVolume;
                            }
                        } else if (gameMusicVolume == 10) {
                            gameMusicVolume = 0;
                        } else {
                            gameMusicVolume = 10;
                        }
                    } else if (settingsRow == 2) {
                        if (hasVolumeSfx) {
                            if (sfxVolume != 0) {
                                --sfxVolume;
                            }
                        } else if (sfxVolume == 10) {
                            sfxVolume = 0;
                        } else {
                            sfxVolume = 10;
                        }
                    }
                } else if (keyStates[3] || digitKeyStates[6]) {
                    if (settingsRow == 0) {
                        if (hasVolumeMusic) {
                            if (menuMusicVolume != 10) {
                                ++menuMusicVolume;
                                if (volumeControl != null) {
                                    volumeControl.setLevel(menuMusicVolume * 100 / 10);
                                }
                            }
                        } else if (menuMusicVolume == 10) {
                            menuMusicVolume = 0;
                        } else {
                            menuMusicVolume = 10;
                        }
                    } else if (settingsRow == 1) {
                        if (hasVolumeMusic) {
                            if (gameMusicVolume != 10) {
                                ++gameMusicVolume;
                            }
                        } else if (gameMusicVolume == 10) {
                            gameMusicVolume = 0;
                        } else {
                            gameMusicVolume = 10;
                        }
                    } else if (settingsRow == 2) {
                        if (hasVolumeSfx) {
                            if (sfxVolume != 10) {
                                ++sfxVolume;
                            }
                        } else if (sfxVolume == 10) {
                            sfxVolume = 0;
                        } else {
                            sfxVolume = 10;
                        }
                    }
                } else if (keyStates[0] || digitKeyStates[2]) {
                    // Rows 0 to 3 wrap, row 3 being the back item.
                    if (settingsRow == 0) {
                        settingsRow = 3;
                    } else {
                        --settingsRow;
                    }
                } else if (keyStates[1] || digitKeyStates[8]) {
                    if (settingsRow == 3) {
                        settingsRow = 0;
                    } else {
                        ++settingsRow;
                    }
                }
                // Select on the back row stores the volumes and returns to the menu.
                if ((keyStates[4] || digitKeyStates[5]) && settingsRow == 3) {
                    writeSettings();
                    state = 0;
                }
            } else if (state == 13) {
                if (keyStates[2] || digitKeyStates[4]) {
                    if (menuColumn == 0) {
                        menuColumn = 2;
                    } else {
                        --menuColumn;
                    }
                } else if (keyStates[3] || digitKeyStates[6]) {
                    if (menuColumn == 2) {
                        menuColumn = 0;
                    } else {
                        ++menuColumn;
                    }
                } else if (keyStates[4] || digitKeyStates[5]) {
                    // Columns 0 and 2 page back and forward through the four pages with
                    // wrap-around, and setting menuRow makes drawGame repaint the page; column 1
                    // leaves help.
                    if (menuColumn == 0) {
                        if (menuSelection == 0) {
                            menuSelection = 3;
                        } else {
                            --menuSelection;
                        }
                        menuRow = menuSelection;
                    } else if (menuColumn == 2) {
                        if (menuSelection == 3) {
                            menuSelection = 0;
                        } else {
                            ++menuSelection;
                        }
                        menuRow = menuSelection;
                    } else if (lowMemory) {
                        startLoad(3, 0);
                    } else {
                        state = 0;
                        menuIndex = 2;
                    }
                }
            } else if (state == 6) {
                // Pause prompt: with confirmPending, an intact car resumes and a crashed one buys
                // a continue; otherwise an intact car saves and heads to the menu, and a crashed
                // one goes to the end prompt.
                if (keyStates[4] || digitKeyStates[5]) {
                    if (confirmPending) {
                        if (animState == -1) {
                            state = 5;
                            onShow();
                        } else {
                            enterState(18);
                        }
                    } else if (animState == -1) {
                        enterState(16);
                        enterState(7);
                    } else {
                        state = 7;
                        confirmPending = true;
                        playSound(1, 1);
                    }
                }
            } else if (state == 5) {
                if (animState == -1) {
                    // Digit 0 pauses. Digit 1 toggles boost, which needs energy and holds the
                    // current height.
                    if (digitKeyStates[0]) {
                        onHide();
                        state = 6;
                        confirmPending = true;
                    }
                    if (digitKeyStates[1]) {
                        if (boosting) {
                            boosting = false;
                        } else if (energy > 0) {
                            boosting = true;
                            targetY = playerY;
                        }
                    }
                    // Debug keys: digit 3 adds 10 coins, digit 7 toggles autoMode, digit 9 jumps
                    // to the next gate.
                    if (debugEnabled) {
                        if (digitKeyStates[3]) {
                            coins += 10;
                        }
                        if (digitKeyStates[7]) {
                            autoMode = !autoMode;
                        }
                        if (digitKeyStates[9]) {
                            // Jump to the nearest checkpoint ahead of the camera.
                            int minDist = 100000;
                            int bestY = 0;
                            int scanTo = objectX.length;
                            while (scanTo != 0) {
                                --scanTo;
                                int dx;
                                if ((objectType[scanTo] & 255) != 100 || (dx = objectX[scanTo] - level.targetX) <= 0 || dx >= minDist) continue;
                                minDist = dx;
                                // Centres the car in the gate opening at base y plus (height - 11)
                                // / 2; base 20 and height 51 give 40. scrollX then puts the camera
                                // on the gate.
                                bestY = objectBaseY[scanTo] + (objectOffsetY[scanTo] - 11 >> 1);
                            }
                            if (minDist != 100000) {
                                playerX = 0;
                                playerY = bestY;
                                scrollX = level.targetX + minDist;
                                enterState(5);
                            }
                        }
                    }
                }
            } else if (state == 7 && (keyStates[4] || digitKeyStates[5])) {
                // End prompt: confirmPending starts a new game; otherwise the save is cleared and
                // the menu opens.
                if (confirmPending) {
                    enterState(1);
                } else {
                    clearSaveRecord();
                    enterState(7);
                }
            }
            // Left or right flips the selected option of either prompt.
            if ((state == 6 || state == 7) && (keyStates[2] || digitKeyStates[4] || keyStates[3] || digitKeyStates[6])) {
                confirmPending = !confirmPending;
                return;
            }
        } else if (type == 11) {
            // Frees the level, its images and masks, and through enterState(12) the object arrays,
            // so enterState(7) can load them again later.
            enterState(12);
            level = null;
            carImage = null;
            dustIdle = null;
            dustMoving = null;
            thrustFlame = null;
            gateFrames = null;
            explosionFrames = null;
            coinVanishFrames = null;
            fuelVanishFrames = null;
            boostOnIcon = null;
            boostOffIcon = null;
            energyFill = null;
            titleImage = null;
            bannerImage = null;
            int i5 = frameCounts.length;
            while (i5 != 0) {
                animFrames[--i5] = null;
            }
            collisionMasks = null;
            System.gc();
            return;
        } else if (type == 12) {
            objectX = null;
            objectBaseY = null;
            objectOffsetY = null;
            objectDirection = null;
            objectActive = null;
            objectVisible = null;
            objectType = null;
            objectFrame = null;
            savedOffsetY = null;
            savedDirection = null;
            savedActive = null;
            savedFrame = null;
            return;
        } else if (type == 13) {
            // Drops the decoding buffers once the TileMapView and the masks exist.
            tilePixels = null;
            levelData = null;
            spriteSheet = null;
            tileSheet = null;
            System.gc();
            return;
        } else if (type == 14) {
            // Find the first and last objects inside the view.
            int cameraX = level.targetX;
            int viewW = level.displayWidth;
            firstVisible = 0;
            lastVisible = savedOffsetY.length - 1;
            boolean found = false;
            // Scans forward to the first active object overlapping the view; gates use gateWidth
            // and every other type the width of type 0. If none is found, firstVisible returns to
            // 0.
            while (!found) {
                if (objectActive[firstVisible]) {
                    int ox = objectX[firstVisible];
                    int w = (objectType[firstVisible] & 255) == 100 ? gateWidth : frameWidths[0];
                    found = ox + w > cameraX && ox < cameraX + viewW;
                } else {
                    found = false;
                }
                if (!found) {
                    ++firstVisible;
                }
                if (firstVisible != objectX.length) continue;
                firstVisible = 0;
                found = true;
            }
            found = false;
            // Scans back from the end; if nothing is in view, lastVisible ends at -1 and drawWorld
            // draws nothing.
            while (!found) {
                if (objectActive[lastVisible]) {
                    int ox = objectX[lastVisible];
                    int w = (objectType[lastVisible] & 255) == 100 ? gateWidth : frameWidths[0];
                    found = ox + w > cameraX && ox < cameraX + viewW;
                } else {
                    found = false;
                }
                if (!found) {
                    --lastVisible;
                }
                if (lastVisible != -1) continue;
                found = true;
            }
            enterState(20);
            return;
        } else if (type == 15) {
            // Copy the level objects into the arrays sorted by x position.
            int count = level.groupCount;
            savedOffsetY = new short[count];
            savedDirection = new boolean[count];
            savedActive = new boolean[count];
            savedFrame = new byte[count];
            objectX = new short[count];
            objectBaseY = new byte[count];
            objectOffsetY = new short[count];
            objectDirection = new boolean[count];
            objectActive = new boolean[count];
            objectVisible = new boolean[count];
            objectType = new byte[count];
            objectFrame = new byte[count];
            // Selection sort by x: each pass finds the smallest positive distance from xPos, and
            // objects exactly at xPos are copied straight away, except the one just picked, so
            // several objects at one x are all kept.
            int filled = 0;
            int xPos = 0;
            int lastPicked = -1;
            while (filled != count) {
                int bestIdx = -1;
                int minDist = 1000000;
                int j5 = count;
                while (j5 != 0) {
                    if (--j5 == lastPicked) continue;
                    // X is a big-endian 16-bit value in bytes 1 and 2; bytes 0x01 and 0x2C give
                    // 300.
                    int dx = ((level.groupData[j5][1] & 255) << 8) + (level.groupData[j5][2] & 255) - xPos;
                    if (dx == 0) {
                        objectType[filled] = level.groupData[j5][0];
                        objectX[filled] = (short)xPos;
                        byte py = level.groupData[j5][3];
                        objectActive[filled] = true;
                        int objT = level.groupData[j5][0] & 255;
                        // Gates keep base y from byte 3 and height from byte 4. Types above 4
                        // start at y 0 and get their drop height from enterState(3). The rest get
                        // a random bob offset and start frame so they do not move in step.
                        if (objT == 100) {
                            objectBaseY[filled] = py;
                            objectOffsetY[filled] = (short)(level.groupData[j5][4] & 255);
                        } else if (objT > 4) {
                            objectBaseY[filled] = 0;
                        } else {
                            objectBaseY[filled] = py;
                            objectOffsetY[filled] = (short)Utils.randomInRange(-2, 2);
                            // The start frame lies within the ping-pong range, 0 to 4 for three
                            // frames.
                            objectFrame[filled] = (byte)Utils.randomInRange(0, (frameCounts[level.groupData[j5][0] & 255] << 1) - 2);
                        }
                        ++filled;
                        continue;
                    }
                    if (dx <= 0 || dx >= minDist) continue;
                    minDist = dx;
                    bestIdx = j5;
                }
                if (bestIdx != -1) {
                    xPos += minDist;
                    objectType[filled] = level.groupData[bestIdx][0];
                    objectX[filled] = (short)xPos;
                    byte py = level.groupData[bestIdx][3];
                    objectActive[filled] = true;
                    int objT = level.groupData[bestIdx][0] & 255;
                    if (objT == 100) {
                        objectBaseY[filled] = py;
                        objectOffsetY[filled] = (short)(level.groupData[bestIdx][4] & 255);
                    } else if (objT > 4) {
                        objectBaseY[filled] = 0;
                    } else {
                        objectBaseY[filled] = py;
                        objectOffsetY[filled] = (short)Utils.randomInRange(-2, 2);
                        objectFrame[filled] = (byte)Utils.randomInRange(0, (frameCounts[level.groupData[bestIdx][0] & 255] << 1) - 2);
                    }
                    lastPicked = bestIdx;
                    ++filled;
                }
            }
            // The raw object data is released, so this can run only once per TileMapView.
            level.groupData = null;
            return;
        } else if (type == 16) {
            try {
                // The layout must match enterState(6) exactly: seventeen header fields, then for
                // each object, from last to first, the live and saved offset, direction, active
                // flag and frame.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(coins);
                dos.writeInt(levelCount);
                dos.writeInt(level.targetX);
                dos.writeInt(level.targetY);
                dos.writeInt(playerX);
                dos.writeInt(playerY);
                dos.writeInt(velocityY);
                dos.writeInt(subPixelY);
                dos.writeInt(animState);
                dos.writeInt(energy);
                dos.writeInt(targetY);
                dos.writeBoolean(boosting);
                dos.writeInt(checkpointObject);
                dos.writeInt(checkpointCameraX);
                dos.writeInt(checkpointCameraY);
                dos.writeInt(checkpointPlayerX);
                dos.writeInt(checkpointPlayerY);
                int i = savedOffsetY.length;
                while (i != 0) {
                    --i;
                    dos.writeShort(objectOffsetY[i]);
                    dos.writeBoolean(objectDirection[i]);
                    dos.writeBoolean(objectActive[i]);
                    dos.writeByte(objectFrame[i]);
                    dos.writeShort(savedOffsetY[i]);
                    dos.writeBoolean(savedDirection[i]);
                    dos.writeBoolean(savedActive[i]);
                    dos.writeByte(savedFrame[i]);
                }
                byte[] out = bos.toByteArray();
                recordStore.setRecord(1, out, 0, out.length);
                // A record longer than one byte is what loadState takes as a save.
                hasSave = true;
            } catch (Exception e) {
            }
            return;
        } else if (type == 17) {
            // Falling objects get a fresh drop height instead of their current offset, so they
            // fall again after a restore; other fields are copied as they are.
            int i = savedOffsetY.length;
            while (i != 0) {
                --i;
                int t = objectType[i] & 255;
                if (t > 4 && t < 100) {
                    savedOffsetY[i] = (short)(-frameHeights[t] - 5 * Utils.randomInRange(20, 40));
                } else {
                    savedOffsetY[i] = objectOffsetY[i];
                }
                savedDirection[i] = objectDirection[i];
                savedActive[i] = objectActive[i];
                savedFrame[i] = objectFrame[i];
            }
            checkpointCameraX = level.targetX;
            checkpointCameraY = level.targetY;
            // The car will return at the gate's x relative to the camera, centred in its opening.
            checkpointPlayerX = objectX[checkpointObject] - checkpointCameraX;
            checkpointPlayerY = objectBaseY[checkpointObject] + (objectOffsetY[checkpointObject] - 11 >> 1);
            return;
        } else if (type == 18) {
            // A continue costs two coins and makes the counter blink for 30 frames. Without a
            // checkpoint, the car is reset to the start position at scroll 0.
            coins -= 2;
            messageTimer = 30;
            if (checkpointObject == -1) {
                enterState(2);
            } else {
                int i = savedOffsetY.length;
                while (i != 0) {
                    --i;
                    objectOffsetY[i] = savedOffsetY[i];
                    objectDirection[i] = savedDirection[i];
                    // Coins keep their current active flag, so collected coins stay gone.
                    if ((objectType[i] & 255) != 0) {
                        objectActive[i] = savedActive[i];
                    }
                    objectFrame[i] = savedFrame[i];
                }
                energy = 100;
                boosting = false;
                scrollX = checkpointCameraX;
                scrollY = checkpointCameraY;
                playerX = checkpointPlayerX;
                playerY = checkpointPlayerY;
                velocityY = 0;
                subPixelY = 0;
                animState = -1;
            }
            enterState(5);
            return;
        } else if (type == 19) {
            // Both scale by (2 + lap) / 2: lap 0 gives 3200 and 7000, lap 1 gives 4800 and 10500,
            // and lap 2 gives 6400 and 14000.
            gravity = 3200 * (2 + levelCount) >> 1;
            thrust = 7000 * (2 + levelCount) >> 1;
            return;
        } else if (type == 20) {
            // Update visibility flags and extend the visible range ahead.
            int cameraX = level.targetX;
            int viewW = level.displayWidth;
            // firstVisible only moves past a leading run of hidden objects, so a hidden object
            // after a shown one stays in range.
            int i6 = firstVisible;
            while (i6 <= lastVisible) {
                if (objectActive[i6]) {
                    int ox = objectX[i6];
                    int w = (objectType[i6] & 255) == 100 ? gateWidth : frameWidths[0];
                    objectVisible[i6] = ox + w > cameraX && ox < cameraX + viewW;
                } else {
                    objectVisible[i6] = false;
                }
                if (!objectVisible[i6] && i6 == firstVisible) {
                    ++firstVisible;
                }
                ++i6;
            }
            // Checks up to 30 objects past lastVisible for ones entering view; lastVisible grows
            // here and never shrinks.
            int end = lastVisible + 1 + 30;
            if (end > objectX.length) {
                end = objectX.length;
            }
            int i7 = lastVisible + 1;
            while (i7 != end) {
                if (objectActive[i7]) {
                    int ox = objectX[i7];
                    int w = (objectType[i7] & 255) == 100 ? gateWidth : frameWidths[0];
                    objectVisible[i7] = ox + w > cameraX && ox < cameraX + viewW;
                } else {
                    objectVisible[i7] = false;
                }
                if (objectVisible[i7]) {
                    lastVisible = i7;
                }
                ++i7;
            }
            return;
        } else if (type == 21) {
            // Per-frame step for visible objects other than gates.
            int i8 = objectX.length;
            while (i8 != 0) {
                --i8;
                if (objectVisible[i8]) {
                    int t = objectType[i8] & 255;
                    if (t == 100) continue;
                    // Vanishing objects count up and are deactivated and hidden when they reach
                    // zero.
                    if (objectFrame[i8] < 0) {
                        ++objectFrame[i8];
                        if (objectFrame[i8] != 0) continue;
                        objectActive[i8] = false;
                        objectVisible[i8] = false;
                        continue;
                    }
                    // Normal frames wrap at 2 * count - 1, giving 0 to 4 for three frames.
                    ++objectFrame[i8];
                    if (objectFrame[i8] == (frameCounts[t] << 1) - 1) {
                        objectFrame[i8] = 0;
                    }
                    // Types 0 to 2 bob one pixel per frame between -2 and 2, reversing at each
                    // end.
                    if (t < 3) {
                        int offY = objectOffsetY[i8];
                        if (offY == 2) {
                            objectDirection[i8] = false;
                        } else if (offY == -2) {
                            objectDirection[i8] = true;
                        }
                        if (objectDirection[i8]) {
                            ++objectOffsetY[i8];
                        } else {
                            --objectOffsetY[i8];
                        }
                    }
                    if (t <= 4) continue;
                    // Types above 4 fall 5 pixels per frame.
                    objectOffsetY[i8] += 5;
                }
            }
        }
    }

    /**
     * One game tick: a load step if loading, car physics, the blink phase, key polling, then
     * camera scroll with lap wrap-around.
     */
    public final void update() {
        int dt;
        if (loadState == 1) {
            enterState(4);
        }
        if (loadState == 3) {
            enterState(9);
        }
        // Physics run only during play, while gameRunning is set and the car is intact; a wreck
        // keeps its last y.
        if (state == 5 && gameRunning && animState == -1) {
            // Boosting burns one energy per tick unless debugEnabled is set, and switches off at
            // zero.
            if (boosting && !debugEnabled) {
                --energy;
                if (energy == 0) {
                    boosting = false;
                }
            }
            // Gravity is added every tick. In boost mode the car snaps to targetY once within 3
            // pixels and slower than 1000; otherwise thrust pushes it up while it is below the
            // target, or while it falls fast less than 5 pixels above it.
            velocityY += gravity / 10;
            if (boosting) {
                if (Math.abs(velocityY) < 1000 && Math.abs(playerY - targetY) < 3) {
                    velocityY = 0;
                    playerY = targetY;
                } else {
                    if (velocityY > 1000 && playerY < targetY && playerY + 5 > targetY) {
                        velocityY -= thrust / 10;
                    }
                    if (playerY > targetY && velocityY > -1000) {
                        velocityY -= thrust / 10;
                    }
                }
            } else if (keyStates[0] || keyStates[4] || digitKeyStates[2] || digitKeyStates[5]) {
                velocityY -= thrust / 10;
            }
            // Speed is clamped to plus or minus 13000.
            if (velocityY > 13000) {
                velocityY = 13000;
            }
            if (velocityY < -13000) {
                velocityY = -13000;
            }
            // Left and right move 2 pixels, kept within 0 to panelWidth - 24.
            if (keyStates[2] || digitKeyStates[4]) {
                playerX -= 2;
                if (playerX < 0) {
                    playerX = 0;
                }
            }
            if (keyStates[3] || digitKeyStates[6]) {
                playerX += 2;
                if (playerX + 24 > panelWidth) {
                    playerX = panelWidth - 24;
                }
            }
            // Each scroll period adds velocityY / 20 to subPixelY, and whole thousands move the
            // car. With velocityY 4000, each period adds 200, so five periods move one pixel.
            // Division truncates toward zero, so -1500 moves -1 and leaves -500.
            if ((dt = scrollTimer.takePeriods()) > 0) {
                subPixelY += dt * velocityY / 20;
                int yMove = subPixelY / 1000;
                if (yMove != 0) {
                    playerY += yMove;
                    subPixelY -= yMove * 1000;
                }
                // Hitting the top or bottom of the level stops the car there.
                if (playerY < 0) {
                    playerY = 0;
                    velocityY = 0;
                }
                if (playerY + 11 > level.pixelHeight) {
                    playerY = level.pixelHeight - 11;
                    velocityY = 0;
                }
            }
        }
        if (blinkTimer.takePeriods() > 0) {
            if (animPhase == blinkMax) {
                blinkStep = -1;
                blinkOn = !blinkOn;
            }
            if (animPhase == 0) {
                blinkStep = 1;
                blinkOn = !blinkOn;
            }
            animPhase += blinkStep;
        }
        // Held keys are polled only when no load runs.
        if (inputTimer.takePeriods() > 0 && loadState == 0) {
            enterState(10);
        }
        if (state == 5 && gameRunning) {
            // Within 144 pixels of the level's end, objects are reset and the camera wraps to the
            // same offset near the start: with pixelWidth 2000 and targetX 1858, scrollX becomes
            // 2. The lap counter raises gravity and thrust, and the checkpoint is dropped.
            if (level.targetX >= level.pixelWidth - 144) {
                enterState(3);
                scrollX = level.targetX + 144 - level.pixelWidth;
                ++levelCount;
                checkpointObject = -1;
                enterState(19);
                enterState(5);
            }
            // The camera moves 2 pixels right per tick.
            level.moveTo(level.targetX + 2, level.targetY);
            enterState(20);
            // When no render is in progress and under 48 pixels of rendered buffer remain to the
            // right of the view, the next section is requested from 16 pixels before the buffer's
            // end.
            if (level.renderState < 0 && level.bufferOriginX + level.viewWidth - level.targetX - level.displayWidth < 48) {
                level.setView(level.bufferOriginX + level.viewWidth - 16, 0);
            }
            // A wrecked car moves left with the terrain so it stays where it crashed.
            if (animState != -1) {
                playerX -= 2;
            }
        }
    }

    /**
     * Ignored while a load is running. Kind 0 runs steps 0..3 with lowMemory or 5..22 without;
     * kind 1 runs 0..13, kind 2 runs 0..6 and kind 3 runs 0..2.
     */
    public final void startLoad(int kind, int mode) {
        if (loadState != 0) {
            return;
        }
        // loadState 1 makes update() run one step per tick; mode is kept for enterState(9).
        loadState = 1;
        loadKind = kind;
        subMode = mode;
        loadStep = 0;
        if (loadKind == 0) {
            if (lowMemory) {
                loadStepCount = 4;
                return;
            }
            // Without lowMemory, the steps start at 5 and skip the splash steps 1 to 3.
            loadStepCount = 23;
            loadStep = 5;
            return;
        } else if (loadKind == 1) {
            loadStepCount = 14;
            return;
        } else if (loadKind == 2) {
            loadStepCount = 7;
            return;
        } else if (loadKind == 3) {
            loadStepCount = 3;
            return;
        }
    }

    /**
     * Each press goes straight to enterState(10), then pushes inputTimer's start 550 ms ahead, so
     * a held key repeats only after a pause.
     */
    public final void onKey(int key) {
        // Toggles the debug overlay, which is drawn only with debugEnabled.
        if (key == KEY_NUM3) {
            showStats = !showStats;
        }
        // While the menu shows the help item, a key matching the next entry of cheatCode advances
        // the match, and any other key resets it. A full match enables debug play with autoMode
        // off and starts a new game.
        if (state == 0 && menuIndex == 2) {
            if (key == cheatCode[cheatIndex]) {
                ++cheatIndex;
                if (cheatIndex == cheatCode.length) {
                    cheatIndex = 0;
                    debugEnabled = true;
                    autoMode = false;
                    state = -1;
                    if (lowMemory) {
                        startLoad(1, 0);
                    } else {
                        enterState(1);
                    }
                }
            } else {
                cheatIndex = 0;
            }
        }
        enterState(10);
        inputTimer.restart();
        inputTimer.startTime += 550L;
    }

    /**
     * Stops play; drawGame and update() both require gameRunning for play frames and physics.
     */
    public final void onHide() {
        gameRunning = false;
    }

    /**
     * Restarts the play timers when the screen returns, and makes the help page repaint.
     */
    public final void onShow() {
        firstPaint = true;
        if (state == 5) {
            gameRunning = true;
            scrollTimer.restart();
            inputTimer.restart();
            frameTimer.restart();
        }
        if (state == 13) {
            menuRow = menuSelection;
        }
    }

    /**
     * Runs once, marking state -5. A game in progress is saved if the car is intact or a continue
     * can still be bought, then music is stopped.
     */
    public final void onDestroy() {
        if (state != -5) {
            System.out.println("Midlet was terminated");
            if (state == 5 && (animState == -1 || coins >= 2)) {
                enterState(16);
            }
            try {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.close();
                }
            } catch (Exception e) {
            }
            state = -5;
        }
    }

    // Performs one step of loading the level resources.
    public final void loadResource(int step) {
        // Each call is one load step, run once per tick from enterState(4): kind 1 passes loadStep
        // and kind 0 passes loadStep - 9.
        System.gc();
        if (step == 0) {
            splashImage = null;
            System.gc();
        } else if (step == 1) {
            PackedAssets.load("m3");
        } else if (step == 2) {
            levelData = PackedAssets.decodeBlob(0);
            // Level header: columns and rows as big-endian 16-bit values in bytes 0 to 3, then
            // tile width and height in bytes 4 and 5; bytes 0x00 and 0x64 give 100 columns.
            mapCols = ((levelData[0] & 255) << 8) + (levelData[1] & 255);
            mapRows = ((levelData[2] & 255) << 8) + (levelData[3] & 255);
            tileW = levelData[4] & 255;
            tileH = levelData[5] & 255;
        } else if (step == 3) {
            PackedAssets.clear();
            PackedAssets.load("m1");
            // sheetWidth is used as the row stride of tilePixels in bytes. rowSkip moves from the
            // end of one tile's pixel row to the start of its next.
            sheetWidth = PackedAssets.frameInfo[0] & 255;
            tilesPerRow = sheetWidth / tileW;
            rowSkip = sheetWidth - tileW;
            // Tile indices occupy bytes 10 to 9 + cols * rows; the highest index plus one sets how
            // many masks are built, so a highest index of 37 gives 38.
            tileTypeCount = -1;
            for (int i = 9 + mapCols * mapRows; i != 9; --i) {
                if ((levelData[i] & 255) > tileTypeCount) {
                    tileTypeCount = levelData[i] & 255;
                }
            }
            ++tileTypeCount;
        } else if (step == 4) {
            tileSheet = PackedAssets.createFrameImage(0);
            tilePixels = PackedAssets.decodeFrame(0);
        } else if (step == 5) {
            PackedAssets.clear();
            PackedAssets.load("m2");
            spriteSheet = PackedAssets.createFrameImage(0);
        } else if (step == 6) {
            PackedAssets.clear();
        } else if (step == 7) {
            // Build a bit mask per tile marking the solid pixels.
            maskRowBytes = tileW >> 3;
            if ((tileW & 7) != 0) {
                ++maskRowBytes;
            }
            collisionMasks = new byte[tileTypeCount][maskRowBytes * tileH];
            int t = tileTypeCount;
            while (t != 0) {
                --t;
                int j = maskRowBytes * tileH;
                while (j != 0) {
                    collisionMasks[t][--j] = 0;
                }
            }
            t = tileTypeCount;
            while (--t != -1) {
                // Tile t is read from column t % tilesPerRow and row t / tilesPerRow of the sheet:
                // with tilesPerRow 8 and 16 pixel tiles, t 10 starts at x 32, y 16.
                tileX = t % tilesPerRow * tileW;
                tileY = t / tilesPerRow * tileH;
                srcIndex = tileX + tileY * sheetWidth;
                byteOffset = 0;
                rowCounter = tileH;
                while (rowCounter != 0) {
                    --rowCounter;
                    column = 0;
                    while (column != tileW) {
                        pixelValue = tilePixels[srcIndex] & 255;
                        // Pixel bytes of 6 or more are solid; bits fill least significant first,
                        // matching isSolidAt.
                        if (pixelValue >= 6) {
                            collisionMasks[t][byteOffset + (column >> 3)] |= 1 << (column & 7);
                        }
                        ++srcIndex;
                        ++column;
                    }
                    byteOffset += maskRowBytes;
                    srcIndex += rowSkip;
                }
            }
        } else if (step == 8) {
            try {
                // Must come after the masks are built, since tilePixels and levelData are released
                // straight after.
                level = new TileMapView(panelX, panelY, panelWidth, panelHeight, tileSheet, spriteSheet, levelData, panelWidth + 32, mapRows * tileH, 10, false);
            } catch (Exception e) {
            }
            enterState(13);
        } else if (step == 9) {
            // Builds the sorted object arrays from the view's raw object data.
            enterState(15);
        } else if (step == 10) {
            PackedAssets.load("m");
            imageIndex = 0;
            // Frames for all seven types come from one pack in order, 15 in total for counts
            // 3,1,3,3,3,1,1; each type's size is read from its first frame's info triple.
            for (int i = 0; i != frameCounts.length; ++i) {
                animFrames[i] = new Image[frameCounts[i]];
                frameWidths[i] = PackedAssets.frameInfo[imageIndex * 3] & 255;
                frameHeights[i] = PackedAssets.frameInfo[imageIndex * 3 + 1] & 255;
                for (int j = 0; j != frameCounts[i]; ++j) {
                    animFrames[i][j] = PackedAssets.createFrameImage(imageIndex++);
                }
            }
            PackedAssets.clear();
        } else if (step == 11) {
            // Images come from resources named by a running number: car 0, title 1, banner 2,
            // explosion 3 to 9, gate 10 to 17, coin vanish 18 to 20, fuel vanish 21 to 23, boost
            // icons 24 and 25, energy fill 26, dust 27 and 28, and flame 29.
            imageIndex = 0;
            try {
                carImage = Image.createImage(new StringBuffer().append("/").append(imageIndex++).toString());
                System.gc();
                titleImage = Image.createImage(new StringBuffer().append("/").append(imageIndex++).toString());
                System.gc();
                bannerImage = Image.createImage(new StringBuffer().append("/").append(imageIndex++).toString());
                System.gc();
                explosionFrames = new Image[7];
                System.gc();
                int i = 0;
                while (i != 7) {
                    explosionFrames[i] = Image.createImage(new StringBuffer().append("/").append(imageIndex++).toString());
                    System.gc();
                    ++i;
                }
                gateFrames = new Image[8];
                i = 0;
                while (i != 8) {
                    gateFrames[i] = Image.createImage(new StringBuffer().append("/").append(imageIndex++).toString());
                    System.gc();
                    ++i;
                }
                // The gate size comes from the first gate frame and is used for drawing, overlap
                // and visibility.
                gateWidth = gateFrames[0].getWidth();
                gateHeight = gateFrames[0].getHeight();
                fuelVanishFrames = new Image[3];
                coinVanishFrames = new Image[3];
                i = 0;
                while (i != 3) {
                    // Coin and fuel frames are interleaved by index: coins use n..n+2 and fuel
                    // n+3..n+5, then the index skips the fuel block.
                    coinVanishFrames[i] = Image.createImage(new StringBuffer().append("/").append(imageIndex).toString());
                    fuelVanishFrames[i] = Image.createImage(new StringBuffer().append("/").append(imageIndex + 3).toString());
                    ++imageIndex;
                    ++i;
                }
                imageIndex += 3;
                boostOnIcon = Image.createImage(new StringBuffer().append("/").append(imageIndex++).toString());
                boostOffIcon = Image.createImage(new StringBuffer().append("/").append(imageIndex++).toString());
                energyFill = Image.createImage(new StringBuffer().append("/").append(imageIndex++).toString());
                dustMoving = Image.createImage(new StringBuffer().append("/").append(imageIndex++).toString());
                dustIdle = Image.createImage(new StringBuffer().append("/").append(imageIndex++).toString());
                thrustFlame = Image.createImage(new StringBuffer().append("/").append(imageIndex++).toString());
            } catch (Exception e) {
            }
        } else if (step == 12) {
            // Stops the menu music before play; enterState(5) then starts the game music.
            try {
                musicPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Centres a panel of at most 128 by 127 pixels: a 176 by 208 screen gives panelX 24 and panelY
     * 40. A screen no bigger than the panel in a direction clamps that origin to 0 and sets
     * tooSmall.
     */
    public GameScreen(WMidlet midlet, String recordStoreName) {
        super(midlet, recordStoreName);
        System.gc();
        Runtime.getRuntime().freeMemory();
        lowMemory = false;
        panelX = screenWidth - 128 >> 1;
        panelY = screenHeight - 127 >> 1;
        panelWidth = screenWidth;
        panelHeight = screenHeight;
        if (panelWidth > 128) {
            panelWidth = 128;
        }
        if (panelHeight > 127) {
            panelHeight = 127;
        }
        tooSmall = false;
        if (panelX <= 0) {
            panelX = 0;
            tooSmall = true;
        }
        if (panelY <= 0) {
            panelY = 0;
            tooSmall = true;
        }
        paintReady = false;
        lastKey = 0;
        keyHoldCount = 0;
        keyHoldTime = 0;
        // The HUD and load bar use the bottom 16 pixels of the panel.
        hudBarWidth = panelWidth - 6;
        blinkMax = 2;
        hudY = panelY + panelHeight - 16;
        debugEnabled = false;
        autoMode = true;
        // Loads the strings, splash, progress icon, arrows and small font, which stay loaded.
        PackedAssets.load("i");
        strings = Utils.readLines("t");
        splashImage = PackedAssets.createFrameImage(0);
        progressIcon = PackedAssets.createFrameImage(1);
        arrowLeft = PackedAssets.createFrameImage(3);
        arrowRight = PackedAssets.createFrameImage(4);
        smallFont = new BitmapFont(PackedAssets.createFrameImage(2), PackedAssets.decodeBlob(0));
        PackedAssets.clear();
        // Effect players /0.wav to /3.wav are created last to first; a failure leaves the players
        // not yet created unset and hasVolumeSfx false.
        int i = 4;
        try {
            while (i != 0) {
                --i;
                sfxPlayers[i] = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(i).append(".wav").toString()), "audio/x-wav");
                sfxPlayers[i].prefetch();
            }
            hasVolumeSfx = sfxPlayers[0].getControl("VolumeControl") != null;
        } catch (Exception ex) {
        }
        // Starts loading the remaining resources.
        enterState(7);
    }

    /**
     * A one-byte record 1 tells loadState there is no save.
     */
    public final void clearSaveRecord() {
        try {
            recordStore.setRecord(1, new byte[]{0}, 0, 1);
        } catch (Exception e) {
        }
        hasSave = false;
    }

    /**
     * Replaces any current player with the menu track, started with loop count 1 and restarted at
     * its end by loopListener. hasVolumeMusic records whether the player offers a VolumeControl,
     * which settings use to choose between a level bar and an on/off toggle.
     */
    public final void playMenuMusic() {
        System.out.println("Menu music is starting");
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                System.gc();
            }
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/menu.mid"), "audio/midi");
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(1);
            musicPlayer.addPlayerListener(loopListener);
            musicPlayer.start();
            volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
            hasVolumeMusic = volumeControl != null;
            volumeControl.setLevel(menuMusicVolume * 100 / 10);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("enterMenu error: ").append(ex).toString());
        }
    }

    /**
     * Game music is skipped entirely at volume 0. The effect levels are set here too, so
     * volumeControl ends up referring to effect player 0's control.
     */
    public final void playGameMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                System.gc();
            }
            if (gameMusicVolume != 0) {
                musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/game.mid"), "audio/midi");
                musicPlayer.prefetch();
                musicPlayer.setLoopCount(1);
                musicPlayer.addPlayerListener(loopListener);
                musicPlayer.start();
                volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
                volumeControl.setLevel(gameMusicVolume * 100 / 10);
            }
            int i = 4;
            while (i != 0) {
                --i;
                volumeControl = (VolumeControl)sfxPlayers[i].getControl("VolumeControl");
                volumeControl.setLevel(sfxVolume * 100 / 10);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("").append(ex).toString());
        }
    }

    /**
     * Returns at once when effects are muted. Ids 0 to 3 pick the players used for crashes, the
     * end prompt, pickups and gates.
     */
    public final void playSound(int id, int count) {
        if (sfxVolume == 0) {
            return;
        }
        System.out.println(new StringBuffer().append("efect ").append(id).toString());
        try {
            sfxPlayers[id].setLoopCount(count);
            sfxPlayers[id].prefetch();
            sfxPlayers[id].start();
        } catch (Exception e) {
        }
    }
}
