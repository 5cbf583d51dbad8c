/*
 * Plays the game through Phone: new game physics, object pickups and hazards, boost, lap wrap, and
 * hiding and showing the canvas, then checks the x order of objects and TileMapView scrolling,
 * both in play and on a small map of its own. The helpers place the camera and the car by writing
 * statics directly and then step ticks, so each check follows from a known position. A step paints
 * before it updates, so pixel checks use the values from before the last update.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * New game, objects, boost, lap, hide and show, and the rules they rest on: the x sort of objects
 * and the scrolling view.
 */
public class PlayTest {

    static final int PANEL = 24;

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    static int camera() throws Exception {
        // The camera x is the level's targetX.
        return (Integer) Phone.get(Phone.get("level"), "targetX");
    }

    /** The index of the object of this type at this x. */
    static int find(int type, int x) throws Exception {
        // A linear search of the parallel object arrays; types are read unsigned, and a missing
        // object fails with its type and x.
        byte[] types = (byte[]) Phone.get("objectType");
        short[] xs = (short[]) Phone.get("objectX");
        for (int i = 0; i != types.length; i++) {
            if ((types[i] & 255) == type && xs[i] == x) {
                return i;
            }
        }
        throw new AssertionError("no object " + type + " at " + x);
    }

    /** Puts the camera at x, as a continue does (enterState(5)). */
    static void jump(int x) throws Exception {
        Phone.set("scrollX", x);
        // enterState(5) takes the camera from scrollX.
        Phone.game("enterState", new Object[] {5});
    }

    /** Puts the living car over the object, which lies at the object's base y. */
    static void touch(int i) throws Exception {
        // A living car (animState -1) with no vertical speed does not drift off the object during
        // the tick.
        Phone.set("animState", -1);
        Phone.set("velocityY", 0);
        // x is made relative to the camera, 8 px to the left of the object, and y is 1 px above
        // the object's base.
        Phone.set("playerX", ((short[]) Phone.get("objectX"))[i] - camera() - 8);
        Phone.set("playerY", ((byte[]) Phone.get("objectBaseY"))[i] - 1);
    }

    static short offset(int i) throws Exception {
        return ((short[]) Phone.get("objectOffsetY"))[i];
    }

    @Test
    public void newGameScrollsWhileGravityThrustAndSideKeysMoveTheCarUntilTheWallExplodesIt() throws Exception {
        Phone.newGame();
        assertEquals(5, Phone.num("state"));
        int cam = camera();
        int v = Phone.num("velocityY");
        int y = Phone.num("playerY");
        Phone.step(5);
        // The camera scrolls 2 px a tick, so 10 px in 5 ticks.
        assertEquals(cam + 10, camera());
        // Gravity adds 3200 / 10 = 320 to velocityY each tick: 1600 over 5 ticks.
        assertEquals(v + 5 * 3200 / 10, Phone.num("velocityY"));
        assertTrue(Phone.num("playerY") > y);

        v = Phone.num("velocityY");
        Phone.press(Phone.UP);
        Phone.step(3);
        Phone.release(Phone.UP);
        // Thrust 7000 against gravity 3200 gives -380 a tick: -1140 over 3 ticks.
        assertEquals(v + 3 * (3200 - 7000) / 10, Phone.num("velocityY"));

        Phone.set("playerX", 3);
        Phone.press(Phone.LEFT);
        Phone.step(2);
        Phone.release(Phone.LEFT);
        // From x 3, two LEFT ticks stop at 0 instead of going negative.
        assertEquals(0, Phone.num("playerX"));
        Phone.set("playerX", 101);
        // Key code 54 acts as RIGHT; from 101 the car stops at 128 - 24 = 104.
        Phone.press(54);
        Phone.step(2);
        Phone.release(54);
        assertEquals(128 - 24, Phone.num("playerX"));

        // onto the solid floor
        Phone.set("playerY", 105);
        Phone.step(1);
        // Touching the floor starts the explosion at frame 0.
        assertEquals(0, Phone.num("animState"));
        for (int frame = 0; frame != 7; frame++) {
            Phone.step(1);
            assertEquals(frame + 1, Phone.num("animState"));
            // explosion frame 'frame' (image /3 + frame) centred on the car as it was painted
            int x = PANEL + Phone.num("playerX") + 2 + 12;
            // The green channel falls by 15 each frame: 0x8c at frame 0, down to 0x32 at frame 6.
            assertEquals(0xff0000 | (140 - 15 * frame) << 8, Phone.pixel(x, PANEL + 105 + 5));
        }
        Phone.step(1);
        // The tick after the last explosion frame enters state 7.
        assertEquals(7, Phone.num("state"));
    }

