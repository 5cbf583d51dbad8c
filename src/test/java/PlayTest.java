import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Jobs 3, 4, 5, 9 and 14, and the rules they rest on: the x sort of objects and the scrolling view. */
public class PlayTest {

    static final int PANEL = 24;

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    static int camera() throws Exception {
        return (Integer) Phone.get(Phone.get("level"), "targetX");
    }

    /** The index of the object of this type at this x. */
    static int find(int type, int x) throws Exception {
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
        Phone.game("enterState", new Object[] {5});
    }

    /** Puts the living car over the object, which lies at the object's base y. */
    static void touch(int i) throws Exception {
        Phone.set("animState", -1);
        Phone.set("velocityY", 0);
        Phone.set("playerX", ((short[]) Phone.get("objectX"))[i] - camera() - 8);
        Phone.set("playerY", ((byte[]) Phone.get("objectBaseY"))[i] - 1);
    }

    static short offset(int i) throws Exception {
        return ((short[]) Phone.get("objectOffsetY"))[i];
    }

    @Test
    public void newGameScrollsWhileGravityThrustAndSideKeysMoveTheCarUntilTheWallExplodesIt() throws Exception {
        Phone.newGame();
        assertEquals(5, Phone.num("tickCount"));
        int cam = camera();
        int v = Phone.num("velocityY");
        int y = Phone.num("playerY");
        Phone.step(5);
        assertEquals(cam + 10, camera());
        assertEquals(v + 5 * 3200 / 10, Phone.num("velocityY"));
        assertTrue(Phone.num("playerY") > y);

        v = Phone.num("velocityY");
        Phone.press(Phone.UP);
        Phone.step(3);
        Phone.release(Phone.UP);
        assertEquals(v + 3 * (3200 - 7000) / 10, Phone.num("velocityY"));

        Phone.set("playerX", 3);
        Phone.press(Phone.LEFT);
        Phone.step(2);
        Phone.release(Phone.LEFT);
        assertEquals(0, Phone.num("playerX"));
        Phone.set("playerX", 101);
        Phone.press(54);
        Phone.step(2);
        Phone.release(54);
        assertEquals(128 - 24, Phone.num("playerX"));

        // onto the solid floor
        Phone.set("playerY", 105);
        Phone.step(1);
        assertEquals(0, Phone.num("animState"));
        for (int frame = 0; frame != 7; frame++) {
            Phone.step(1);
            assertEquals(frame + 1, Phone.num("animState"));
            // explosion frame 'frame' (image /3 + frame) centred on the car as it was painted
            int x = PANEL + Phone.num("playerX") + 2 + 12;
            assertEquals(0xff0000 | (140 - 15 * frame) << 8, Phone.pixel(x, PANEL + 105 + 5));
        }
        Phone.step(1);
        assertEquals(7, Phone.num("tickCount"));
    }

    @Test
    public void objectsPayCoinsAndFuelExplodeMinesAndRocksAndGatesTakeACheckpointOnce() throws Exception {
        Phone.newGame();
        int coin = find(0, 120);
        jump(100);
        touch(coin);
        Phone.step(1);
        assertEquals(1, Phone.num("coins"));
        assertEquals(-3, ((byte[]) Phone.get("objectFrame"))[coin]);
        Phone.step(3);
        assertFalse(((boolean[]) Phone.get("objectActive"))[coin]);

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
        assertEquals(256, Phone.num("energy"));

        int mine = find(1, 300);
        jump(280);
        touch(mine);
        Phone.step(1);
        // exploded, and its frame 0 drawn in the same paint
        assertEquals(1, Phone.num("animState"));
        assertEquals(1, Phone.count("efect 0"));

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

        int gate = find(100, 420);
        jump(400);
        touch(gate);
        Phone.set("playerY", 58);
        Phone.step(1);
        assertEquals(gate, Phone.num("checkpointObject"));
        assertEquals(400, Phone.num("checkpointCameraX"));
        assertEquals(1, Phone.count("efect 3"));
        Phone.step(1);
        assertEquals(1, Phone.count("efect 3"));
    }

    @Test
    public void boostHoldsItsHeightDrainsEnergyShowsTheBarAndEndsEmpty() throws Exception {
        Phone.newGame();
        Phone.key(49);
        assertTrue((Boolean) Phone.get("boosting"));
        int height = Phone.num("targetY");
        assertEquals(height, Phone.num("playerY"));
        int energy = Phone.num("energy");
        Phone.step(20);
        assertEquals(energy - 20, Phone.num("energy"));
        assertTrue(Math.abs(Phone.num("playerY") - height) <= 3);
        // the bar as painted, with one more energy than now
        int fill = (energy - 19) * 126 / 256;
        int barY = PANEL + 127 - 4;
        assertEquals(0x28dcff, Phone.pixel(PANEL + 1 + fill - 1, barY));
        assertEquals(0, Phone.pixel(PANEL + 1 + fill + 1, barY));
        Phone.set("energy", 2);
        Phone.step(2);
        assertEquals(0, Phone.num("energy"));
        assertFalse((Boolean) Phone.get("boosting"));
    }

    @Test
    public void lapWrapsBeforeTheEndRestoringObjectsAndSpeedingUp() throws Exception {
        Phone.newGame();
        int coin = find(0, 120);
        ((boolean[]) Phone.get("objectActive"))[coin] = false;
        Phone.set("checkpointObject", find(100, 420));
        int width = (Integer) Phone.get(Phone.get("level"), "pixelWidth");
        jump(width - 146);
        Phone.step(1);
        assertEquals(0, Phone.num("levelCount"));
        Phone.step(1);
        assertEquals(1, Phone.num("levelCount"));
        assertEquals(2, camera());
        assertTrue(((boolean[]) Phone.get("objectActive"))[coin]);
        assertEquals(-1, Phone.num("checkpointObject"));
        assertEquals(4800, Phone.num("gravity"));
        assertEquals(10500, Phone.num("brakeForce"));
    }

    @Test
    public void hidingPausesAndShowingResumesAndRepaints() throws Exception {
        Phone.newGame();
        Phone.display.setCurrent(new Form("call"));
        Phone.step(2);
        assertFalse((Boolean) Phone.get("gameRunning"));
        int cam = camera();
        Phone.step(2);
        assertEquals(cam, camera());
        assertNotEquals(0x9c9c88, Phone.pixel(PANEL - 2, PANEL - 2));
        Phone.display.setCurrent(Phone.screen);
        Phone.step(2);
        assertTrue((Boolean) Phone.get("gameRunning"));
        assertEquals(0x9c9c88, Phone.pixel(PANEL - 2, PANEL - 2));
        Phone.step(1);
        assertEquals(cam + 2, camera());
        Phone.stop();

        // the help page is drawn again
        Phone.menu(false);
        Phone.key(Phone.RIGHT);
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
        short[] expected = {120, 176, 176, 260, 300, 340, 360, 420, 470, 520, 560, 600, 640, 720, 760, 790, 820};
        assertArrayEquals(expected, (short[]) Phone.get("objectX"));
        byte[] types = (byte[]) Phone.get("objectType");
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
            if (now != origin) {
                swaps++;
                origin = now;
            }
        }
        assertTrue(swaps >= 2);
    }
}
