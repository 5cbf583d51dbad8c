/*
 * Drives the game through loading, the main menu, the help pages, the settings screen and the
 * cheat code, using Phone to start the MIDlet in MicroEmulator, park its loop between ticks, and
 * read or write the game's statics by name. Each test starts its own phone and the After method
 * stops it, so no loop or player carries into the next test. Checks cover fields such as state,
 * menuIndex and the volumes, and painted pixels placed from the panel origin and bar row
 * constants. The settings test also restarts with the record store kept, to see the stored volumes
 * come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The start, the main menu, help, settings and the cheat code. */
public class MenuTest {

    // The default device's screen is 176x176: the 128x127 panel sits at (24, 24), its bar at 135.
    static final int PANEL = 24, BAR = 135, TEXT_ROW = BAR + 7;

    @After
    public void stop() throws Exception {
        // Ends the game loop and closes the players even when an assertion failed, so the next
        // test's start does not meet a running loop.
        Phone.stop();
    }

    @Test
    public void startShowsTheSplashAndEveryLoadStepThenTheMenuWithMusic() throws Exception {
        // start does not wait for the menu, so the test sees loading from its first parked tick.
        Phone.start(false);
        assertEquals(1, Phone.num("loadState"));
        assertEquals(23, Phone.num("loadStepCount"));
        // Each tick is checked against the previous step, so a skipped or repeated load step fails
        // at once.
        int step = Phone.num("loadStep");
        while (step != 23) {
            Phone.step(1);
            // one step a tick, none skipped
            assertEquals(++step, Phone.num("loadStep"));
            // One step is a paint and then an update, so after the update to step 14 the screen
            // still shows the bar at 13 of 23.
            if (step == 14) {
                // the splash under the bar, and the bar 13 / 23 full of its icon
                assertEquals(0x182860, Phone.pixel(PANEL + 60, PANEL + 60));
                // The fill starts 3 px into the panel and is at most 122 px wide: 13 * 122 / 23 =
                // 68, so x 94 has the icon colour and x 96, two pixels on, is black.
                assertEquals(0xf0c828, Phone.pixel(PANEL + 3 + 13 * 122 / 23 - 1, BAR + 5));
                assertEquals(0, Phone.pixel(PANEL + 3 + 13 * 122 / 23 + 1, BAR + 5));
            }
        }
        // One more tick after the last load step leaves loading (loadState 0) and enters the main
        // menu (state 0).
        Phone.step(1);
        assertEquals(0, Phone.num("loadState"));
        assertEquals(0, Phone.num("state"));
        assertNotNull(Phone.get("level"));
        assertNotNull(Phone.get("carImage"));
        assertEquals(Player.STARTED, ((Player) Phone.get("musicPlayer")).getState());
        // Counting the log line checks that the music was started exactly once.
        assertEquals(1, Phone.count("Menu music is starting"));
    }

    /** The left edge of the white menu text in the bar. */
    static int textLeft() throws Exception {
        // Scans the text row from 6 px into the panel and returns the first white pixel, or -1 if
        // the row has none.
        for (int x = PANEL + 6; x != PANEL + 122; x++) {
            if (Phone.pixel(x, TEXT_ROW) == 0xffffff) {
                return x;
            }
        }
        return -1;
    }

    static int centred(int line) throws Exception {
        String text = ((String[]) Phone.get("strings"))[line];
        // Shift binds looser than minus, so this is (176 - width) / 2, centred on the 176 px
        // screen: a 40 px label gives 68.
        return 176 - (Integer) Phone.call(Phone.get("smallFont"), "measureWidth", new Object[] {text}) >> 1;
    }

    @Test
    public void menuCyclesItsEntriesSkippingContinueWithoutASaveAndFirePicks() throws Exception {
        // A fresh phone has an empty record store, so there is no save to continue.
        Phone.menu(false);
        assertFalse((Boolean) Phone.get("hasSave"));
        assertEquals(0, Phone.num("menuIndex"));
        // Starting at 0, RIGHT skips entry 1 (continue) and wraps after 4; lines holds the string
        // index of each entry's label.
        int[] entries = {2, 3, 4, 0};
        int[] lines = {2, 38, 3, 0};
        for (int i = 0; i != entries.length; i++) {
            Phone.key(Phone.RIGHT);
            // A tick after each key repaints the label before its left edge is measured.
            Phone.step(1);
            assertEquals(entries[i], Phone.num("menuIndex"));
            assertEquals(centred(lines[i]), textLeft());
        }
        // LEFT from entry 0 wraps back to 4.
        Phone.key(Phone.LEFT);
        assertEquals(4, Phone.num("menuIndex"));
        // Key code 52 acts as LEFT: 4, 3, 2, then 0, skipping entry 1 again; 54 then acts as RIGHT
        // to reach entry 2.
        Phone.key(52);
        Phone.key(52);
        Phone.key(52);
        assertEquals(0, Phone.num("menuIndex"));
        Phone.key(54);
        Phone.key(Phone.FIRE);
        assertEquals(13, Phone.num("state"));
    }