    @Test
    public void objectsPayCoinsAndFuelExplodeMinesAndRocksAndGatesTakeACheckpointOnce() throws Exception {
        Phone.newGame();
        int coin = find(0, 120);
        jump(100);
        touch(coin);
        Phone.step(1);
        assertEquals(1, Phone.num("coins"));
        // The coin's frame is set to -3, and after three more ticks the coin is gone.
        assertEquals(-3, ((byte[]) Phone.get("objectFrame"))[coin]);
        Phone.step(3);
        assertFalse(((boolean[]) Phone.get("objectActive"))[coin]);

        // Two objects share x 176; find returns the first, the fuel of type 2.
        int fuel = find(2, 176);
        jump(150);
        touch(fuel);
        Phone.step(1);
        assertEquals(150, Phone.num("energy"));
        ((boolean[]) Phone.get("objectActive"))[fuel] = true;
        ((byte[]) Phone.get("objectFrame"))[fuel] = 0;
        Phone.set("energy", 240);
        touch(fuel);
        Phone.step(1);
        // Energy stops at 256, not 240 plus the fuel's amount.
        assertEquals(256, Phone.num("energy"));

        int mine = find(1, 300);
        jump(280);
        touch(mine);
        Phone.step(1);
        // exploded, and its frame 0 drawn in the same paint
        assertEquals(1, Phone.num("animState"));
        assertEquals(1, Phone.count("efect 0"));

        // The rock (type 5) and type 6 both fall 5 px a tick once in view.
        int rock = find(5, 470);
        int other = find(6, 560);
        jump(440);
        short r = offset(rock);
        short o = offset(other);
        Phone.step(1);
        assertEquals(r + 5, offset(rock));
        assertEquals(o + 5, offset(other));
        ((short[]) Phone.get("objectOffsetY"))[rock] = 45;
        touch(rock);
        Phone.set("playerY", 49);
        Phone.step(1);
        assertEquals(1, Phone.num("animState"));

        // The gate of type 100 at x 420 is met at y 58, the height the cheat's jump also uses.
        int gate = find(100, 420);
        jump(400);
        touch(gate);
        Phone.set("playerY", 58);
        Phone.step(1);
        assertEquals(gate, Phone.num("checkpointObject"));
        // The checkpoint keeps the gate's index and the camera at that moment, 400.
        assertEquals(400, Phone.num("checkpointCameraX"));
        assertEquals(1, Phone.count("efect 3"));
        Phone.step(1);
        // A second tick over the same gate does not take it again or log its effect.
        assertEquals(1, Phone.count("efect 3"));
    }

    @Test
    public void boostHoldsItsHeightDrainsEnergyShowsTheBarAndEndsEmpty() throws Exception {
        Phone.newGame();
        // Key 49 starts the boost, with targetY set to the current height.
        Phone.key(49);
        assertTrue((Boolean) Phone.get("boosting"));
        int height = Phone.num("targetY");
        assertEquals(height, Phone.num("playerY"));
        int energy = Phone.num("energy");
        Phone.step(20);
        // Boosting drains one energy a tick: 20 over 20 ticks.
        assertEquals(energy - 20, Phone.num("energy"));
        assertTrue(Math.abs(Phone.num("playerY") - height) <= 3);
        // the bar as painted, with one more energy than now
        int fill = (energy - 19) * 126 / 256;
        int barY = PANEL + 127 - 4;
        assertEquals(0x28dcff, Phone.pixel(PANEL + 1 + fill - 1, barY));
        assertEquals(0, Phone.pixel(PANEL + 1 + fill + 1, barY));
        Phone.set("energy", 2);
        // Two ticks drain energy 2 to 0, which ends the boost.
        Phone.step(2);
        assertEquals(0, Phone.num("energy"));
        assertFalse((Boolean) Phone.get("boosting"));
    }

