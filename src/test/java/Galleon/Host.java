package Galleon;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, in this JVM, and drives the game by key codes
 * through its own loop.
 */
class Host {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static Canvas game;

  /** Starts the MIDlet and waits for its first frames. */
  static Canvas start() {
    Headless.main(new String[] { "--usesystemclassloader", "Galleon.GalleonMidlet" });
    long end = System.currentTimeMillis() + 20000;
    while (GalleonMidlet.midlet == null || Canvas.instance.frameCount < 2) {
      assertTrue("the game did not start", System.currentTimeMillis() < end);
      sleep();
    }
    game = Canvas.instance;
    return game;
  }

  static void sleep() {
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static void frames(int n) {
    int end = game.frameCount + n;
    long limit = System.currentTimeMillis() + 1000L * n + 5000;
    while (game.frameCount < end && game.exitFlag == 0) {
      assertTrue("the loop stopped", System.currentTimeMillis() < limit);
      sleep();
    }
  }

  interface Condition {
    boolean holds();
  }

  /** Runs frames until the condition holds, failing after max frames. */
  static void until(String what, int max, Condition condition) {
    int end = game.frameCount + max;
    while (!condition.holds()) {
      assertTrue(what, game.frameCount < end);
      frames(1);
    }
  }

  /** Holds a key for the given frames, then lets it go. */
  static void hold(int key, int n) {
    game.keyPressed(key);
    frames(n);
    game.keyReleased(key);
    frames(1);
  }

  /** One press, seen by the game as one pressed edge. */
  static void press(int key) {
    hold(key, 2);
  }

  static void press(char digit) {
    press((int) digit);
  }

  /** From the start to the main menu, past the title pictures. */
  static void toMenu() {
    until("the main menu did not come", 120, new Condition() {
      public boolean holds() {
        return game.mode == 1 && game.assetsLoaded == 1;
      }
    });
    frames(2);
  }
}
