/*
 * Checks the main menu and its sub-menus on one game left at the menu. It covers the cursor, the
 * sound option and its save, the help and info pages, and new game with and without a game
 * started. Tests run in name order, each starting from where the last left the menu; d_ plays
 * briefly so that e_ finds a game started.
 */
package Galleon;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  static Canvas game;

  @BeforeClass
  public static void start() {
    game = Host.start();
    Host.toMenu();
  }

  @Test
  public void a_cursorMovesAndStopsAtTheEndsSkippingTheEmptyContinueLine() {
    assertEquals(1, game.menuCursor);
    Host.press('2');
    assertEquals("no game started: the empty line 0 is skipped", 1, game.menuCursor);
    Host.press(Host.DOWN);
    Host.press('8');
    assertEquals(3, game.menuCursor);
    Host.press(Host.DOWN);
    assertEquals("stops at the last line", 3, game.menuCursor);
    Host.press(Host.UP);
    assertEquals(2, game.menuCursor);

    game.gameStarted = 1;
    Host.press(Host.UP);
    Host.press('2');
    assertEquals("with a game started line 0 is Weiterspielen", 0, game.menuCursor);
    Host.press(Host.UP);
    assertEquals(0, game.menuCursor);
    game.gameStarted = 0;
    Host.frames(2);
  }

  @Test
  public void b_soundTogglesAndIsSaved() throws Exception {
    Host.press('8');
    Host.press(Host.FIRE);
    assertEquals("Optionen", 1, game.subMenu);
    assertEquals(0, game.menuCursor);
    assertEquals(1, game.soundOn);
    Host.press('6');
    assertEquals(0, game.soundOn);
    assertEquals("the save holds the sound setting", 0, Host.save()[3]);
    Host.press(Host.LEFT);
    assertEquals(1, game.soundOn);
    Host.press('5');
    assertEquals(0, game.soundOn);
    assertEquals(0, Host.save()[3]);
    Host.press(Host.SOFT_LEFT);
    assertEquals(1, Host.save()[3]);

    Host.press('8');
    Host.press('8');
    Host.press('8');
    Host.press('5');
    assertEquals("Zurueck returns to the main menu", 0, game.subMenu);
  }

  @Test
  public void c_helpAndInfoTurnFourPagesEach() {
    // Each pair of 8 and 5 moves one line down and selects: first Optionen, then Hilfe inside it.
    Host.press('8');
    Host.press('5');
    Host.press('8');
    Host.press('5');
    assertEquals("Hilfe", 5, game.subMenu);
    turnPages();
    Host.press('5');
    assertEquals("back to Optionen", 1, game.subMenu);

    Host.press('8');
    Host.press('8');
    Host.press(Host.FIRE);
    assertEquals("Info", 3, game.subMenu);
    turnPages();
    Host.press(Host.SOFT_RIGHT);
    assertEquals(1, game.subMenu);
    Host.press(Host.SOFT_RIGHT);
    assertEquals(0, game.subMenu);
  }

  /**
   * Pages run 0 to 3: 4 or LEFT turns back and 6 or RIGHT forward, stopping at either end, and the
   * walk ends on page 1.
   */
  static void turnPages() {
    assertEquals(0, game.helpPage);
    Host.press('4');
    assertEquals("stops at the first page", 0, game.helpPage);
    Host.press('6');
    Host.press(Host.RIGHT);
    Host.press('6');
    assertEquals(3, game.helpPage);
    Host.press(Host.RIGHT);
    assertEquals("stops at the last page", 3, game.helpPage);
    Host.press(Host.LEFT);
    Host.press('4');
    assertEquals(1, game.helpPage);
  }

  @Test
  public void d_newGameGoesStraightToTheStoryWithoutAGame() {
    Host.press('5');
    // Without a game, 5 goes straight into story mode 4 on part 1, and two more presses load the
    // level.
    assertEquals(4, game.mode);
    assertEquals(1, game.storyPart);
    Host.press('5');
    Host.press('5');
    Host.until("the level loads", 20, new Host.Condition() {
      public boolean holds() {
        return game.mode == 2 && game.player != null;
      }
    });
    Host.frames(6);
    Host.press(Host.SOFT_RIGHT);
    Host.frames(3);
    Host.press('8');
    Host.press('5');
    Host.press('8');
    Host.press('5');
    Host.toMenu();
  }

  @Test
  public void e_newGameAsksFirstWithAGame() {
    assertEquals(1, game.gameStarted);
    Host.press('8');
    Host.press('5');
    assertEquals("Neues Spiel asks first", 2, game.subMenu);
    // This 5 picks Nein on the default line; after it, 8 and 5 ask again and 8 and 5 pick Ja.
    Host.press('5');
    assertEquals("Nein returns", 0, game.subMenu);
    Host.press('8');
    Host.press('5');
    Host.press('8');
    Host.press('5');
    assertEquals("Ja: the intro story", 4, game.mode);
    assertEquals(1, game.storyPart);
  }
}