    @Test
    public void helpHasFourPagesThatWrapAndBackReturnsToTheMenu() throws Exception {
        Phone.menu(false);
        Phone.key(Phone.RIGHT);
        // Entry 2 opens state 13 with the cursor on column 2.
        Phone.key(Phone.FIRE);
        assertEquals(13, Phone.num("state"));
        assertEquals(2, Phone.num("menuColumn"));
        // FIRE on column 2 turns the page: 1, 2, 3, then back to 0.
        int[] next = {1, 2, 3, 0};
        for (int i = 0; i != 4; i++) {
            Phone.key(Phone.FIRE);
            assertEquals(next[i], Phone.num("menuSelection"));
            Phone.step(1);
            // the page was drawn once
            assertEquals(-1, Phone.num("menuRow"));
        }
        // Two LEFTs move the cursor to column 0, where FIRE turns back a page, wrapping from 0 to
        // 3.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals(0, Phone.num("menuColumn"));
        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.num("menuSelection"));
        // Column 1 returns to the main menu with the help entry still selected.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(0, Phone.num("state"));
        assertEquals(2, Phone.num("menuIndex"));
    }

    @Test
    public void settingsChangeTheVolumesAndBackStoresThemForTheNextStart() throws Exception {
        Phone.menu(false);
        // Two RIGHTs reach entry 3 past the skipped continue, which opens state 8.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(8, Phone.num("state"));
        assertEquals(0, Phone.num("settingsRow"));
        assertTrue((Boolean) Phone.get("hasVolumeMusic"));
        // MicroEmulator's sampled players have no VolumeControl: effects are on or off.
        assertFalse((Boolean) Phone.get("hasVolumeSfx"));
        // Seven presses are enough to reach the top value, and the volume never goes past 10.
        for (int i = 0; i != 7; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(10, Phone.num("menuMusicVolume"));
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertEquals(8, Phone.num("menuMusicVolume"));
        Phone.step(1);
        // ten segments, white up to the volume
        assertEquals(0xffffff, Phone.pixel(PANEL + 78 + 7 * 4, PANEL + 43));
        // Segments are 4 px apart from x 78 of the panel; with volume 8, segment 7 is white and
        // segment 8 stays black.
        assertEquals(0, Phone.pixel(PANEL + 78 + 8 * 4, PANEL + 43));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        assertEquals(4, Phone.num("gameMusicVolume"));
        // Key code 56 acts as DOWN, to row 2; the effects volume only takes 10 or 0, as its
        // players have no volume control.
        Phone.key(56);
        Phone.key(Phone.RIGHT);
        assertEquals(10, Phone.num("sfxVolume"));
        Phone.key(Phone.LEFT);
        assertEquals(0, Phone.num("sfxVolume"));
        Phone.key(Phone.UP);
        assertEquals(1, Phone.num("settingsRow"));
        // Two DOWNs from row 1 reach row 3, where FIRE leaves for the main menu and writes record
        // 2.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(0, Phone.num("state"));
        // Record 2 holds menu music, game music and effects volumes as bytes 0, 1 and 2.
        byte[] stored = Phone.records().getRecord(2);
        assertEquals(8, stored[0]);
        assertEquals(4, stored[1]);
        assertEquals(0, stored[2]);

        // menu(true) hands the kept record store to the new phone, so the volumes are read back on
        // start.
        Phone.menu(true);
        assertEquals(8, Phone.num("menuMusicVolume"));
        assertEquals(4, Phone.num("gameMusicVolume"));
        assertEquals(0, Phone.num("sfxVolume"));

        // A record 2 that cannot be read leaves the volumes as they are.
        Phone.set("menuMusicVolume", 3);
        RecordStore records = Phone.records();
        // With record 2 deleted, readSettings finds nothing to read and keeps 3 and 4 rather than
        // the stored 8 or any default.
        records.deleteRecord(2);
        Phone.game("readSettings", new Object[0]);
        assertEquals(3, Phone.num("menuMusicVolume"));
        assertEquals(4, Phone.num("gameMusicVolume"));
    }

    @Test
    public void cheatCodeOnHelpStartsADebugGameWithItsKeys() throws Exception {
        Phone.menu(false);
        Phone.key(Phone.RIGHT);
        // Key codes 49, 51 and 53 are typed with the help entry selected; debug mode turns on only
        // after the fifth key.
        int[] code = {49, 51, 49, 51, 53};
        for (int i = 0; i != code.length; i++) {
            assertFalse((Boolean) Phone.get("debugEnabled"));
            Phone.key(code[i]);
        }
        assertTrue((Boolean) Phone.get("debugEnabled"));
        assertFalse((Boolean) Phone.get("autoMode"));
        // The completed code starts a game (state 5) with auto mode off.
        assertEquals(5, Phone.num("state"));
        // no auto-scroll crash: the car lies on the floor and lives
        Phone.set("playerY", 105);
        Phone.step(3);
        // animState -1 means the car is still alive after three ticks.
        assertEquals(-1, Phone.num("animState"));

        boolean stats = (Boolean) Phone.get("showStats");
        // In debug play, 51 sets coins to 10 and flips the stats display.
        Phone.key(51);
        assertEquals(10, Phone.num("coins"));
        assertEquals(!stats, Phone.get("showStats"));
        // 55 switches auto mode on, and the second press switches it off again.
        Phone.key(55);
        assertTrue((Boolean) Phone.get("autoMode"));
        Phone.key(55);
        // 57 moves to the first gate: camera 420, car x 0 and y 20 + 77 / 2 = 58.
        Phone.key(57);
        // the first gate of the level stands at x 420
        Object level = Phone.get("level");
        assertEquals(420, Phone.get(level, "targetX"));
        assertEquals(0, Phone.num("playerX"));
        assertEquals(20 + (88 - 11 >> 1), Phone.num("playerY"));
    }
}
