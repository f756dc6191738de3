/*
 * Checks level 1's doors on one game started in @BeforeClass. A door moves the player, and the
 * camera limits, to the target region, while story flags (the lever, a first meeting) keep two
 * doors shut.
 */
package Galleon;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level1Test {

  static Canvas game;

  @BeforeClass
  public static void start() {
    game = Host.start();
    Host.newGame();
  }

  /**
   * Beyond the stage and the pixel position, the camera limits must equal columns 0 to 3 of the
   * region's row in regions.
   */
  static void assertRegion(int region, int x, int y) {
    assertEquals(region, game.stage);
    assertEquals(x, Host.x());
    assertEquals(y, Host.y());
    assertEquals(game.regions[region][0], game.camMinX);
    assertEquals(game.regions[region][1], game.camMinY);
    assertEquals(game.regions[region][2], game.camMaxX);
    assertEquals(game.regions[region][3], game.camMaxY);
  }

  /** 0 on the lever floor of region 15 pulls the lever and tells of the gate. */
  static void pullLever() {
    // Places the player itself, so it works from any region; Level1StoryTest reuses it.
    Host.place(15, 1144, 496);
    Host.press('0');
    assertEquals(1, Host.game.leverPulled);
    assertEquals(11, Host.game.messageId);
    Host.page();
  }

  @Test
  public void a_doorsMoveThePlayerAndTheCameraUnlessStoryFlagsLockThem() {
    assertRegion(0, 48, 368);
    Host.place(0, 500, 368);
    Host.onTile(31, Host.RIGHT);
    Host.press('0');
    assertRegion(1, 48, 240);
    Host.frames(5);
    Host.press('0');
    assertRegion(0, 544, 368);

    Host.place(7, 1016, 496);
    Host.press('0');
    assertEquals("door 44 is shut before the lever", 7, game.stage);
    // Pulling the lever is what lets door 44 take the player from region 7 to region 16.
    pullLever();
    Host.place(7, 1016, 496);
    Host.press('0');
    assertRegion(16, 1536, 496);

    Host.place(12, 1992, 368);
    Host.page();
    Host.page();
    Host.frames(5);
    Host.press('0');
    assertEquals("door 38 is shut before Areliano was met", 12, game.stage);
  }
}
