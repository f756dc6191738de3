package Galleon;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, in this JVM, and drives the game by key codes
 * through its own loop.
 */
class Host {

  /**
   * Key codes as the canvas receives them for arrows, fire and soft keys. Digit keys are sent as
   * their char codes instead.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static Canvas game;

  /** Starts the MIDlet and waits for its first frames. */
  static Canvas start() {
    Headless.main(new String[] { "--usesystemclassloader", "Galleon.GalleonMidlet" });
    long end = System.currentTimeMillis() + 20000;
    // The midlet check comes first, so Canvas.instance is read only after the host has built the
    // MIDlet.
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
    // Allows one second per frame plus five seconds. The wait also ends once exitFlag is set, so
    // frames() returns at once after a quit.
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
    // The condition is checked before each frame, so one that already holds costs no frame.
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
    // Held two frames, not one, so the key is down for a whole frame wherever the press falls in
    // the loop.
    hold(key, 2);
  }

  static void press(char digit) {
    // A digit's char is its key code: '5' sends 53.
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

  /** From the main menu of a fresh start through the intro story into level 0x0b. */
  static void newGame() {
    newGame(0);
  }

  /** A new game that enters the level of worldIndex world, set while the intro story shows. */
  static void newGame(int world) {
    toMenu();
    press('5');
    // The first 5 leaves the menu for the intro story. worldIndex must be set before the last
    // press ends the story and loads the level.
    game.worldIndex = world;
    press('5');
    press('5');
    until("the level did not load", 30, new Condition() {
      public boolean holds() {
        // Waits for the fade to finish as well as for the player, so input reaches a level that is
        // shown.
        return game.mode == 2 && game.player != null && game.fadeAlpha == 0;
      }
    });
    frames(2);
  }

  /** Puts the player's feet at a spot of region r (-1: level 0x16 has none), as a test may. */
  static void place(int region, int x, int y) {
    try {
      if (region < 0) {
        // -1 keeps the current stage as the region whose bounds are set.
        region = game.stage;
      }
      // setBounds is called by reflection because it is not public.
      Method setBounds = Canvas.class.getDeclaredMethod("setBounds", int.class);
      setBounds.setAccessible(true);
      setBounds.invoke(game, region);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // lastX and lastY are set with x and y, so the old position matches the new spot.
    game.player.x = game.player.lastX = x << 8;
    game.player.y = game.player.lastY = y << 8;
    game.player.velX = 0;
    game.player.velY = 0;
    // Six frames let the player settle before the caller acts.
    frames(6);
  }

  /** Holds a key until the condition holds, failing after max frames. */
  static void walk(int key, String what, int max, Condition condition) {
    game.keyPressed(key);
    try {
      until(what, max, condition);
    } finally {
      game.keyReleased(key);
    }
    frames(1);
  }

  /** Waits until the open dialog shows, then turns its page with 0. */
  static void page() {
    until("no dialog shows", 60, new Condition() {
      public boolean holds() {
        return game.dialogStep != 0 && game.cameraStill == 1 && game.fadeAlpha == 0;
      }
    });
    press('0');
  }

  /**
   * Fights the given enemies with 5 until they are gone: walks up to the nearest, faces it and
   * punches. Health is topped up by field, as a test may, so that chance does not end the run.
   */
  static void fight(int... enemies) {
    int rounds = 0;
    while (true) {
      int target = -1;
      int best = 9999;
      boolean falling = false;
      for (int n : enemies) {
        int distance = Math.abs((game.enemies[n].x >> 8) - x());
        // An enemy in state -1 is still falling and is not yet gone, so the loop waits for it.
        // Only state 1 can be a target.
        falling |= game.enemies[n].state == -1;
        if (game.enemies[n].state == 1 && distance < best) {
          best = distance;
          target = n;
        }
      }
      if (target < 0 && !falling) {
        frames(2);
        break;
      }
      // 600 rounds at most, each taking one to several frames.
      assertTrue("the fight does not end", rounds++ < 600);
      if (game.dialogStep != 0) {
        page();
        continue;
      }
      if (target < 0) {
        frames(1);
        continue;
      }
      boolean right = game.enemies[target].x >> 8 > x();
      // Steps only when more than 14 pixels away or facing the wrong way. Facing 1 counts as
      // right.
      if (best > 14 || (game.player.facing == 1) != right) {
        hold(right ? RIGHT : LEFT, 1);
      }
      if (best <= 14) {
        press('5');
      }
      // Health below 7 goes back to the cap of 14.
      if (game.health < 7) {
        game.health = 14;
      }
    }
  }

  /** Runs frames until the player stands: no jump, fall or ledge climb. */
  static void landed() {
    until("the player did not land", 40, new Condition() {
      public boolean holds() {
        return game.player.jumping == 0 && game.player.fallFrame == 0 && game.player.velY == 0
            && game.player.ledgeTimer == 0;
      }
    });
    frames(5);
  }

  /** Walks until both feet stand on the tile. */
  static void onTile(final int tile, int key) {
    walk(key, "tile " + tile + " not reached", 60, new Condition() {
      public boolean holds() {
        return game.player.tileLeft == tile && game.player.tileRight == tile;
      }
    });
    frames(5);
  }

  /** Walks into the block or gate at spot until it has moved one push. */
  static void push(final int[] spot, int key) {
    final int x = spot[0];
    walk(key, "no push", 40, new Condition() {
      public boolean holds() {
        // spot[0] is read live from the block's array, so the walk stops once the block has moved
        // and the push timer has run out.
        return spot[0] != x && game.player.pushTimer == 0;
      }
    });
  }

  /** The first 15 ints of the save record in "Gsave". */
  static int[] save() throws Exception {
    // false means no store is created, so this throws if "Gsave" was never written. Record 1 is
    // the save.
    RecordStore rs = RecordStore.openRecordStore("Gsave", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
    rs.closeRecordStore();
    int[] ints = new int[15];
    for (int n = 0; n < ints.length; n++) {
      // Each readInt reads 4 big-endian bytes. The tests read index 3 as sound, 6 as the player's
      // x and 14 as the sword.
      ints[n] = in.readInt();
    }
    return ints;
  }

  static int x() {
    // Drops the 8 fraction bits: 20480 >> 8 = 80.
    return game.player.x >> 8;
  }

  static int y() {
    return game.player.y >> 8;
  }
}
