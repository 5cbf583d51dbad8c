/*
 * Drives the game through Phone and PlayTest to check pausing, saving into record 1, continuing
 * from that save, paying coins to continue after a crash, and exiting. Each test starts from
 * Phone.newGame or Phone.menu, presses keys and steps frames, then reads game fields by name. The
 * After method stops the phone so that no test inherits another's state. Record 1 at one byte is
 * read as no save and anything longer as a stored game, while FIELDS and ARRAYS list what a
 * continue must bring back exactly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Objects;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause, continue, crash and exit, and the save and checkpoint they rest on. */
public class SaveTest {

    /**
     * Scalar fields the continue test sets to known values and expects back unchanged after a
     * restart; their order matches that test's values array.
     */
    static final String[] FIELDS = {"coins", "levelCount", "playerX", "playerY", "velocityY", "subPixelY",
        "animState", "energy", "targetY", "boosting", "checkpointObject", "checkpointCameraX", "checkpointCameraY",
        "checkpointPlayerX", "checkpointPlayerY"};
    /**
     * Object arrays and saved arrays of differing element types, so they are compared with
     * Objects.deepEquals rather than element by element.
     */
    static final String[] ARRAYS = {"objectOffsetY", "objectDirection", "objectActive", "objectFrame",
        "savedOffsetY", "savedDirection", "savedActive", "savedFrame"};

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    static int saveLength() throws Exception {
        // Size of record 1; the tests read a size of 1 as no game stored and anything larger as a
        // save written.
        return Phone.records().getRecordSize(1);
    }

    /** Lays the car on the floor and lets the explosion run out. */
    static void crash() throws Exception {
        Phone.set("playerY", 105);
        Phone.step(9);
        // Callers rely on animState being 7 here, after which one more step brings up the continue
        // prompt or game over.
        assertEquals(7, Phone.num("animState"));
    }

    @Test
    public void pauseResumesOnYesAndSavesToTheMenuOnNo() throws Exception {
        Phone.newGame();
        // After key 48 the state reads 6 and gameRunning is false, and two steps leave the camera
        // where it was, so play is frozen.
        Phone.key(48);
        assertEquals(6, Phone.num("state"));
        assertFalse((Boolean) Phone.get("gameRunning"));
        int cam = PlayTest.camera();
        Phone.step(2);
        assertEquals(cam, PlayTest.camera());
        // FIRE on the prompt answers yes, bringing state back to 5 with the game running.
        Phone.key(Phone.FIRE);
        assertEquals(5, Phone.num("state"));
        assertTrue((Boolean) Phone.get("gameRunning"));

        // Before anything is saved, record 1 is one byte long.
        assertEquals(1, saveLength());
        Phone.key(48);
        // RIGHT moves the prompt to no, and FIRE then writes the save and returns to the menu with
        // the cursor on entry 1.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue(saveLength() > 1);
        assertTrue((Boolean) Phone.get("hasSave"));
        assertEquals(0, Phone.num("state"));
        assertEquals(1, Phone.num("menuIndex"));
    }

    @Test
    public void continueAfterARestartPlaysOnFromTheSaveFieldForField() throws Exception {
        Phone.newGame();
        Phone.step(3);
        Phone.key(48);
        // One value per FIELDS entry in the same order, each distinct enough to tell apart after
        // the reload, e.g. playerY 50 against checkpointPlayerY 58.
        Object[] values = {5, 1, 30, 50, 1234, 567, -1, 77, 40, Boolean.TRUE, 7, 400, 0, 20, 58};
        for (int i = 0; i != FIELDS.length; i++) {
            Phone.set(FIELDS[i], values[i]);
        }
        ((short[]) Phone.get("objectOffsetY"))[5] = 33;
        ((boolean[]) Phone.get("objectActive"))[0] = false;
        ((byte[]) Phone.get("objectFrame"))[3] = -2;
        ((short[]) Phone.get("savedOffsetY"))[2] = 9;
        ((boolean[]) Phone.get("savedDirection"))[8] = true;
        ((byte[]) Phone.get("savedFrame"))[6] = 2;
        // Holds the arrays as they stand at save time, to be compared with those present after the
        // restart.
        Object[] arrays = new Object[ARRAYS.length];
        for (int i = 0; i != ARRAYS.length; i++) {
            arrays[i] = Phone.get(ARRAYS[i]);
        }
        int cam = PlayTest.camera();
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);

