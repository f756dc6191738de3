/*
 * Drives level 0x16, entered by a new game with world index 1, through its ladder, water pit, push
 * blocks, lever and lift. The three tests share one running game and run in name order, so each
 * starts from the player and level state the last one left. c_ ends the level, so it must run
 * last.
 */
package Galleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level2Test {

  static Canvas game;

  @BeforeClass
  public static void start() {
    game = Host.start();
    Host.newGame(1);
  }

  @Test
  public void a_climbTheLadderSwimAndClimbOutOfThePit() {
    assertEquals(0x16, game.levelId);
    // Region -1 keeps the current stage for the bounds.
    Host.place(-1, 200, 368);
    // 2 stays held through the climb and the jump presses, and is let go only after the jump has
    // started.
    game.keyPressed('2');
    Host.frames(70);
    assertTrue("climbed the ladder", Host.y() < 150);
    for (int n = 0; game.player.jumping == 0; n++) {
      assertTrue("no jump off the ladder", n < 10);
      Host.press('3');
    }
    game.keyReleased('2');
    Host.landed();
    assertEquals("on the corridor floor", 96, Host.y());
    assertTrue("east of the ladder", Host.x() > 240);

    Host.walk('6', "not in the water", 40, new Host.Condition() {
      public boolean holds() {
        return game.player.inWater == 1;
      }
    });
    // Air is sampled after 12 more frames in the water and must drop within the next 4.
    Host.frames(12);
    int airBefore = game.air;
    Host.frames(4);
    assertTrue("the air bar falls under water", game.air < airBefore);
    Host.walk('2', "did not surface", 40, new Host.Condition() {
      public boolean holds() {
        return game.player.atSurface == 1;
      }
    });
    Host.walk('6', "no grab of the east rim", 40, new Host.Condition() {
      public boolean holds() {
        return game.player.ledgeTimer != 0;
      }
    });
    Host.landed();
    assertEquals("out of the pit", 96, Host.y());
    assertTrue(Host.x() > 368);
  }

  @Test
  public void b_pushBlocksAsTheirZonesAllow() {
    Host.place(-1, 1420, 464);
    Host.push(game.blockSpots[0], '6');
    assertEquals(1472, game.blockSpots[0][0]);
    Host.hold('6', 20);
    // Twenty more frames of pushing leave block 0 where the first push put it, at the end of its
    // zone.
    assertEquals("block 0's zone ends at column 91", 1472, game.blockSpots[0][0]);

    Host.place(-1, 1020, 256);
    Host.push(game.blockSpots[1], '6');
    assertEquals("block 1 moves one cell right", 1072, game.blockSpots[1][0]);
    // With block 1 moved, the player falls from y 256 into the hole, 48 pixels lower.
    Host.until("the player did not drop into the hole", 30, new Host.Condition() {
      public boolean holds() {
        return Host.y() == 304;
      }
    });

    Host.place(-1, 1960, 64);
    Host.push(game.blockSpots[2], '4');
    Host.push(game.blockSpots[2], '4');
    assertEquals(1808, game.blockSpots[2][0]);
    assertEquals(16, game.blockSpots[2][1]);
    // The third push moves block 2 by 16 pixels, from 1808 to 1792, after which it falls from y 16
    // to 336.
    Host.push(game.blockSpots[2], '4');
    Host.until("block 2 did not fall", 30, new Host.Condition() {
      public boolean holds() {
        return game.blockSpots[2][1] == 336;
      }
    });
    assertEquals(1792, game.blockSpots[2][0]);
  }

  @Test
  public void c_leverLiftAndRideToLevel3() {
    Host.place(-1, 1944, 256);
    Host.press('0');
    assertEquals(1, game.leverPulled);
    assertEquals(2, game.messageId);
    Host.page();
    // The lift must first come down to offset 0; only then does walking right onto it start the
    // ride, seen as a positive offset.
    Host.until("the lift did not come down", 80, new Host.Condition() {
      public boolean holds() {
        return game.liftOffset == 0;
      }
    });
    Host.walk('6', "the lift ride did not start", 80, new Host.Condition() {
      public boolean holds() {
        return game.liftOffset > 0;
      }
    });
    Host.until("the ride did not end the level", 300, new Host.Condition() {
      public boolean holds() {
        return game.mode == 4;
      }
    });
    assertEquals("story page 3", 3, game.storyPart);
    // Three presses of 5 pass the story before level 0x1f loads.
    Host.press('5');
    Host.press('5');
    Host.press('5');
    Host.until("level 0x1f did not load", 30, new Host.Condition() {
      public boolean holds() {
        return game.mode == 2 && game.levelId == 0x1f && game.player != null;
      }
    });
  }
}
