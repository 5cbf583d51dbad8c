/*
 * Base for a game canvas whose state, input flags and loop live in static fields. The constructor
 * opens the record store, has the subclass load or create its state, and then maps the five game
 * actions to key codes. run performs one frame (update, then repaint), calls onHide or onShow when
 * the canvas loses or regains the screen, and requeues itself with callSerially until stopped is
 * set. paint fills the background colour once before drawBackground and then hands each frame to
 * drawGame, while key events set flags in keyStates and digitKeyStates and pass each press to
 * onKey.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class BaseScreen extends Canvas implements Runnable {

	public static WMidlet midlet;

	public static int screenWidth, screenHeight;

	public static int state = 0;

	public static RecordStore recordStore = null;
	public static boolean drawEnabled = true;
	public static int bgRed, bgGreen, bgBlue;
	public static String recordStoreName;
	public static boolean stopped = false;
	public static boolean paintReady;
	public static int lastKey, keyHoldCount;
	public static long keyHoldTime;

	public BaseScreen(WMidlet midlet, String recordStoreName) {

		BaseScreen.midlet = midlet;
		BaseScreen.recordStoreName = recordStoreName;

		screenWidth = getWidth();
		screenHeight = getHeight();

		// Any existing record is taken as saved state, so loadState runs, and an empty store gets
		// newState. If opening or loading throws, newState is tried once more, and resetState,
		// which declares no exception, is the last fallback.
		try {
			recordStore = RecordStore.openRecordStore(BaseScreen.recordStoreName, true);
			if (recordStore.getNumRecords() > 0) {
				loadState();
			} else {
				newState();
			}
		} catch (Exception e) {
			try {
				newState();
			} catch (Exception e2) {
				resetState();
			}
		}

		initKeyCodes();
	}

	public abstract void loadState() throws Exception;

	public abstract void newState() throws Exception;

	public abstract void resetState();

	public abstract void drawGame(Graphics g);

	public static boolean firstPaint = true;
	public static boolean clearBackground;

	public abstract void drawBackground(Graphics g);

	/**
	 * firstPaint is cleared before drawBackground, so the background is drawn only once; with
	 * clearBackground set, each later frame is wiped to the background colour before drawGame.
	 */
	public final void paint(Graphics g) {

		if (firstPaint) {
			g.setColor(bgRed, bgGreen, bgBlue);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			firstPaint = false;
			drawBackground(g);
		}

		if (drawEnabled) {
			if (clearBackground) {
				g.setColor(bgRed, bgGreen, bgBlue);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			drawGame(g);
		}

	}

	public abstract void update();

	public static Displayable currentDisplayable;
	public static boolean hidden = false;
	public static boolean awaitingShow = false;

	/**
	 * The first call comes from the thread WMidlet starts; each later call is queued by
	 * callSerially at the end, and once stopped is true the method returns without requeuing.
	 */
	public final void run() {

		if (!stopped) {

			update();
			repaint();

			// Key states are cleared before onShow, so keys held while another screen was current
			// do not stay pressed. onShow waits until this canvas, not another screen, is shown.
			if (awaitingShow) {
				currentDisplayable = midlet.display.getCurrent();
				if (currentDisplayable != null) {
					if (currentDisplayable == this && currentDisplayable.isShown()) {
						clearKeyStates();
						onShow();
						hidden = false;
						awaitingShow = false;
					}
				}
			}

			// hidden blocks repeated onHide calls while the canvas stays off screen, until the
			// branch above calls onShow and clears it.
			if (!hidden) {
				if (!isShown()) {
					onHide();
					hidden = true;
					awaitingShow = true;
				}
			}

			midlet.display.callSerially(this);
		}
	}

	/**
	 * keyCodes and keyStates are indexed 0 up, 1 down, 2 left, 3 right, 4 fire; a digitKeyStates
	 * index is the digit itself, so KEY_NUM5 sets entry 5.
	 */
	public static int keyCodes[] = new int[5];
	public static boolean keyStates[] = new boolean[5];
	public static boolean digitKeyStates[] = new boolean[10];

	public final void initKeyCodes() {

		int code, action, gameAction, codeAction;
		boolean found;

		for (action = 0; action != 5; action++) {
			found = false;

			if (action == 0) {
				gameAction = Canvas.UP;
			} else if (action == 1) {
				gameAction = Canvas.DOWN;
			} else if (action == 2) {
				gameAction = Canvas.LEFT;
			} else if (action == 3) {
				gameAction = Canvas.RIGHT;
			} else {
				gameAction = Canvas.FIRE;
			}

			keyCodes[action] = getKeyCode(gameAction);

			// digit key codes are looked up again so the number keys stay free
			if (keyCodes[action] >= KEY_NUM0 && keyCodes[action] <= KEY_NUM9) {

				// The search runs through codes -1 to -255, then 1 up to just below KEY_NUM0, then
				// from above KEY_NUM9 up to 255, and takes the first code with the same game
				// action. Codes for which getGameAction throws are skipped, and if all three
				// searches fail the digit code stays.
				for (code = -1; code != -256; code--) {
					try {
						codeAction = getGameAction(code);
					} catch (Exception e) {
						continue;
					}
					if (codeAction == gameAction) {
						keyCodes[action] = code;
						found = true;
						break;
					}
				}

				if (!found) {
					for (code = 1; code != KEY_NUM0; code++) {
						try {
							codeAction = getGameAction(code);
						} catch (Exception e) {
							continue;
						}
						if (codeAction == gameAction) {
							keyCodes[action] = code;
							found = true;
							break;
						}
					}
				}

				if (!found) {
					for (code = KEY_NUM9 + 1; code != 256; code++) {
						try {
							codeAction = getGameAction(code);
						} catch (Exception e) {
							continue;
						}
						if (codeAction == gameAction) {
							keyCodes[action] = code;
							break;
						}
					}
				}
			}
		}
	}

	public final void clearKeyStates() {
		for (int k = 5; k != 0; k--) {
			keyStates[k - 1] = false;
		}
		for (int k = 10; k != 0; k--) {
			digitKeyStates[k - 1] = false;
		}
	}

	/**
	 * Only the first matching action is set, so a code shared by two actions marks the earlier
	 * one.
	 */
	public final void keyPressed(int keyCode) {
		for (int k = 0; k != 5; k++) {
			if ((keyCodes[k] == keyCode)) {
				keyStates[k] = true;
				break;
			}
		}
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			digitKeyStates[keyCode - KEY_NUM0] = true;
		}
		onKey(keyCode);
	}

	/**
	 * Unlike a press, a release is not passed to onKey.
	 */
	public final void keyReleased(int keyCode) {
		for (int k = 0; k != 5; k++) {
			if ((keyCodes[k] == keyCode)) {
				keyStates[k] = false;
				break;
			}
		}
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			digitKeyStates[keyCode - KEY_NUM0] = false;
		}
	}

	public abstract void onKey(int keyCode);

	public abstract void onHide();

	public abstract void onShow();

	public abstract void onDestroy();

}
