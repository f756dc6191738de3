/*
 * Runs the start from the title pictures in mode 0 to the menu, which comes only after more than
 * six seconds of frames, then quits through Beenden's question. The save store is deleted before
 * quitting, so the one record found after the MIDlet ends was written by the quit. The wait gives
 * the host up to five seconds to end the MIDlet.
 */
package Galleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

  @Test
  public void titlePicturesThenMenuThenQuitSaves() throws Exception {
    Canvas game = Host.start();
    assertEquals(0, game.mode);
    Host.toMenu();
    assertTrue("the three title pictures take six seconds", game.frameCount > game.frameRate * 6);
    assertEquals(0, game.subMenu);
    assertEquals("the empty continue line is skipped", 1, game.menuCursor);

    RecordStore.deleteRecordStore("Gsave");
    Host.press(Host.DOWN);
    Host.press(Host.DOWN);
    assertEquals(3, game.menuCursor);
    Host.press('5');
    assertEquals("Beenden asks first", 4, game.subMenu);
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    assertEquals(1, game.exitFlag);
    long end = System.currentTimeMillis() + 5000;
    while (MIDletBridge.getCurrentMIDlet() == GalleonMidlet.midlet && System.currentTimeMillis() < end) {
      Host.sleep();
    }
    assertNotSame("the MIDlet ended", GalleonMidlet.midlet, MIDletBridge.getCurrentMIDlet());
    RecordStore rs = RecordStore.openRecordStore("Gsave", false);
    assertEquals("the save was written at the end", 1, rs.getNumRecords());
  }
}