        // Restarting onto the menu with a save present puts the cursor on entry 1, so FIRE there
        // continues.
        Phone.menu(true);
        assertTrue((Boolean) Phone.get("hasSave"));
        assertEquals(1, Phone.num("menuIndex"));
        Phone.key(Phone.FIRE);
        assertEquals(5, Phone.num("state"));
        for (int i = 0; i != FIELDS.length; i++) {
            assertEquals(FIELDS[i], values[i], Phone.get(FIELDS[i]));
        }
        // gravity is not among the listed fields, yet after the continue it must read 4800.
        assertEquals(4800, Phone.num("gravity"));
        for (int i = 0; i != ARRAYS.length; i++) {
            assertTrue(ARRAYS[i], Objects.deepEquals(arrays[i], Phone.get(ARRAYS[i])));
        }
        assertEquals(cam, PlayTest.camera());
        // One step after the continue moves the camera by 2, showing play runs on from the
        // restored camera.
        Phone.step(1);
        assertEquals(cam + 2, PlayTest.camera());
    }

    @Test
    public void aSaveThatFailsToReadIsDroppedAndStartsNoGame() throws Exception {
        // Three bytes in record 1 make the save unreadable; choosing entry 1 must drop it and stay
        // on the menu with no game running.
        Phone.menu(false);
        Phone.records().setRecord(1, new byte[] {1, 2, 3}, 0, 3);
        Phone.menu(true);
        assertEquals(1, Phone.num("menuIndex"));
        Phone.key(Phone.FIRE);
        assertFalse((Boolean) Phone.get("hasSave"));
        assertEquals(0, Phone.num("state"));
        assertFalse((Boolean) Phone.get("gameRunning"));
    }

    @Test
    public void crashOffersAPaidContinueWithTwoCoinsElseGameOver() throws Exception {
        // With 3 coins the first crash's paid continue leaves 1, and the second crash, with too
        // few coins, goes straight to state 7.
        Phone.newGame();
        Phone.set("coins", 3);
        Phone.step(3);
        crash();
        Phone.step(1);
        assertEquals(6, Phone.num("state"));
        assertTrue((Boolean) Phone.get("confirmPending"));
        Phone.key(Phone.FIRE);
        // no gate passed: back to the start
        assertEquals(1, Phone.num("coins"));
        // After paying, messageTimer reads 30, and the player is back at x 32 with the camera at
        // 0.
        assertEquals(30, Phone.num("messageTimer"));
        assertEquals(5, Phone.num("state"));
        assertEquals(0, PlayTest.camera());
        assertEquals(32, Phone.num("playerX"));
        assertEquals(-1, Phone.num("animState"));

        crash();
        Phone.step(1);
        // From state 7, FIRE starts play again at camera 0 with no coins left.
        assertEquals(7, Phone.num("state"));
        assertEquals(1, Phone.count("efect 1"));
        Phone.key(Phone.FIRE);
        assertEquals(5, Phone.num("state"));
        assertEquals(0, Phone.num("coins"));
        assertEquals(0, PlayTest.camera());

        // Plants a ten-byte record and sets hasSave, so that RIGHT then FIRE at game over can be
        // checked to cut the save back to one byte.
        Phone.records().setRecord(1, new byte[10], 0, 10);
        Phone.set("hasSave", Boolean.TRUE);
        crash();
        Phone.step(1);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(1, saveLength());
        assertFalse((Boolean) Phone.get("hasSave"));
        assertEquals(0, Phone.num("state"));

        // with coins, no turns the continue down
        Phone.key(Phone.FIRE);
        Phone.set("coins", 2);
        crash();
        Phone.step(1);
        // LEFT then FIRE declines the continue even with 2 coins, ending in state 7.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertEquals(7, Phone.num("state"));
    }

    @Test
    public void continueRestartsAtTheLastGateWithItsSnapshot() throws Exception {
        Phone.newGame();
        // find(100, 420) locates the gate; jumping from 400, touching it and stepping once at
        // playerY 58 makes it the checkpoint.
        int gate = PlayTest.find(100, 420);
        PlayTest.jump(400);
        PlayTest.touch(gate);
        Phone.set("playerY", 58);
        Phone.step(1);
        assertEquals(gate, Phone.num("checkpointObject"));
        int rock = PlayTest.find(5, 470);
        // Noted so the test can show the rock has moved between the gate and the crash.
        short rockAtGate = ((short[]) Phone.get("objectOffsetY"))[rock];

        int coin = PlayTest.find(0, 520);
        int mine = PlayTest.find(1, 640);
        PlayTest.jump(500);
        PlayTest.touch(coin);
        Phone.step(1);
        assertEquals(1, Phone.num("coins"));
        ((boolean[]) Phone.get("objectActive"))[mine] = false;
        assertNotEquals(rockAtGate, ((short[]) Phone.get("objectOffsetY"))[rock]);
        // With 4 coins the continue costs 2 and leaves 2.
        Phone.set("coins", 4);
        crash();
        Phone.step(1);
        Phone.key(Phone.FIRE);

        assertEquals(2, Phone.num("coins"));
        assertEquals(400, PlayTest.camera());
        assertEquals(20, Phone.num("playerX"));
        // Expected y is 20 + (77 >> 1) = 20 + 38 = 58, since subtraction binds tighter than the
        // shift.
        assertEquals(20 + (88 - 11 >> 1), Phone.num("playerY"));
        // the rock is raised above the level again, by its height and 100 to 200 px
        int raised = -((int[]) Phone.get("frameHeights"))[5] - ((short[]) Phone.get("objectOffsetY"))[rock];
        assertTrue(raised + " px", raised >= 100 && raised <= 200);
        assertTrue(((boolean[]) Phone.get("objectActive"))[mine]);
        // a coin taken after the gate stays taken
        assertFalse(((boolean[]) Phone.get("objectActive"))[coin]);
    }

    @Test
    public void exitAndClosingTheMidletSaveAGameInPlayAndEndIt() throws Exception {
        Phone.newGame();
        Phone.step(2);
        // Captured before closing, since after destroyApp this player must read CLOSED.
        Player music = (Player) Phone.get("musicPlayer");
        // Closing the MIDlet mid-game must write a save and leave state at -5.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertEquals(-5, Phone.num("state"));
        assertTrue(saveLength() > 1);
        assertEquals(Player.CLOSED, music.getState());

        // crashed without the coins to continue: nothing to save
        Phone.newGame();
        crash();
        // With the continue unaffordable, closing must leave record 1 at one byte.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertEquals(1, saveLength());

        // On a fresh menu LEFT wraps the cursor to entry 4, and FIRE there exits with state -5.
        Phone.menu(false);
        Phone.key(Phone.LEFT);
        assertEquals(4, Phone.num("menuIndex"));
        Phone.key(Phone.FIRE);
        assertEquals(-5, Phone.num("state"));
        // After the exit the emulator's current MIDlet is no longer the game's class.
        assertNotEquals("WMidletCave", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
