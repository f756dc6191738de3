/*
 * Drives level 0x1f, entered by a new game with world index 2 in region 19. It goes through a
 * gate, linked switches and bridges, a trap, fights, the lift switches, a key and a freed
 * prisoner, on to the ending. Tests run in name order on one game: d_ asks at the lift for someone
 * not yet freed, e_ frees him, and only then does f_ reach the ending from the same spot.
 */
package Galleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level3Test {

  static Canvas game;

  @BeforeClass
  public static void start() {
    game = Host.start();
    Host.newGame(2);
  }

  @Test
  public void a_aGateMovesWhenPushedWithinItsZone() {
    assertEquals(0x1f, game.levelId);
    assertEquals(19, game.stage);
    Host.place(18, 80, 880);
    Host.push(game.gateSpots[3], '6');
    assertEquals(128, game.gateSpots[3][0]);
  }

  /**
   * Reads the tile at a bridge's spot: y >> 4 picks a row of 64 cells and x >> 4 the column, so a
   * spot at (688, 128) reads cell 8 * 64 + 43 = 555.
   */
  static int bridgeCell(int bridge) {
    return game.tileMap[(game.bridges[bridge][1] >> 4 << 6) + (game.bridges[bridge][0] >> 4)];
  }

  @Test
  public void b_switchesBridgesAndTheTrap() {
    Host.place(24, 688, 128);
    // One press at switch 0 flips switches 0 and 1 together and empties bridge 0's tile; a second
    // press sets it back to 16.
    Host.press('0');
    assertEquals(0, game.switchStates[0][2]);
    assertEquals("switch 1 flips with switch 0", 0, game.switchStates[1][2]);
    assertEquals("bridge 0 is gone", 0, bridgeCell(0));
    Host.press('0');
    assertEquals(1, game.switchStates[0][2]);
    assertEquals(1, game.switchStates[1][2]);
    assertEquals("bridge 0 is solid", 16, bridgeCell(0));

    Host.walk('6', "no trap", 40, new Host.Condition() {
      public boolean holds() {
        return game.dialogStep != 0;
      }
    });
    assertEquals("the warden's trap", 10, game.messageId);
    Host.page();
    Host.page();
    // Both switches read 0 again after the trap's two pages, and the player drops onto bridge 1 at
    // y 336.
    assertEquals(0, game.switchStates[0][2]);
    assertEquals(0, game.switchStates[1][2]);
    Host.landed();
    assertEquals("fell onto bridge 1", 336, Host.y());

    Host.fight(0);
    Host.until("no fall to region 22", 40, new Host.Condition() {
      public boolean holds() {
        return game.stage == 22;
      }
    });
    assertEquals(928, Host.x());
  }

  @Test
  public void c_mihokoBeatenOpensDoor30() {
    Host.place(19, 312, 880);
    Host.press('0');
    assertEquals("door 30 is shut while Mihoko stands", 19, game.stage);
    // Only after enemy 1 is beaten, with boss phase 1, does the same press at 312, 880 go through
    // door 30.
    Host.fight(1);
    assertEquals(1, game.bossPhase);
    assertEquals(6, game.messageId);
    Host.page();
    Host.place(19, 312, 880);
    Host.press('0');
    assertEquals(17, game.stage);
    assertEquals(976, Host.x());
  }

  @Test
  public void d_liftSwitchesRaiseTheLiftButMihokoAsksForBoson() {
    int[] switches = { 5, 6, 7, 8, 9 };
    for (int n : switches) {
      assertEquals(0, game.switchStates[n][2]);
      // Each switch is pressed with the player's feet 32 pixels below its stored spot (x and y in
      // columns 0 and 1, state in column 2).
      Host.place(19, game.switchStates[n][0], game.switchStates[n][1] + 32);
      Host.press('0');
      assertEquals("switch " + n, 1, game.switchStates[n][2]);
    }
    // With all five switches on, the lift's target is 48 and its level rises past 10.
    assertEquals(48, game.liftTarget);
    Host.until("the lift did not rise", 60, new Host.Condition() {
      public boolean holds() {
        return game.liftLevel > 10;
      }
    });
    Host.place(19, 480, 880);
    Host.press('0');
    assertEquals("Mihoko asks where Boson is", 14, game.messageId);
    Host.page();
  }

  @Test
  public void e_theWardensKeyFreesBoson() {
    Host.place(24, 990, 128);
    Host.fight(2);
    // Once enemy 2 is beaten, walking left takes the key, setting keyState to 1.
    Host.walk(Host.LEFT, "the key was not taken", 40, new Host.Condition() {
      public boolean holds() {
        return game.keyState == 1;
      }
    });
    assertEquals(7, game.messageId);
    Host.page();

    Host.place(25, 264, 128);
    // Message 5 shows on arrival in region 25, with no press; the press of 0 after it frees Boson.
    assertEquals("Boson", 5, game.messageId);
    Host.page();
    Host.frames(3);
    Host.press('0');
    assertEquals(8, game.messageId);
    assertEquals(1, game.bosonFreed);
    Host.page();
  }

  @Test
  public void f_theLiftWithBosonEndsTheGame() {
    Host.place(19, 480, 880);
    Host.press('0');
    Host.until("no ending", 30, new Host.Condition() {
      public boolean holds() {
        return game.mode == 4;
      }
    });
    assertEquals("the ending page", 4, game.storyPart);
    Host.press('5');
    Host.toMenu();
  }
}
