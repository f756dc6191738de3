/*
 * Plays level 1's story from a new game until level 0x16 loads. The door tile starts an ambush,
 * and the fight leads into dialog that moves the player to region 12. Level1Test's lever step then
 * opens the way, and walking right past one last line ends the level on story page 2.
 */
package Galleon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Level1StoryTest {

  @Test
  public void ambushArelianoFaithLeverAndTheWayOutToLevel2() {
    final Canvas game = Host.start();
    Host.newGame();
    Host.place(1, 80, 240);
    Host.onTile(35, Host.RIGHT);
    Host.press('0');
    assertEquals(2, game.stage);
    assertEquals("the ambush", 12, game.messageId);
    Host.page();

    Host.fight(0, 1, 2);
    assertEquals(1, game.arelianoMet);
    assertEquals(13, game.messageId);
    // Four pages pass with the stage still 2; the fifth moves the player to region 12 at x 1888.
    for (int page = 9; page > 5; page--) {
      Host.page();
    }
    assertEquals(2, game.stage);
    Host.page();
    assertEquals("Areliano takes Rhama to region 12", 12, game.stage);
    assertEquals(1888, Host.x());
    for (int page = 4; page > 0; page--) {
      Host.page();
    }
    Host.frames(3);
    assertEquals("Faith", 4, game.messageId);
    Host.page();
    Host.page();
    assertEquals(1, game.cutsceneDone);
    assertEquals(14, game.health);

    Level1Test.pullLever();

    Host.place(16, 1940, 496);
    Host.walk(Host.RIGHT, "Boson's line", 30, new Host.Condition() {
      public boolean holds() {
        return game.dialogStep != 0;
      }
    });
    assertEquals(16, game.messageId);
    Host.page();
    Host.walk(Host.RIGHT, "the level's end", 30, new Host.Condition() {
      public boolean holds() {
        return game.mode == 4;
      }
    });
    assertEquals("story page 2", 2, game.storyPart);
    // One press of 5 leaves story page 2 and loads the next level.
    Host.press('5');
    Host.until("level 0x16 did not load", 30, new Host.Condition() {
      public boolean holds() {
        return game.mode == 2 && game.levelId == 0x16 && game.player != null;
      }
    });
  }
}
