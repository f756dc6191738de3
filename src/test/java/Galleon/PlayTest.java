/*
 * Exercises play in the first level of a new game: walking, jumps and a step climb, a spike and
 * health pickups, and fist fights and enemy strikes. It also covers the save point and sword,
 * pausing, and death followed by continuing from the save. Tests run in name order on one game: d_
 * writes the save, e_ leaves to the main menu, and f_ continues from that save.
 */
package Galleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

  static Canvas game;

  @BeforeClass
  public static void start() {
    game = Host.start();
    Host.newGame();
  }

  /**
   * Jumps with key from the floor at y 368. The player must leave the floor and land back on it,
   * at the same x for dx 0 or more than 30 pixels in dx's direction, so from x 250 a jump with dx
   * 1 must land past 280.
   */
  static void jump(char key, int dx) {
    int x = Host.x();
    Host.press(key);
    assertTrue("jumped " + key, Host.y() < 368);
    Host.landed();
    assertEquals(368, Host.y());
    assertTrue("jump " + key + " from " + x + " to " + Host.x(), dx == 0 ? Host.x() == x : (Host.x() - x) * dx > 30);
  }

  @Test
  public void a_walkJumpAndClimbAStep() {
    Host.place(0, 520, 368);
    // Twenty frames of walking right from 520 reach the wall, so four more frames of RIGHT leave x
    // unchanged, between 560 and 568.
    Host.hold('6', 20);
    int x = Host.x();
    Host.hold(Host.RIGHT, 4);
    assertEquals("the east wall at 576 stops the walk", x, Host.x());
    assertTrue(x > 560 && x < 568);
    Host.hold('4', 3);
    assertTrue(Host.x() < x);

    Host.place(0, 250, 368);
    jump('2', 0);
    jump('3', 1);
    jump('1', -1);

    Host.place(0, 345, 368);
    Host.walk('6', "the step's ledge was not grabbed", 40, new Host.Condition() {
      public boolean holds() {
        return game.player.ledgeTimer != 0;
      }
    });
    // After the ledge grab the climb ends 32 pixels up, on the step at y 336 and x 413.
    Host.landed();
    assertEquals("up on the step", 336, Host.y());
    assertEquals(413, Host.x());
  }

  @Test
  public void b_spikePickupsAndHealthCap() {
    Host.place(0, 140, 368);
    // At health 6 the spike takes 1 and knocks the player back west.
    game.health = 6;
    Host.walk('6', "the spike did not hurt", 20, new Host.Condition() {
      public boolean holds() {
        return game.player.hurt != 0;
      }
    });
    assertEquals(5, game.health);
    Host.landed();
    assertTrue("knocked back west", Host.x() < 145);

    Host.place(0, 230, 368);
    Host.walk('4', "pickup 3 was not taken", 20, new Host.Condition() {
      public boolean holds() {
        return game.collected[0] == 1;
      }
    });
    assertEquals(10, game.health);
    // Walking back over the spot after the pickup is taken must not give health again.
    Host.hold('6', 6);
    Host.hold('4', 6);
    assertEquals("a pickup gives once", 10, game.health);

    game.health = 12;
    Host.place(0, 290, 368);
    Host.walk('6', "pickup 4 was not taken", 20, new Host.Condition() {
      public boolean holds() {
        return game.collected[1] == 1;
      }
    });
    assertEquals("health stays at most 14", 14, game.health);
  }

  @Test
  public void c_fistsKnockBackAndKnockOutEnemiesWhoseStrikesHurt() {
    final ENEMY enemy = game.enemies[11];
    Host.place(3, 70, 496);
    Host.hold('6', 1);
    int hp = enemy.hp;
    int x = enemy.x;
    // x is read before each press, so the knock-back is measured from the position just before the
    // hit.
    for (int n = 0; enemy.hurt == 0; n++) {
      assertTrue("no hit", n < 20);
      x = enemy.x;
      Host.press('5');
    }
    assertTrue("hit points taken", enemy.hp < hp);
    assertTrue("knocked back", enemy.x > x);

    Host.fight(11);
    assertEquals("knocked out and gone", 0, enemy.state);

    final ENEMY other = game.enemies[4];
    Host.place(3, 430, 496);
    game.health = 14;
    // At 430 enemy 4 strikes on its own, at the player's height, taking 1 health.
    Host.until("no strike at the same height", 200, new Host.Condition() {
      public boolean holds() {
        return game.player.hurt != 0;
      }
    });
    assertEquals(13, game.health);
    assertTrue("knocked back", game.player.velX < 0 || Host.x() < 430);
    Host.landed();

    Host.until("the enemy does not strike", 200, new Host.Condition() {
      public boolean holds() {
        return other.attackTimer != 0 && game.player.hurt == 0;
      }
    });
    // While the enemy's strike runs, the player is set 12 pixels west of and 10 above it, facing
    // right, in 8 fractional bits; one frame later the strike has cost 3.
    int health = game.health;
    game.player.x = game.player.lastX = other.x - (12 << 8);
    game.player.y = game.player.lastY = other.y - (10 << 8);
    game.player.facing = 1;
    Host.frames(1);
    assertEquals("a strike from another height costs 3", health - 3, game.health);
  }

  @Test
  public void d_savePointAndSwordWriteTheSave() throws Exception {
    // Deleting the store first means save() reads only the record written here.
    RecordStore.deleteRecordStore("Gsave");
    Host.place(0, 120, 368);
    Host.walk('4', "the save point did not save", 20, new Host.Condition() {
      public boolean holds() {
        return game.dialogStep != 0;
      }
    });
    assertEquals("Speicherpunkt erreicht", 1, game.messageId);
    assertEquals(1, game.triggered[0]);
    // Save int 6 holds the player's x with its fractional bits, and int 14 holds the sword.
    assertEquals("the save holds the player's x", game.player.x, Host.save()[6]);
    Host.page();

    Host.place(11, 1900, 240);
    Host.walk('6', "the sword was not taken", 20, new Host.Condition() {
      public boolean holds() {
        return game.dialogStep != 0;
      }
    });
    assertEquals(1, game.messageId);
    assertEquals(1, game.player.hasSword);
    assertEquals("the save holds the sword", 1, Host.save()[14]);
    Host.page();
  }

  @Test
  public void e_pauseResumesOrLeavesToTheMainMenu() {
    Host.press(Host.SOFT_RIGHT);
    assertEquals("Spiel angehalten", 99, game.messageId);
    Host.page();
    assertEquals("Spiel fortsetzen", 0, game.dialogStep);
    Host.frames(2);

    game.hideNotify();
    assertEquals(99, game.messageId);
    Host.press('8');
    Host.page();
    assertEquals("Zurueck zum Hauptmenue?", 100, game.messageId);
    // In the main-menu question, 2 and a page answer no, back to the pause box; DOWN and a page
    // answer yes.
    Host.press('2');
    Host.page();
    assertEquals("Nein returns to the pause box", 99, game.messageId);
    Host.press('8');
    Host.page();
    Host.press(Host.DOWN);
    Host.page();
    Host.toMenu();
  }

  @Test
  public void f_deathThenContinueFromTheSave() {
    assertEquals("Weiterspielen", 0, game.menuCursor);
    Host.press('5');
    Host.until("no level", 30, new Host.Condition() {
      public boolean holds() {
        return game.mode == 2 && game.player != null && game.fadeAlpha == 0;
      }
    });
    Host.frames(2);
    final int x = game.savedPlayerX >> 8;
    assertEquals("at the sword, where the game was saved", 11, game.stage);
    assertTrue(Math.abs(Host.x() - x) < 8);
    Host.place(0, 40, 368);
    // Walking left from x 40 in region 0 reaches a floor that drops health to 0; the player then
    // rises and the game returns to the menu.
    Host.walk('4', "the deadly floor did not kill", 10, new Host.Condition() {
      public boolean holds() {
        return game.health == 0;
      }
    });
    Host.frames(3);
    assertTrue("the player rises", game.deathRise < 0);
    Host.toMenu();

    Host.press('5');
    Host.until("the level did not load from the save", 30, new Host.Condition() {
      public boolean holds() {
        return game.mode == 2 && game.player != null && game.fadeAlpha == 0;
      }
    });
    // Continuing again restores the region, the position to within 8 pixels, full health of 14,
    // the sword and the save point's trigger.
    assertEquals(11, game.stage);
    assertTrue(Math.abs(Host.x() - x) < 8);
    assertEquals(14, game.health);
    assertEquals(1, game.player.hasSword);
    assertEquals(1, game.triggered[0]);
  }
}