    @Test
    public void lapWrapsBeforeTheEndRestoringObjectsAndSpeedingUp() throws Exception {
        Phone.newGame();
        // A taken coin and a set checkpoint show that the lap resets both.
        int coin = find(0, 120);
        ((boolean[]) Phone.get("objectActive"))[coin] = false;
        Phone.set("checkpointObject", find(100, 420));
        int width = (Integer) Phone.get(Phone.get("level"), "pixelWidth");
        // The lap wraps on the second tick from width - 146, with the camera moved to 2.
        jump(width - 146);
        Phone.step(1);
        assertEquals(0, Phone.num("levelCount"));
        Phone.step(1);
        assertEquals(1, Phone.num("levelCount"));
        assertEquals(2, camera());
        assertTrue(((boolean[]) Phone.get("objectActive"))[coin]);
        assertEquals(-1, Phone.num("checkpointObject"));
        // Both forces grow by half at the lap: gravity 3200 to 4800, thrust 7000 to 10500.
        assertEquals(4800, Phone.num("gravity"));
        assertEquals(10500, Phone.num("thrust"));
    }

    @Test
    public void hidingPausesAndShowingResumesAndRepaints() throws Exception {
        Phone.newGame();
        // Showing a Form hides the canvas; within two ticks the game stops and the camera stays
        // put.
        Phone.display.setCurrent(new Form("call"));
        Phone.step(2);
        assertFalse((Boolean) Phone.get("gameRunning"));
        int cam = camera();
        Phone.step(2);
        assertEquals(cam, camera());
        // no onShow (which asks for a full repaint) while the form is shown
        assertFalse((Boolean) Phone.get("firstPaint"));
        // The border just outside the panel is not redrawn while hidden.
        assertNotEquals(0x9c9c88, Phone.pixel(PANEL - 2, PANEL - 2));
        Phone.display.setCurrent(Phone.screen);
        Phone.step(2);
        assertTrue((Boolean) Phone.get("gameRunning"));
        assertEquals(0x9c9c88, Phone.pixel(PANEL - 2, PANEL - 2));
        Phone.step(1);
        // Over the three ticks since showing, the camera has moved only one tick's 2 px.
        assertEquals(cam + 2, camera());
        Phone.stop();

        // the help page is drawn again
        Phone.menu(false);
        Phone.key(Phone.RIGHT);
        // The first FIRE opens help and the second turns to page 1, which must still be shown and
        // redrawn after the Form.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.step(1);
        Phone.display.setCurrent(new Form("call"));
        Phone.step(2);
        assertNotEquals(0x283048, Phone.pixel(PANEL + 120, PANEL + 100));
        Phone.display.setCurrent(Phone.screen);
        Phone.step(3);
        assertEquals(1, Phone.num("menuSelection"));
        assertEquals(0x283048, Phone.pixel(PANEL + 120, PANEL + 100));
    }

    @Test
    public void objectsAreSortedByXWithTiesKept() throws Exception {
        Phone.menu(false);
        // The sorted x values; the two objects at 176 keep their order.
        short[] expected = {120, 176, 176, 260, 300, 340, 360, 420, 470, 520, 560, 600, 640, 720, 760, 790, 820};
        assertArrayEquals(expected, (short[]) Phone.get("objectX"));
        byte[] types = (byte[]) Phone.get("objectType");
        // The types at 176 add up to 2, and index 7, at x 420, is the gate of type 100.
        assertEquals(2, (types[1] & 255) + (types[2] & 255));
        assertEquals(100, types[7] & 255);
    }

