package Galleon;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: it shows the game's canvas and runs its loop.
 */
public class GalleonMidlet extends MIDlet {

  /**
   * Set by the constructor and read by quit() and the test host, so it is null until the host
   * builds the MIDlet.
   */
  static GalleonMidlet midlet;

  public GalleonMidlet() {
    midlet = this;
  }

  protected void startApp() {
    Display.getDisplay(this).setCurrent(Canvas.instance);
    Canvas.instance.startLoop();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  /**
   * Called by Canvas.run() after the last save: ends the MIDlet.
   */
  static void quit() {
    midlet.notifyDestroyed();
  }
}
