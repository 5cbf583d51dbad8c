/**
 * Creates the screen as a GameScreen given this midlet and "Cave".
 */
public class WMidletCave extends WMidlet {

  public void startWGame() {
    screen = new GameScreen(this, "Cave");
  }

}