    @Test
    public void scrollingViewShowsTheMapAcrossItsBufferSwaps() throws Exception {
        Phone.newGame();
        // no crash, no objects in the way, the car at the left edge, frames without their sleep
        Phone.set("autoMode", Boolean.FALSE);
        boolean[] active = (boolean[]) Phone.get("objectActive");
        Arrays.fill(active, false);
        Object frames = Phone.get("frameTimer");
        // A period of 1 keeps the frame timer from sleeping, so 250 ticks run quickly.
        frames.getClass().getField("period").setInt(frames, 1);
        int swaps = 0;
        int origin = (Integer) Phone.get(Phone.get("level"), "bufferOriginX");
        for (int i = 0; i != 250; i++) {
            Phone.set("playerX", 0);
            Phone.step(1);
            // painted at the camera before this update, 2 px to the left of now
            for (int x = 32; x < 128; x += 6) {
                for (int y = 20; y < 127; y += 84) {
                    boolean solid = (Boolean) Phone.game("isSolidAt", new Object[] {x - 2, y});
                    assertEquals("x " + (camera() - 2 + x) + " y " + y, solid ? 0x825a32 : 0x101018, Phone.pixel(PANEL + x, PANEL + y));
                }
            }
            int now = (Integer) Phone.get(Phone.get("level"), "bufferOriginX");
            // A change of bufferOriginX counts as one buffer swap; 250 ticks move the camera 500
            // px.
            if (now != origin) {
                swaps++;
                origin = now;
            }
        }
        assertTrue(swaps >= 2);
    }

    static final int RED = 0xff0000;

    /** The pixel of the image, as RGB. */
    static int rgb(Image image, int x, int y) {
        int[] argb = new int[1];
        // Reads a single pixel and drops its alpha byte.
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xffffff;
    }

    @Test
    public void scrollingViewDrawsTilesAbove127AndCoversTheWindowLeavingItsBuffer() throws Exception {
        Phone.menu(false);
        // 16 px tiles, 16 to a row of the sheet: tile 200 is red, at column 8 of row 12
        int[] sheet = new int[256 * 208];
        // Rows 192 to 207 and columns 128 to 143 are tile row 12, column 8: 12 * 16 + 8 = 200.
        for (int y = 192; y != 208; y++) {
            Arrays.fill(sheet, y * 256 + 128, y * 256 + 144, 0xff000000 | RED);
        }
        byte[] map = new byte[9 + 64 + 3];
        map[1] = 8;
        map[3] = 8;
        map[4] = 16;
        map[5] = 16;
        // The 64 tile bytes follow a 9-byte header; 200 is stored as the signed byte -56, so the
        // view must read it unsigned to reach tile 200.
        Arrays.fill(map, 9, 9 + 64, (byte) 200);
        Object view = Phone.type("TileMapView").getConstructors()[0].newInstance(0, 0, 32, 32,
                Image.createRGBImage(sheet, 256, 208, false), Image.createImage(1, 1), map, 64, 64, 10, false);
        Image window = Image.createImage(32, 32);
        Graphics g = window.getGraphics();
        Phone.call(view, "setView", new Object[] {0, 0});
        Phone.call(view, "renderUntil", new Object[] {0L});
        Phone.call(view, "swapBuffers", new Object[0]);
        // After rendering and a swap, moveTo(0, 0) reports that the shown buffer covers the
        // window.
        assertTrue((Boolean) Phone.call(view, "moveTo", new Object[] {0, 0}));
        Phone.call(view, "render", new Object[] {g});
        assertEquals(RED, rgb(window, 0, 0));

        // out of the shown buffer (x 0..64) while the next one (x 32..96) is still to render
        Phone.call(view, "setView", new Object[] {32, 0});
        // The window at 40 to 72 runs past the shown buffer's right edge at 64.
        assertFalse((Boolean) Phone.call(view, "moveTo", new Object[] {40, 0}));
        g.setColor(0);
        // The window is cleared to black first, so any red must come from this render.
        g.fillRect(0, 0, 32, 32);
        Phone.call(view, "render", new Object[] {g});
        // render still covers the window: the shown buffer now starts at 32, and the window's
        // right column is red.
        assertEquals(32, Phone.get(view, "bufferOriginX"));
        assertEquals(RED, rgb(window, 31, 0));

        // the window leaves the shown buffer (32..96, 0..64) downwards: the spare buffer
        // (80..144, 16..80) covers its height but not its width, so the two do not cover it
        assertTrue((Boolean) Phone.call(view, "moveTo", new Object[] {32, 0}));
        Phone.call(view, "setView", new Object[] {80, 16});
        Phone.call(view, "renderUntil", new Object[] {0L});
        assertFalse((Boolean) Phone.call(view, "moveTo", new Object[] {72, 40}));
        assertFalse((Boolean) Phone.get(view, "wrapVisible"));
    }
}
