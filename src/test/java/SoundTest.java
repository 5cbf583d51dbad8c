/*
 * Checks that menu music, game music and effects play through MicroEmulator Player objects, and
 * that muted or failed players leave play unaffected. Menu and game music use separate players,
 * effects come from the sfxPlayers array, and Phone.count tallies each effect by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Test;

/** Music and effects through MicroEmulator's players on the stand-in sound card. */
public class SoundTest {

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /**
     * Finds the coin at x, jumps from 20 px before it, touches it and steps once so the pickup is
     * handled.
     */
    static void takeCoin(int x) throws Exception {
        int coin = PlayTest.find(0, x);
        PlayTest.jump(x - 20);
        PlayTest.touch(coin);
        Phone.step(1);
    }

    @Test
    public void menuMusicLoopsGameMusicAndEffectsPlayAndVolumeZeroMutes() throws Exception {
        Phone.menu(false);
        Player menu = (Player) Phone.get("musicPlayer");
        // the track lasts longer than a stay on the menu (the host closes it at its end)
        Thread.sleep(5000);
        assertEquals(Player.STARTED, menu.getState());
        // at the end of the track the game's listener starts it again
        menu.stop();
        ((PlayerListener) Phone.get(Phone.screen, "loopListener")).playerUpdate(menu, PlayerListener.END_OF_MEDIA, null);
        // The listener's END_OF_MEDIA call must start the stopped menu player again.
        assertEquals(Player.STARTED, menu.getState());

        // FIRE starts a game, closing the menu player and opening a new one for game music.
        Phone.key(Phone.FIRE);
        Player game = (Player) Phone.get("musicPlayer");
        assertNotSame(menu, game);
        assertEquals(Player.CLOSED, menu.getState());
        assertEquals(Player.STARTED, game.getState());

        // Counted down when effect player 2, matching the efect 2 count below, reports
        // END_OF_MEDIA.
        final CountDownLatch played = new CountDownLatch(1);
        ((Player[]) Phone.get("sfxPlayers"))[2].addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player, String event, Object data) {
                if (PlayerListener.END_OF_MEDIA.equals(event)) {
                    played.countDown();
                }
            }
        });
        takeCoin(120);
        assertEquals(1, Phone.count("efect 2"));
        assertTrue("the pickup sound played to its end", played.await(10, TimeUnit.SECONDS));
        PlayTest.jump(400);
        // Touching the gate gives efect 3, dropping to playerY 105 gives efect 0, and nine more
        // steps reach state 7 with efect 1.
        PlayTest.touch(PlayTest.find(100, 420));
        Phone.step(1);
        assertEquals(1, Phone.count("efect 3"));
        Phone.set("playerY", 105);
        Phone.step(1);
        assertEquals(1, Phone.count("efect 0"));
        Phone.step(9);
        assertEquals(7, Phone.num("state"));
        assertEquals(1, Phone.count("efect 1"));

        Phone.menu(false);
        // With both volumes at 0 the game starts with no music player, and the coin still counts
        // while no effect plays.
        Phone.set("sfxVolume", 0);
        Phone.set("gameMusicVolume", 0);
        Phone.key(Phone.FIRE);
        assertNull(Phone.get("musicPlayer"));
        takeCoin(120);
        assertEquals(1, Phone.num("coins"));
        assertEquals(0, Phone.count("efect"));
    }

    @Test
    public void failedPlayersLeaveTheGameRunningWithoutSound() throws Exception {
        Phone.menu(false);
        // as the constructor leaves them when creating the players fails
        Phone.set("sfxPlayers", new Player[4]);
        // Four null players must still let a game start, a coin be taken and the camera advance by
        // 2 per step.
        Phone.key(Phone.FIRE);
        assertEquals(5, Phone.num("state"));
        takeCoin(120);
        assertEquals(1, Phone.num("coins"));
        int cam = PlayTest.camera();
        Phone.step(1);
        assertEquals(cam + 2, PlayTest.camera());
    }
}
