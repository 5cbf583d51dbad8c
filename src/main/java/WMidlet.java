/*
 * Sets up the display once, has the subclass create the screen, shows it and starts its loop on a
 * new thread; destroyApp passes the call to onDestroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class WMidlet extends MIDlet {

  public BaseScreen screen;
  public Display display;
  public Thread gameThread;

  private boolean started = false;

  public abstract void startWGame();

  public void startApp() {
    // started keeps a later startApp from building a second screen.
    if (!started) {
      display = Display.getDisplay(this);
      startWGame();
      display.setCurrent(screen);
      gameThread = new Thread(screen);
      gameThread.start();
      started = true;
    }
  }

  public void pauseApp() {
  }

  public final void destroyApp(boolean unconditional) {
    screen.onDestroy();
  }
}
