/*
 * Runs a complete side-scrolling action game on a 128 x 128 full-screen canvas. The thread body in
 * run loads the assets for the current mode (splash, menu or level) and ticks at frameRate. On
 * each tick it snapshots the keys and calls repaint, so paint dispatches on mode to the drawing
 * and update code. All state lives in shared fields. The player and enemies use 8.8 fixed-point
 * pixels, and a byte tileMap indexed (row << mapShift) + col is read by collision, pickups and
 * doors and rewritten by blocks, gates and bridges. Progress goes to a record store through
 * saveState, writeSave and readSave. A mode change passes through the loading screen (mode 3),
 * which ends the inner loop so run can unload the old assets and load nextModeRequest.
 */
package Galleon;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class Canvas extends FullCanvas implements Runnable {

  final int sceneSize = 40;

  final int recordBase = 0;

  /**
   * Created on the first loadMenu call and reinitialised from soundData on every later one;
   * playClick uses it, so it stays null until the menu has loaded once.
   */
  private Sound sound = null;

  /**
   * Tone-format data handed to Sound with FORMAT_TONE in loadMenu and replayed once per playClick.
   */
  byte[] soundData = new byte[] {
      2, 74, 58, 105, -116, -23, 113, -103, -67, -55, -43, -75, -71, -68, 4, 0,
      16, -39, 101, 19, -126, 76, 64, -116, 9, -60, 0
  };

  /**
   * The only instance, created when the class is initialised; its constructor already reads the
   * save record and writes it back.
   */
  static Canvas instance = new Canvas();

  /**
   * Thread that runs run, started by startLoop.
   */
  private volatile Thread loopThread = null;

  /**
   * run's outer loop repeats while this is 0; the quit dialog sets it, after which run writes the
   * save and quits.
   */
  int exitFlag = 0;

  /**
   * Set when a level ends or the player gives up; once fadeAlpha reaches 255, updateGame switches
   * to the story or loading screen.
   */
  int levelExitPending = 0;

  /**
   * 0 means no dialog is open; otherwise it is the number of pages still to show, counted down in
   * drawDialog. It also indexes actionX and actionY as dialogStep - 1, so it must stay within
   * their nine entries.
   */
  int dialogStep = 0;

  /**
   * 1 while the font and box sprites from loadHud are in memory. During a level they are loaded
   * only while a dialog shows, and updateGame swaps the level sprites out and back when this flag
   * changes.
   */
  int assetsLoaded = 0;

  final int stateCount = 3;

  /**
   * Indexes every per-world table (worldIds, worldSizes, worldStarts, swordSpots, leverSpots,
   * worldEnemyCounts, the resource paths) and picks bit 1 << worldIndex of spriteFlags. drawMenu
   * resets it to 0 on every menu frame.
   */
  int worldIndex = 0;

  /**
   * levelId for each worldIndex; the level scripts test levelId against these three values.
   */
  short[] worldIds = { 0x0b, 0x16, 0x1f };

  /**
   * {columns, rows, shift} with columns = 1 << shift, so (row << shift) + col is a tileMap index.
   * Both shapes fill the 4096-byte tileMap exactly: 128 * 32 and 64 * 64.
   */
  short worldSizes[][] = {
      { 128, 32, 7 },
      { 128, 32, 7 },
      { 64, 64, 6 }
  };

  /**
   * Start position per world in 8.8 fixed point; for world 0, 12288 >> 8 = 48 px and 94208 >> 8 =
   * 368 px.
   */
  int[][] worldStarts = {
      { 12288, 94208 },
      { 6144, 110592 },
      { 87040, 225280 }
  };

  /**
   * Pixel position of the sword pickup per world. updateGame compares its cell with the cells at
   * the player, and drawObjects draws it until it is taken.
   */
  int[][] swordSpots = { { 1952, 224 }, { 1152, 288 }, { 308, 688 } };

  /**
   * Pixel spots where drawWorld draws the lever for worlds 0 and 1; the frame column is
   * leverPulled << 4.
   */
  int[][] leverSpots = {
      { 1136, 464 },
      { 1932, 240 },
      { 1932, 240 }
  };

  /**
   * How many of the 14 enemy slots each world uses; every loop over enemies stops here, and the
   * spawn table of level 0x1f has exactly 11 rows.
   */
  int[] worldEnemyCounts = { 14, 14, 11 };

  /**
   * Makes the region 16 message fire once per approach; walking back west of 1700 px re-arms it.
   */
  int shipDialogShown = 0;

  /**
   * Incremented once per enemy attack. The player keeps the id of the attack that last hit, so one
   * attack deals damage at most once.
   */
  int attackSeq = 0;

  /**
   * stage as it was at the end of the previous updateGame frame; a difference in level 0x1f
   * reloads the region sprites.
   */
  int prevStage = 0;

  /**
   * Current camera region, an index into regions that is set only through setBounds. Scripts test
   * it to know where the player is, and it is saved as savedStage.
   */
  int stage = 0;

  /**
   * Selects the text in drawStory; a nonzero value when a level exits sends the game to the story
   * screen instead of straight to loading.
   */
  int storyPart = 0;

  /**
   * Pages left on the story screen; each confirm lowers it, and confirming at 1 ends the story.
   */
  int storyVariant = 1;

  /**
   * Which text drawDialog shows. 99 is the pause menu and 100 the return-to-menu question; every
   * other id is a story or event message.
   */
  int messageId = 0;

  final int pauseRow = 17;

  final int helpRow = 26;

  /**
   * Camera regions as {minX, minY, maxX, maxY} in pixels. Entries 0 to 16 cover the 2048 x 512 map
   * of level 0x0b and entries 17 to 25 the 1024 x 1024 map of level 0x1f; findSpawn searches those
   * two ranges.
   */
  short[][] regions = {
      { 0, 256, 592, 384 }, { 0, 128, 592, 256 }, { 0, 0, 592, 128 }, { 0, 384, 592, 512 },
      { 592, 0, 1184, 128 }, { 592, 128, 1184, 256 }, { 1184, 0, 2048, 128 }, { 592, 384, 1104, 512 },
      { 592, 256, 1184, 384 }, { 1184, 128, 1488, 256 }, { 1184, 256, 1488, 384 }, { 1792, 128, 2048, 256 },
      { 1792, 256, 2048, 384 }, { 1488, 128, 1792, 256 }, { 1488, 256, 1792, 384 }, { 1104, 384, 1488, 512 },
      { 1488, 384, 2048, 512 }, { 0, 896, 1024, 1024 }, { 0, 768, 288, 896 }, { 288, 736, 672, 896 },
      { 704, 736, 992, 896 }, { 0, 592, 352, 720 }, { 384, 400, 1008, 704 }, { 0, 144, 352, 592 },
      { 528, 0, 1024, 384 }, { 32, 16, 512, 140 }
  };

  final int repaintRow = 5;

  /**
   * Bridges of level 0x1f as {x, y, segment count, raised flag, ...} in pixels. Each segment is 32
   * px (two cells) wide; updateLevel3 sets the raised flag and drawWorld stamps the matching cells
   * each frame.
   */
  int[][] bridges = {
      { 0x2c0, 0x80, 5, 1, 24 }, { 0x2e0, 0x150, 3, 1, 24 }, { 0x1c0, 0x220, 3, 1, 22 },
      { 0x250, 0x220, 3, 1, 22 }, { 0x2f0, 0x220, 3, 1, 22 }
  };

  /**
   * Companion sprite position in pixels, drawn with its left edge at companionX - 8 and its top at
   * companionY.
   */
  int companionX = 1952;
  int companionY = 0x150;
  /**
   * Horizontal flip of the companion, set by checkScripted so it faces the player.
   */
  int companionFlip = 0;
  /**
   * 0 until checkScripted has placed the companion at companionSpot after the cutscene; findSpawn
   * clears it so the placement happens again after a door.
   */
  int restoredFlag = 0;

  /**
   * Where the companion stands once cutsceneDone is set; findSpawn moves it beside the player
   * after a door in levels other than 0x1f.
   */
  int companionSpot[] = { 1952, 0x150 };

  /**
   * Last pixel position of the type 3 enemy, copied on every frame it is drawn in updateEnemies;
   * closing dialog 8 places the companion 32 px up and left of it.
   */
  int guardX = 0x2ae;
  int guardY = 0x370;

  int debugCounter = 0;

  /**
   * Created fresh in each loadLevel and dropped in unloadLevel, so it is null outside mode 2.
   */
  PLAYER player;

  /**
   * Size of enemies and enemyAlive, and of the enemy block in the save.
   */
  final int enemyCount = 14;

  ENEMY enemies[] = new ENEMY[enemyCount];

  /**
   * Spawn points of level 0x0b as {x px, y px, type}; loadLevel shifts the coordinates left by 8
   * into fixed point. All 14 rows are type 0.
   */
  short spawnsLevelA[][] = {

      { 196, 112, 0 },
      { 222, 112, 0 },
      { 180, 112, 0 },
      { 840, 112, 0 },
      { 460, 496, 0 },
      { 1130, 240, 0 },
      { 1236, 496, 0 },
      { 1342, 496, 0 },
      { 958, 496, 0 },
      { 1626, 496, 0 },
      { 1700, 496, 0 },
      { 96, 496, 0 },
      { 240, 240, 0 },
      { 994, 368, 0 }
  };

  /**
   * Spawn points of level 0x16 in the same layout; the last seven rows are type 1.
   */
  short spawnsLevelB[][] = {
      { 74, 368, 0 },
      { 122, 112, 0 },
      { 571, 96, 0 },

      { 771, 464, 0 },
      { 793, 464, 0 },
      { 1077, 464, 0 },

      { 1473, 224, 0 },

      { 1126, 96, 1 },
      { 1254, 96, 1 },
      { 1572, 144, 1 },
      { 1936, 160, 1 },

      { 1886, 464, 1 },
      { 1912, 464, 1 },
      { 1950, 464, 1 }
  };

  /**
   * Spawn points of level 0x1f. Slots 0, 1 and 2 hold the single type 2, 3 and 4 enemies that
   * updateLevel3, drawWorld and loadSprites refer to by slot.
   */
  short spawnsLevelC[][] = {
      { 780, 0x150, 2 },
      { 556, 880, 3 },
      { 914, 128, 4 },

      { 220, 704, 1 },
      { 782, 1008, 1 },
      { 188, 1008, 1 },
      { 118, 1008, 1 },

      { 140, 128, 1 },
      { 192, 128, 1 },
      { 440, 128, 1 },
      { 900, 544, 1 }
  };

  /**
   * Record store handle, opened and closed within readSave and writeSave and null otherwise.
   */
  RecordStore rs = null;

  /**
   * Incremented once per constructor run and written first in the save record.
   */
  int size = 0;

  int strLength = 0;

  /**
   * Current level id, one of worldIds; restored from the save so that "continue" can find the
   * world.
   */
  int levelId = 0x0b;

  /**
   * 1 lets playClick sound; toggled in the options menu and saved.
   */
  int soundOn = 1;

  int savedCheck = 0;

  /**
   * Health from 0 to 14. clampLife keeps it in range each frame, and 0 starts the death sequence
   * in updateGame.
   */
  int health = 14;

  /**
   * Checkpoint copy of the player's position, last position and velocity in 8.8 fixed point,
   * filled by saveState and used when continuing.
   */
  int savedPlayerX = 12288;
  int savedPlayerY = 94208;
  int savedLastX = 12288;
  int savedLastY = 94208;
  int savedVelX = 0;
  int savedVelY = 0;

  /**
   * Oxygen from 0 to 192. It drains in water and refills on land, and health becomes 0 when it
   * runs out.
   */
  int air = 192;

  int savedFacing = 1;

  /**
   * Set by using a lever tile. It opens the gate in level 0x0b, lowers the lift in level 0x16, and
   * is saved.
   */
  int leverPulled = 0;

  int savedSword = 0;

  /**
   * Set once the companion's first scripted dialog has run; later messages and the exit of level
   * 0x0b depend on it.
   */
  int cutsceneDone = 0;

  /**
   * Per-slot enemy state saved at checkpoints (1 alive, 0 gone); loadLevel copies it back into
   * each enemy's state.
   */
  int enemyAlive[] = new int[enemyCount];

  /**
   * Becomes 1 when enemy slot 1 of level 0x1f is gone, which also unlocks door tile 0x1e there.
   */
  int bossPhase = 0;

  /**
   * -1 before the key exists, 0 while it lies on the ground after enemy slot 2 falls, and 1 once
   * it is picked up.
   */
  int keyState = -1;

  int bosonFreed = 0;

  /**
   * Vertical offset of the level 0x1f lift in pixels, and the value it moves towards; renderFrame
   * derives liftTarget from switches 5 to 9.
   */
  int liftLevel = 0;

  int liftTarget = 0;

  int savedStage = 0;

  /**
   * 1 once any level has loaded; it enables "Weiterspielen" and makes "Neues Spiel" ask first.
   */
  int gameStarted = 0;

  final int animFrames = 10;

  /**
   * Switches of level 0x1f as {x px, y px, on}. Switches 0 and 1 always share their state and
   * drive bridge 0, switches 2 to 4 drive bridges 2 to 4, and the number of switches 5 to 9 that
   * are on sets the lift target.
   */
  int[][] switchStates = {
      { 0x2b0, 96, 1 },
      { 0x380, 96, 1 },
      { 0x238, 512, 0 },
      { 0x2ce, 512, 0 },
      { 0x3c6, 512, 0 },
      { 0x180, 752, 0 },
      { 0x1ab, 752, 0 },
      { 0x21a, 752, 0 },
      { 0x242, 752, 0 },
      { 0x260, 848, 0 }
  };

  /**
   * One-shot flags for the level scripts; they are saved, so each message appears once per
   * play-through.
   */
  int ambushShown = 0;

  int arelianoMet = 0;

  int governorShown = 0;

  int trapState = 0;

  /**
   * Lift position in level 0x16: -48 at rest, counting up to 0 after the lever, and positive while
   * updateLevel2 runs the ride.
   */
  int liftOffset = -48;

  /**
   * Pixel position of the dropped key, set when enemy slot 2 starts to fall.
   */
  int keyX;

  int keyY;

  /**
   * Page 0 to 3 of the help and info screens.
   */
  int helpPage = 0;

  /**
   * Top-left pixel position of each pushable 3 x 3 cell block of level 0x16, one per zone of
   * updateBlocks; moved by pushing and saved.
   */
  int blockSpots[][] = {
      { 0x5b0, 0x1a0 },
      { 0x420, 0xd0 },
      { 0x730, 0x10 }
  };

  /**
   * Top-left pixel position of each pushable 2 x 3 cell gate of level 0x1f; moved by updateGates
   * and saved.
   */
  int gateSpots[][] = {
      { 0x90, 0x210 },
      { 0x50, 0x1b0 },
      { 0xc0, 0x110 },
      { 0x70, 0x340 }
  };

  /**
   * Checkpoint tiles 23 to 27 already used, indexed by tile - 23; each one saves only once.
   */
  int triggered[] = { 0, 0, 0, 0, 0 };

  /**
   * RLE resources that decodeRle expands into tileMap, the per-cell behaviour map used for
   * collision, ladders, water, pickups and doors.
   */
  static final String tilesetPaths[] = { "/G/L/T.rle", "/G/L/c.rle", "/G/L/P.rle" };

  /**
   * Raw resources holding one graphic tile id per cell, read into tileIds; drawMap takes source
   * row id - 1 from the tileset image.
   */
  static final String tilePaths[] = { "/G/L/t.d", "/G/L/c.d", "/G/L/p.d" };

  /**
   * Tileset images: a single 16 px wide column of 16 x 16 tiles.
   */
  static final String tileSets[] = { "/G/L/t", "/G/L/c", "/G/L/p" };

  final int dropCount = 9;

  /**
   * Start pixel position of each falling drop in level 0x16; a drop returns here after it lands or
   * hits the player.
   */
  short dropSpots[][] = {
      { 646, 0x16 },
      { 854, 420 },
      { 406, 0x16 },

      { 1094, 420 },
      { 1142, 420 },
      { 1190, 420 },
      { 1238, 420 },

      { 1462, 0x16 },
      { 1286, 0x24 }
  };

  /**
   * Drop state rows, as described in updateDrops.
   */
  int drops[][] = {
      { 0, 0, 0, 0 },
      { 0, 0, 0, 0 },
      { 0, 0, 0, 0 },

      { 0, 0, 0, 0 },
      { 0, 0, 0, 0 },
      { 0, 0, 0, 0 },
      { 0, 0, 0, 0 },

      { 0, 0, 0, 0 },
      { 0, 0, 0, 0 }
  };

  /**
   * Alpha of the black overlay that renderFrame draws, 0 to 255. fadeDir 1 darkens, -1 lightens
   * and 0 holds; level exits wait for 255, and dialogs and player updates wait for 0.
   */
  short fadeAlpha = 0;

  short fadeDir = 0;

  /**
   * State of nextRandom. It starts from the same value on every launch, so the sequence repeats.
   */
  int randomSeed = 564356;

  /**
   * 1 stops all player updates; used while the level 0x16 lift lowers and rides.
   */
  int inputLocked = 0;

  /**
   * Argument for the next loadLevel: 0 continues from the save, any other value starts worldIndex
   * fresh.
   */
  int nextState = 0;

  /**
   * Recomputed on each updatePlayer pass; 1 rules out the random kick when the player attacks.
   */
  int noSpecialAttack = 0;

  /**
   * 1 when the current block or gate may be pushed the way the player faces; updatePlayer starts a
   * push only then.
   */
  int inZone = 0;

  /**
   * Health pickups already taken, indexed by tile - 3. Once set, drawMap hides the pickup and
   * checkPickups ignores it.
   */
  int collected[] = { 0, 0, 0, 0, 0 };

  /**
   * Upward offset of the death sprite in 8.8 fixed point; it grows more negative each frame while
   * health is 0.
   */
  int deathRise = 0;

  /**
   * Target ticks per second. Many per-tick amounts are written as 18 / frameRate or 4608 /
   * frameRate, which give 2 and 512 at the value 9 that loadTitleSprite sets.
   */
  int frameRate = 9;

  /**
   * Ticks run since start; it drives the splash timing, the blinking menu cursor and the drop
   * timers.
   */
  int frameCount = 0;

  /**
   * Animation clock. It advances every tick at frameRate 9 and every other tick otherwise; code
   * steps an animation once per change by comparing it with lastAnimTick.
   */
  int animTick = 0;

  int lastAnimTick = 0;

  long fpsValue = 0;

  /**
   * 1 switches updatePlayer to free movement without gravity or collision; loadLevel resets it to
   * 0.
   */
  int controlMode = 0;

  int bossDone = 0;

  /**
   * Map size in pixels, 16 times the cell counts.
   */
  int mapWidth = 2048;

  int mapHeight = 0x200;

  /**
   * Camera region from setBounds; moveCamera keeps the 128 px view inside it.
   */
  int camMinX = 0;
  int camMinY = 0;

  int camMaxX = 0;
  int camMaxY = 0;

  final int viewWidth = 128;

  final int viewHeight = 128;

  final int screenWidth = 128;

  final int screenHeight = 128;

  final int pendingTask = 0;

  final int menuLocked = 0;

  /**
   * Top-left corner of the view in world pixels.
   */
  int camX = 0;
  int camY = 0;

  int shakeX = 0;

  int shakeY = 0;

  /**
   * 1 when the last moveCamera call left the camera in place; dialog drawing waits for this.
   */
  int cameraStill = 1;

  /**
   * Pixel position of the block or gate handled this frame, copied from blockSpots or gateSpots
   * and written back to them.
   */
  int platformX = 0;

  int platformY = 0;

  /**
   * Which entry of blockSpots is active.
   */
  int zoneIndex = 0;

  /**
   * 1 while the zone 2 block is falling; it is not restamped into tileMap until it lands.
   */
  int platformMoving = 0;

  /**
   * How far the zone 2 block falls per call; it grows by 8 px on each call.
   */
  int platformOffset = 0;

  /**
   * Values stamped into tileMap for a block, row by row. Values of 16 and above are solid for
   * probeSolid; 0x11 also marks a grabbable ledge, and 0x1c the face that stops a walking player.
   */
  byte blockTiles[][] = {
      { 0x11, 0x10, 0x11 },
      { 0x1c, 0x10, 0x1c },
      { 0x1c, 0x10, 0x1c }
  };

  /**
   * Two-column version of blockTiles, used for the gates of level 0x1f.
   */
  byte gateTiles[][] = {
      { 0x11, 0x11 },
      { 0x1c, 0x1c },
      { 0x1c, 0x1c }
  };

  /**
   * attackReach values of the num8 action. Reach is the distance in pixels in front of the player
   * at which a hit is tested.
   */
  byte[] actionFrames = {
      14, 14, 14, 0, 0
  };

  /**
   * attackReach during a punch without the sword, indexed by 3 - attackTimer.
   */
  byte swingFrames[] = {
      3, 7, 8, 8
  };

  /**
   * attackReach during a punch with the sword, longer than without.
   */
  byte upperSwingFrames[] = {
      8, 15, 0x18, 0x18
  };

  /**
   * attackReach during a kick, indexed by 12 - attackTimer.
   */
  byte kickFrames[] = {
      3, 3, 0xe, 0x18, 0
  };

  int lastRegion = -1;

  int regionIndex = 0;

  /**
   * Behaviour value of every map cell, indexed by (row << mapShift) + col. It is decoded per level
   * and then rewritten at run time by blocks, gates and bridges.
   */
  byte tileMap[] = new byte[4096];

  /**
   * Scratch input of decodeRle, freed after decoding.
   */
  byte rleBuffer[];

  /**
   * Graphic tile id of each map cell, with the same indexing as tileMap.
   */
  byte tileIds[];

  /**
   * log2 of mapCols, so row << mapShift equals row * mapCols.
   */
  int mapShift = 7;

  int mapCols = 128;

  int mapRows = 32;

  /**
   * Source rectangles {x0, y0, x1, y1} in the sword sheet; width and height are taken as x1 - x0
   * and y1 - y0.
   */
  byte spriteRects[][] = {
      { 0, 0, 7, 0xf }, { 8, 0, 0x17, 0xf }, { 0x18, 0, 0x27, 0x17 }, { 0x38, 0x10, 0x47, 0x17 },
      { 0, 0x10, 0xf, 0x17 }, { 0x28, 0, 0x37, 0x17 }, { 0x38, 0, 0x57, 0xf }, { 0x58, 0, 0x61, 0x17 },
      { 0x63, 8, 0x66, 0x15 }, { 0x68, 0, 0x77, 7 }, { 0x68, 8, 0x73, 0xb }, { 0x50, 0x10, 0x57, 0x17 },
      { 0x74, 8, 0x77, 0x13 }, { 0x78, 0, 0x7f, 0xf }
  };

  /**
   * Climb-up animation as {frame, dx, dy}, indexed by 8 - ledgeTimer; the offsets of the last pose
   * are added to the position when the climb ends.
   */
  byte ledgePoses[][] = {
      { 8, 0, 0 }, { 8, 0, 0 }, { 9, 2, -10 }, { 0xa, 7, -26 },
      { 0xb, 0xe, -41 }, { 0xb, 0x14, -37 }, { 0xc, 0x1d, -32 }, { 0xc, 0x1d, -32 }
  };

  /**
   * Punch poses as {frame, dx, dy}, indexed by 4 - attackTimer.
   */
  byte punchPoses[][] = {
      { 0x13, -4, 0 }, { 0x14, -1, 0 }, { 0x14, -1, 0 }, { 0x14, -1, 0 }
  };

  /**
   * Kick poses as {frame, dx, dy}, indexed by 13 - attackTimer; when the kick ends, drawPlayer
   * adds the lunge offset of the last pose to the position.
   */
  byte kickPoses[][] = {
      { 0x15, -5, 0 }, { 0x16, -1, 0 }, { 0x13, 9, 0 }, { 0xb, 5, 0 }, { 0xd, 13, 0 }
  };

  /**
   * Sword placement {spriteRects row, x, y} for each punch frame, relative to the 32 x 32 player
   * cell.
   */
  byte punchSwords[][] = {
      { 1, 19, 18 }, { 2, 29, 1 }, { 3, 30, 1 }, { 4, 30, 1 }
  };

  /**
   * Sword placement for each kick frame.
   */
  byte kickSwords[][] = {
      { 5, -1, -2 }, { 6, -1, -9 }, { 7, 40, -9 }, { 8, 19, 0x11 }, { 0, 19, 15 }
  };

  /**
   * Sword placement for walk frames 0 to 7.
   */
  byte walkSwords[][] = {
      { 9, 8, 12 }, { 0xa, 15, 14 }, { 0xb, 20, 7 }, { 0xc, 24, 2 },
      { 0xd, 22, 0 }, { 0xc, 24, 2 }, { 0xb, 20, 7 }, { 0xa, 15, 14 }
  };

  /**
   * Player animation frames, read by drawPlayer. Frames 0 to 7 walk, 8 to 12 jump and fall, 13 to
   * 15 stand, 16 to 18 climb, 19 to 22 punch, 23 is hurt and 24 the action.
   */
  byte playerFrames[][] = {
      { 0, 0, 23, 0x1f, 2, 0 },
      { 24, 0, 0x2f, 0x1f, 0, 0 },
      { 0x30, 0, 0x3f, 0x1f, 6, 0 },
      { 0x40, 0, 0x57, 0x20, 2, 0 },

      { 0, 0x20, 23, 63, 2, 0 },
      { 24, 0x20, 0x2f, 63, 2, 0 },
      { 0x30, 0x20, 0x3f, 63, 6, 0 },
      { 0x40, 0x20, 0x57, 63, 6, 0 },
      { 0, 0, 15, 0x1f, 16, 0 },
      { 16, 0, 0x1f, 0x1f, 16, 0 },
      { 0x20, 0, 0x2f, 0x1f, 16, 0 },
      { 0, 0x20, 23, 55, 8, 8 },
      { 24, 0x20, 0x2f, 55, 3, 8 },
      { 0, 0, 23, 0x1f, 5, 0 },
      { 0, 0, 23, 0x1f, 5, 0 },
      { 0, 0, 23, 0x1f, 5, 0 },
      { 0, 0, 15, 0x1f, 0, 0 },
      { 16, 0, 0x1f, 0x1f, 0, 0 },
      { 0x20, 0, 0x2f, 0x1f, 0, 0 },
      { 0, 0, 0x1f, 0x1f, 0, 0 },
      { 0x20, 0, 0x2f, 0x1f, 16, 0 },
      { 0x30, 0, 63, 0x1f, 16, 0 },
      { 64, 0, 79, 0x1f, 16, 0 },
      { 0, 0, 23, 0x1f, 4, 0 },
      { 0, 0, 23, 0x1f, 5, 0 }
  };

  /**
   * Sword placement for type 1 enemies, indexed by their pose number k.
   */
  byte enemySwords[][] = {
      { 0xa, 0x14, 16 }, { 0xa, 0x1c, 14 }, { 0xa, 0x1c, 14 }, { 0, -3, 7 }, { 7, 32, -1 }, { 3, 0x1f, 20 }
  };

  /**
   * sideSprite tile columns for text boxes: row 0 for inner rows, row 1 for edge rows.
   */
  byte boxTiles[][] = {
      { 0, 1, 1, 1, 1, 1, 1, 2 },
      { 3, 4, 5, 5, 5, 6, 7, 8 }
  };

  /**
   * Pixel advance for each glyph index of drawText: 0 to 25 upper case, 26 to 51 lower case, 52 to
   * 61 digits, 62 to 97 punctuation and accented letters.
   */
  byte glyphWidths[] = {
      10, 8, 6, 9, 9, 7, 7, 10, 5, 5, //
      9, 8, 0x0b, 0x0b, 8, 8, 8, 8, 7, 8, //
      9, 8, 0x0b, 9, 9, 8, 5, 5, 4, 5, //
      4, 7, 6, 6, 3, 6, 6, 3, 9, 7, //
      5, 7, 5, 5, 5, 4, 6, 7, 10, 7, //
      8, 6, 7, 6, 7, 7, 6, 6, 6, 5, //
      6, 6, 3, 4, 4, 5, 4, 4, 7, 8, //
      7, 3, 4, 6, 10, 10, 0x0b, 5, 5, 4, //
      4, 4, 3, 3, 3, 7, 5, 5, 6, 6, //
      6, 3, 8, 8, 5, 3, 5, 4
  };

  final int animIdle = 0;

  final int animRun = 1;

  final int animJump = 2;

  final int animClimb = 3;

  final int animHit = 4;

  final int animSwim = 5;

  final int animKick = 6;

  final int animAttack = 7;

  final int animFall = 8;

  final int animDie = 9;

  final int animCrouch = 10;

  final int animLadder = 11;

  final int animPush = 12;

  final int animPull = 13;

  final int animRope = 14;

  final int animSpin = 15;

  final int animHurt = 16;

  final int animBlock = 17;

  final int animCast = 18;

  final int animRise = 19;

  final int animSlide = 20;

  final int animTurn = 21;

  final int animGrab = 22;

  final int animLift = 23;

  final int animDrop = 24;

  final int animCall = 25;

  final int animBow = 26;

  final int animWave = 27;

  final int animCheer = 28;

  final int animSit = 29;

  final int animRead = 30;

  final int animTalk = 31;

  final int animPoint = 32;

  final int animSleep = 33;

  final int animTaunt = 34;

  /**
   * Bit i set means loadLevel loads that spritePaths entry for world i: 15 loads it in every
   * world, 2 only in level 0x16, and 0 never. Entries with 0, such as 25, 28, 30 and 32, are
   * loaded only by loadSprites in level 0x1f.
   */
  byte spriteFlags[] = {
      15, 15, 2, 15, 15, 15, 2, 15, 15, 0, //
      0, 2, 3, 3, 15, 2, 0, 2, 2, 15, //
      15, 15, 15, 1, 1, 0, 4, 0, 0, 1, //
      0, 4, 0, 1
  };

  /**
   * Image resources without the .png suffix, indexed like sprites and spriteFlags.
   */
  String spritePaths[] = {
      "/G/H/RUN", "/G/H/ATTACK", "/G/H/CLIMB", "/G/H/HIT", "/G/H/JUMP", "/G/H/stand", "/G/H/swim", "/G/H/kick",
      "/G/H/sw", "/H/h", " ", "/G/A/torch_o", "/G/B/b", "/G/B/b2",
      "/G/m", "/G/bh", " ", "/G/drop", "/G/lift",
      "/G/H/angel", "/G/swi", "/H/o", "/G/sp", "/G/pc", "/G/c/fai", "/G/c/miy", "/G/td",
      "/G/b2", "/G/B/ja", "/G/c/bos", "/G/B/r", "/G/key", "/G/pd", "/G/c/ari"
  };

  /**
   * Pixels of each loaded image in 4444 ARGB format, or null when not loaded; draw skips null
   * arrays.
   */
  short[][] sprites;

  short[] sideSprite;

  short[] frontSprite;

  short[] splashSprite;

  short[] storySprite1;

  short[] storySprite2;

  short[] loadingSprite;

  short[] menuBgSprite;

  short[] tilesetSprite;

  /**
   * Scratch images used only inside loadSprite and readPixels.
   */
  static Image tempImage;
  static Image buffer;

  /**
   * run's inner frame loop continues while this is 1; drawLoading and the quit dialog set it to 0.
   */
  int nextMode = 1;

  /**
   * 0 splash, 1 menu, 2 level, 3 loading screen, 4 story text; paint dispatches on it.
   */
  int mode = 0;

  /**
   * The mode whose assets run loads when the current inner loop ends.
   */
  int nextModeRequest = 0;

  /**
   * The mode drawLoading switches to just before the loop ends. run unloads by the mode current at
   * that point, so this names the assets to free: 1, for example, frees the menu before a level
   * loads.
   */
  int afterMode = 0;

  /**
   * Level id as read from the save.
   */
  int savedLevel = 1;

  int menuCursor = 0;

  int menuItemCount = 4;

  /**
   * 0 main menu, 1 options, 2 new-game warning, 3 info, 4 quit question, 5 controls help.
   */
  int subMenu = 0;

  /**
   * Subscreen shown on the last frame; a change moves menuCursor back to the top.
   */
  int lastSubMenu = 0;

  int prevSubMenu = 0;

  static final String soundOnMenu[] = { "Ton: An", "Hilfe", "Info", "Zur\u00fcck" };

  static final String soundOffMenu[] = { "Ton: Aus", "Hilfe", "Info", "Zur\u00fcck" };

  static final String mainMenuPlaying[] = { "Weiterspielen", "Neues Spiel", "Optionen", "Beenden" };

  /**
   * Main menu before any game has started; handleMenuInput skips the empty first entry.
   */
  static final String mainMenuIdle[] = { "", "Neues Spiel", "Optionen", "Beenden" };

  static final String yesNoItems[] = { "Nein", "Ja" };

  static final String resumeMenu[] = { "Spiel fortsetzen", "Hauptmen\u00fc" };

  final int menuDelay = 6;

  /**
   * World point (player x, player y - 16) in pixels, captured when a dialog opens; showDialog
   * centres the camera on it for pages whose actionX is -1.
   */
  int playerScreenX = 0;
  int playerScreenY = 0;

  /**
   * Camera focus for each dialog page in pixels, indexed by dialogStep - 1; an actionX of -1 means
   * the point in playerScreenX and playerScreenY.
   */
  short[] actionX = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  short[] actionY = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  /**
   * One flag per handled key. Key events write keysInput, and run copies it once per tick so a
   * whole frame sees one stable set.
   */
  class Keys {
    boolean up;

    boolean down;

    boolean left;

    boolean right;

    boolean fire;

    boolean call;

    boolean softLeft;

    boolean softRight;

    boolean num1;

    boolean num2;

    boolean num3;

    boolean num4;

    boolean num5;

    boolean num6;

    boolean num7;

    boolean num8;

    boolean num9;

    boolean num0;

    boolean pound;

    /**
     * Copies field by field; a new key needs a line here and in updatePressed, clearKeys,
     * keyPressed and keyReleased.
     */
    void copyTo(Keys dst) {
      dst.up = up;
      dst.down = down;
      dst.left = left;
      dst.right = right;
      dst.fire = fire;
      dst.call = call;
      dst.softLeft = softLeft;
      dst.softRight = softRight;
      dst.num1 = num1;
      dst.num2 = num2;
      dst.num3 = num3;
      dst.num4 = num4;
      dst.num5 = num5;
      dst.num6 = num6;
      dst.num7 = num7;
      dst.num8 = num8;
      dst.num9 = num9;
      dst.num0 = num0;
      dst.pound = pound;
    }

    // A key counts as pressed when it is held now and was not held in the previous frame
    void updatePressed(Keys now, Keys before) {
      up = now.up && !before.up;
      down = now.down && !before.down;
      left = now.left && !before.left;
      right = now.right && !before.right;
      fire = now.fire && !before.fire;
      call = now.call && !before.call;
      softLeft = now.softLeft && !before.softLeft;
      softRight = now.softRight && !before.softRight;
      num1 = now.num1 && !before.num1;
      num2 = now.num2 && !before.num2;
      num3 = now.num3 && !before.num3;
      num4 = now.num4 && !before.num4;
      num5 = now.num5 && !before.num5;
      num6 = now.num6 && !before.num6;
      num7 = now.num7 && !before.num7;
      num8 = now.num8 && !before.num8;
      num9 = now.num9 && !before.num9;
      num0 = now.num0 && !before.num0;
      pound = now.pound && !before.pound;
    }
  }

  /**
   * Written only by keyPressed, keyReleased and clearKeys.
   */
  Keys keysInput = new Keys();
  /**
   * Keys held this tick, and the keys held on the tick before.
   */
  Keys keysHeld = new Keys();
  Keys keysPrevious = new Keys();
  /**
   * Keys that went down this tick; menus and one-shot actions read these.
   */
  Keys keysPressed = new Keys();

  long lastTick = 0;

  /**
   * Runs once, for the static instance. It loads the splash image, restores the saved settings and
   * progress, increments size and writes the record back, which creates it on a first start.
   */
  public Canvas() {
    logMemory(1);
    loadTitleSprite();
    readSave();
    size++;
    writeSave();
  }

  /**
   * Starts run on a new thread; each call starts another thread over the same state.
   */
  public final void startLoop() {

    loopThread = new Thread(this);
    loopThread.start();

  }

  /**
   * Loads name + ".png", draws it onto an image made by DirectUtils and reads that image back as
   * 4444 pixels. Any exception, such as a missing resource, skips the rest and returns out
   * unchanged, so callers keep their previous array or null.
   */
  private short[] loadSprite(String name, short[] out) {
    try {

      tempImage = Image.createImage(name + ".png");
      int w = tempImage.getWidth();
      int h = tempImage.getHeight();

      // The fill colour has a zero alpha byte, so pixels that the PNG leaves transparent stay
      // transparent.
      buffer = DirectUtils.createImage(w, h, 0xFFFF);
      buffer.getGraphics().drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      tempImage = null;
      out = readPixels(w, h, out);
      buffer = null;

    } catch (Exception e) {
    }
    return out;
  }

  /**
   * Allocates a fresh w * h array and fills it from buffer; 4444 is the DirectGraphics 16-bit ARGB
   * format that draw expects. If getPixels rejects the request, the zeroed array is still
   * returned.
   */
  private short[] readPixels(int w, int h, short[] out) {

    DirectGraphics dg = DirectUtils.getDirectGraphics(buffer.getGraphics());
    try {
      out = new short[w * h];
      dg.getPixels(out, 0, w, 0, 0, w, h, 4444);
    } catch (IllegalArgumentException e) {

    }
    return out;
  }

  /**
   * Sets the tick rate and loads the first splash image; only the constructor calls it.
   */
  private final void loadTitleSprite() {

    frameRate = 9;
    splashSprite = loadSprite("/FE/D", splashSprite);

  }

  private final void unloadTitle() {
    splashSprite = null;
    storySprite1 = null;
    storySprite2 = null;
  }

  /**
   * frontSprite holds the font that drawText uses; sideSprite holds the text-box tiles and page
   * arrows.
   */
  private final void loadHud() {

    frontSprite = loadSprite("/H/f", frontSprite);
    sideSprite = loadSprite("/H/s", sideSprite);
    assetsLoaded = 1;
  }

  private final void unloadHud() {
    sideSprite = null;
    frontSprite = null;
    assetsLoaded = 0;
  }

  /**
   * Loads what the menu needs. The Sound object is kept across menu loads and reinitialised from
   * soundData each time.
   */
  private final void loadMenu() {

    loadHud();
    menuBgSprite = loadSprite("/FE/g", menuBgSprite);
    subMenu = 0;
    menuCursor = 0;
    if (sound == null) {
      sound = new Sound(soundData, Sound.FORMAT_TONE);
    }
    sound.init(soundData, Sound.FORMAT_TONE);
  }

  private final void unloadMenu() {
    unloadHud();
    menuBgSprite = null;
  }

  /**
   * Builds the level for worldIndex (mode nonzero) or from the save (mode 0). It creates fresh
   * player and enemy objects, decodes the map, stamps blocks and gates, loads sprites, and sets up
   * enemies, drops and the camera. run calls it with mode already 2, which saveState needs.
   */
  private final void loadLevel(int mode) {

    // Slots start inactive; only slots below worldEnemyCounts are brought to life further down.
    player = new PLAYER();
    for (int n = 0; n < enemyCount; n++) {
      enemies[n] = new ENEMY();
      enemies[n].state = 0;
    }

    storyPart = 0;
    dialogStep = 0;
    controlMode = 0;
    levelExitPending = 0;
    deathRise = 0;
    inputLocked = 0;
    air = 192;
    player.hurt = 0;
    player.attackTimer = 0;
    player.attackReach = 0;
    player.wasInWater = 0;
    player.atSurface = 0;
    player.walkFrame = 0;
    player.jumping = 0;
    player.fallFrame = 0;
    player.climbing = 0;
    player.steadyFrames = 0;

    // The companion's default place per level; cutscenes and doors move it later.
    if (levelId == 0x0b) {
      companionSpot[0] = companionX = 1952;
      companionSpot[1] = companionY = 0x150;
    }
    if (levelId == 0x1f) {
      companionSpot[0] = companionX = 0x108;
      companionSpot[1] = companionY = 96;
    }

    gameStarted = 1;
    if (mode == 0) {

      // readSave restores levelId and all progress; the loop finds the matching worldIndex and
      // leaves through n = 99.
      readSave();
      for (int n = 0; n < 3; n++) {
        if (levelId == worldIds[n]) {
          worldIndex = n;
          n = 99;
        }
      }

      // Continuing always starts with full health, whatever was saved.
      health = 14;
      player.x = savedPlayerX;
      player.y = savedPlayerY;
      player.lastX = savedLastX;
      player.lastY = savedLastY;
      player.velX = savedVelX;
      player.velY = savedVelY;
      player.facing = savedFacing;
      player.hasSword = savedSword;

      // Level 0x16 has no region entry; its bounds are the whole map, set after the map size
      // below.
      if (levelId == 0x0b) {
        setBounds(savedStage);
      }
      if (levelId == 0x1f) {
        setBounds(savedStage);
      }
    } else {
      // Fresh start: all per-level progress is reset before the first checkpoint save.
      liftOffset = -48;
      levelId = worldIds[worldIndex];

      player.x = worldStarts[worldIndex][0];
      player.y = worldStarts[worldIndex][1];
      player.lastX = player.x;
      player.lastY = player.y;
      player.velX = 0;
      player.velY = 0;
      player.facing = 1;

      health = 14;
      leverPulled = 0;

      player.hasSword = 0;
      savedSword = 0;

      cutsceneDone = 0;
      bossPhase = 0;
      restoredFlag = 0;
      keyState = -1;
      bosonFreed = 0;
      liftLevel = 0;
      liftTarget = 0;

      governorShown = 0;
      trapState = 0;
      ambushShown = 0;
      arelianoMet = 0;

      if (levelId == 0x0b) {
        companionSpot[0] = companionX = 1952;
        companionSpot[1] = companionY = 0x150;
        setBounds(0);
      }

      // Puts the blocks of level 0x16 back at their starting pixels.
      if (levelId == 0x16) {
        blockSpots[0][0] = 0x5b0;
        blockSpots[0][1] = 0x1a0;
        blockSpots[1][0] = 0x420;
        blockSpots[1][1] = 0xd0;
        blockSpots[2][0] = 0x730;
        blockSpots[2][1] = 16;
      }

      // Resets the gates and switches of level 0x1f; only the linked switches 0 and 1 start on,
      // and region 19 is the first camera region.
      if (levelId == 0x1f) {
        gateSpots[0][0] = 144;
        gateSpots[0][1] = 528;
        gateSpots[1][0] = 80;
        gateSpots[1][1] = 432;
        gateSpots[2][0] = 192;
        gateSpots[2][1] = 272;
        gateSpots[3][0] = 112;
        gateSpots[3][1] = 832;
        companionSpot[0] = companionX = 0x108;
        companionSpot[1] = companionY = 96;
        for (int n = 0; n < 10; n++) {
          switchStates[n][2] = 0;
        }
        switchStates[0][2] = 1;
        switchStates[1][2] = 1;
        setBounds(19);
      }

      // Only the used slots come alive; saveState below copies these states into enemyAlive.
      for (int n = 0; n < worldEnemyCounts[worldIndex]; n++) {
        enemyAlive[n] = 1;
        enemies[n].state = 1;
      }

      for (int n = 0; n < 5; n++) {
        triggered[n] = 0;
        collected[n] = 0;
      }

      // The new start is saved at once, so continuing later begins at this level.
      saveState();
      writeSave();
    }

    // For example, world 2 has 64 columns, 64 rows and shift 6, a 1024 x 1024 px map.
    mapCols = worldSizes[worldIndex][0];
    mapRows = worldSizes[worldIndex][1];
    mapShift = worldSizes[worldIndex][2];
    mapWidth = mapCols << 4;
    mapHeight = mapRows << 4;

    if (levelId == 0x16) {
      camMinX = 0;
      camMinY = 0;
      camMaxX = mapWidth;
      camMaxY = mapHeight;
    }

    // decodeRle fills tileMap with behaviour values and readResource fills tileIds with graphic
    // ids; both use the same cell indexing.
    decodeRle(tileMap, tilesetPaths[worldIndex]);
    tileIds = new byte[mapCols * mapRows];
    readResource(tilePaths[worldIndex], tileIds);

    // Stamps each gate of level 0x1f at its saved position, 2 columns by 3 rows. Gate 0 at (144,
    // 528) lands on row 33, column 9: index (33 << 6) + 9 = 2121.
    if (levelId == 0x1f) {
      for (int n = 0; n < 4; n++) {
        int idx = (gateSpots[n][1] >> 4 << mapShift) + (gateSpots[n][0] >> 4);
        for (int row = 0; row < 3; row++) {
          for (int col = 0; col < 2; col++) {
            tileMap[idx + (row << mapShift) + col] = gateTiles[row][col];
          }
        }
      }
    }

    // Stamps the three blocks of level 0x16 at their saved positions, 3 by 3 cells each.
    if (levelId == 0x16) {
      for (int n = 0; n < 3; n++) {
        int idx = (blockSpots[n][1] >> 4 << mapShift) + (blockSpots[n][0] >> 4);
        for (int row = 0; row < 3; row++) {
          for (int col = 0; col < 3; col++) {
            tileMap[idx + (row << mapShift) + col] = blockTiles[row][col];
          }
        }
      }
    }

    tilesetSprite = loadSprite(tileSets[worldIndex], tilesetSprite);

    // Loads every image whose spriteFlags bit for this world is set; the rest stay null, and draw
    // skips them.
    sprites = new short[34][];
    for (int n = 0; n < 34; n++) {
      logMemory(n);
      if ((spriteFlags[n] & (1 << worldIndex)) != 0) {
        sprites[n] = loadSprite(spritePaths[n], sprites[n]);
      }
    }

    // Level 0x1f keeps only the sprites for the current region, through loadSprites.
    if (levelId == 0x1f) {
      loadSprites(0);
      prevStage = stage;
    }

    // Sets up each enemy from its saved state. Base hp grows by one for every four slots and by
    // one per world: slot 5 in world 1 gets (5 >> 2) + 2 + 1 = 4. Types 2 to 4 override it.
    for (int n = 0; n < worldEnemyCounts[worldIndex]; n++) {
      enemies[n].state = enemyAlive[n];
      enemies[n].hp = (n >> 2) + 2 + worldIndex;
      enemies[n].hurt = 0;
      enemies[n].idleTimer = 0;
      enemies[n].facing = 0;
      enemies[n].velX = 0;
      enemies[n].velY = 0;
      enemies[n].attackTimer = 0;
      enemies[n].type = 0;

      if (levelId == 0x0b) {
        enemies[n].type = spawnsLevelA[n][2];
        enemies[n].spawnX = enemies[n].x = spawnsLevelA[n][0] << 8;
        enemies[n].spawnY = enemies[n].y = spawnsLevelA[n][1] << 8;
      }
      if (levelId == 0x16) {
        enemies[n].type = spawnsLevelB[n][2];
        enemies[n].spawnX = enemies[n].x = spawnsLevelB[n][0] << 8;
        enemies[n].spawnY = enemies[n].y = spawnsLevelB[n][1] << 8;
      }
      if (levelId == 0x1f) {
        enemies[n].type = spawnsLevelC[n][2];
        enemies[n].spawnX = enemies[n].x = spawnsLevelC[n][0] << 8;
        enemies[n].spawnY = enemies[n].y = spawnsLevelC[n][1] << 8;
      }

      // w is the half-width that the player's attack point must fall inside, bodyHalfWidth is the
      // half-width of the collision box, and attackDelay is how many idle checks pass before an
      // attack is forced.
      if (enemies[n].type == 0) {
        enemies[n].w = 8;
        enemies[n].bodyHalfWidth = 8;
        enemies[n].h = 32;
        enemies[n].attackDelay = 5;
      } else if (enemies[n].type == 1) {
        enemies[n].w = 13;
        enemies[n].bodyHalfWidth = 13;
        enemies[n].h = 32;
        enemies[n].attackDelay = 6;
      } else if (enemies[n].type == 2) {
        enemies[n].hp = 16;
        enemies[n].bodyHalfWidth = 7;
        enemies[n].w = 20;
        enemies[n].h = 40;
        enemies[n].attackDelay = 12;
      } else if (enemies[n].type == 3) {
        enemies[n].hp = 12;
        enemies[n].w = 10;
        enemies[n].bodyHalfWidth = 10;
        enemies[n].h = 32;
        enemies[n].attackDelay = 5;
      } else if (enemies[n].type == 4) {
        enemies[n].hp = 12;
        enemies[n].bodyHalfWidth = 8;
        enemies[n].w = 12;
        enemies[n].h = 32;
        enemies[n].attackDelay = 99;
      }

      // attackRange is the horizontal distance in pixels below which an enemy attack can hit the
      // player.
      if (enemies[n].type == 0 || enemies[n].type == 3) {
        enemies[n].attackRange = 20;
      } else if (enemies[n].type == 4) {
        enemies[n].attackRange = 52;
      } else {
        enemies[n].attackRange = 34;
      }
    }

    // Every drop waits at its start point.
    for (int n = 0; n < dropCount; n++) {
      drops[n][0] = dropSpots[n][0] << 8;
      drops[n][1] = dropSpots[n][1] << 8;
      drops[n][2] = 0;
      drops[n][3] = 0;
    }

    // Snaps the camera to the player, centring a point 16 px above the feet.
    moveCamera(player.x >> 8, (player.y >> 8) - 16, 1);

    // Starts fully black and fades in.
    fadeAlpha = 255;
    fadeDir = -1;

    logMemory(200);
  }

  /**
   * Drops the level objects and images. sprites can already be null here, for example when the
   * story screen has unloaded the level before run unloads it again.
   */
  private final void unloadLevel() {

    player = null;

    tileIds = null;

    for (int n = 0; n < enemyCount; n++) {
      enemies[n] = null;
    }

    tilesetSprite = null;

    if (sprites != null) {
      for (int n = 0; n < 34; n++) {
        sprites[n] = null;
      }
    }
    sprites = null;
  }

  /**
   * Draws a rows x cols block of 16 px cells from sprite 23 at world position (x, y), shifted by
   * dy. Every row but the last uses source row 0, and the last uses source row 16. Used for the
   * gate of level 0x0b and the lift of level 0x1f.
   */
  private final void drawTiles(Graphics g, int x, int y, int cols, int rows, int dy) {

    for (int row = 0; row < rows; row++) {
      int flag = 0;
      if (row == rows - 1) {
        flag = 16;
      }
      for (int col = 0; col < cols; col++) {
        draw(g, sprites[23], x + (col << 4) - camX, y + (row << 4) - camY + dy, 16, 16, 0, flag, 0, 16);
      }
    }
  }

  /**
   * Only runs near the lift at the east end of level 0x16. After the lever is pulled, liftOffset
   * rises from -48 to 0 while input is locked. Standing on tile 21 then starts the ride, which
   * updateLevel2 drives upward.
   */
  private final void drawLift(Graphics g) {

    // Nothing of the lift is updated or drawn unless the player is at x 1880 px or further east.
    if ((player.x >> 8) < 1880) {
      return;
    }

    // liftOffset moves one step per frame, so the car takes 48 frames to arrive.
    if (leverPulled == 1) {
      if (this.liftOffset < 0) {
        this.liftOffset++;
        this.inputLocked = 1;
      } else if (this.liftOffset == 0) {
        this.inputLocked = 0;
      }
    }

    // The ride begins by lifting the player 2 px and setting liftOffset to 1, the value
    // updateLevel2 checks; input stays locked from here on.
    if (player.tileLeft == 21 && leverPulled == 1 && this.liftOffset == 0) {
      this.inputLocked = 1;
      this.liftOffset = 1;
      player.y -= 512;
      player.walkFrame = 0;
      player.jumping = 0;
      player.fallFrame = 0;
      player.climbing = 0;
    }

    // The car is drawn as two 16 x 64 halves, the right one mirrored, raised by the absolute
    // liftOffset.
    draw(g, sprites[18], 2000 - camX, 400 - camY - absVal(this.liftOffset), 16, 64, 0, 0, 0, 16);
    draw(g, sprites[18], 2016 - camX, 400 - camY - absVal(this.liftOffset), 16, 64, 0, 0, 1, 16);

    // Shaft segments are stacked above the car until one lies above the top of the screen, up to
    // 31 of them.
    for (int row = 1; row < 32; row++) {
      draw(g, sprites[18], 2000 - camX, 400 - camY - absVal(this.liftOffset) - (row << 4), 16, 16, 0, 0, 0, 16);
      draw(g, sprites[18], 2016 - camX, 400 - camY - absVal(this.liftOffset) - (row << 4), 16, 16, 0, 0, 1, 16);
      if (400 - camY - this.liftOffset - (row << 4) < 0) {
        row = 99;
      }
    }
  }

  /**
   * Draws the visible cells: a 9 x 9 window starting at the camera's cell, one more than the 8
   * that fit, so a part-scrolled edge is covered. Each cell is offset by camX & 15 and camY & 15;
   * with camX 37 the window starts at column 2, drawn at x -5.
   */
  private void drawMap(Graphics g, int camX, int camY, int flag) {

    DirectUtils.getDirectGraphics(g);
    int dx = 0;
    int tx0 = camX >> 4;
    int ty0 = camY >> 4;
    int tx1 = tx0 + 8 + 1;
    int ty1 = ty0 + 8 + 1;
    // Clips the window at the map's right and bottom edges.
    if (tx1 > mapWidth >> 4) {
      tx1 = mapWidth >> 4;
    }
    if (ty1 > mapHeight >> 4) {
      ty1 = mapHeight >> 4;
    }

    for (int tx = tx0; tx < tx1; tx++) {
      int py = 0;
      for (int ty = ty0; ty < ty1; ty++) {

        // In level 0x16, graphic id 2 is drawn as a three-frame animated tile from sprite 11, and
        // a nonzero flag suppresses the ordinary tiles.
        if (levelId == 0x16) {
          if (tileIds[(ty << mapShift) + tx] == 2) {
            draw(g, sprites[11],
                dx - (camX & 15), py - (camY & 15), 16, 16,
                (animTick % 3) << 4, 0, 0, 48);
          } else if (flag == 0) {
            draw(g, tilesetSprite,
                dx - (camX & 15), py - (camY & 15), 16, 16,
                0, (tileIds[(ty << mapShift) + tx] - 1) << 4, 0, 16);
          }
        } else if (tileMap[(ty << mapShift) + tx] != 10) {
          // In the other levels a cell whose behaviour value is 10 is left undrawn; for every
          // other cell the source row is graphic id - 1.
          draw(g, tilesetSprite,
              dx - (camX & 15), py - (camY & 15), 16, 16,
              0, (tileIds[(ty << mapShift) + tx] - 1) << 4, 0, 16);
        }

        // Behaviour values 3 to 7 are health pickups. Until one is taken, a base and a four-frame
        // sparkle 12 px above it are drawn.
        if (tileMap[(ty << mapShift) + tx] >= 3 &&
            tileMap[(ty << mapShift) + tx] <= 7) {
          if (collected[tileMap[(ty << mapShift) + tx] - 3] == 0) {
            draw(g, sprites[14],
                dx - (camX & 15), py - (camY & 15), 16, 16,
                0, 0, 0, 48);

            draw(g, sprites[14],
                dx - (camX & 15) + 3, py - (camY & 15) - 16 + 4, 8, 16,
                16 + ((animTick & 3) << 3), 0, 0, 48);

          }
        }

        py += 16;
      }
      dx += 16;
    }
  }

  /**
   * Releases every key in keysInput, so the next tick's snapshot sees all keys up.
   */
  private final void clearKeys() {
    keysInput.up = false;
    keysInput.down = false;
    keysInput.left = false;
    keysInput.right = false;
    keysInput.fire = false;
    keysInput.call = false;
    keysInput.softLeft = false;
    keysInput.softRight = false;
    keysInput.num1 = false;
    keysInput.num2 = false;
    keysInput.num3 = false;
    keysInput.num4 = false;
    keysInput.num5 = false;
    keysInput.num6 = false;
    keysInput.num7 = false;
    keysInput.num8 = false;
    keysInput.num9 = false;
    keysInput.num0 = false;
    keysInput.pound = false;
  }

  /**
   * When the canvas is hidden mid-level with no dialog open, this opens the pause menu and drops
   * held keys, so nothing stays pressed on return.
   */
  public final void hideNotify() {
    if (mode == 2 && nextMode == 1 && dialogStep == 0) {
      queueDialog(99);
      clearKeys();
    }
  }

  /**
   * Game thread. The outer loop loads the assets for nextModeRequest, runs frames until nextMode
   * drops to 0, then unloads by the mode current at that moment. The inner loop runs a tick once
   * more than 1000 / frameRate ms have passed (111 ms at 9) and paints synchronously.
   */
  public final void run() {
    long now = 0;
    long last = 0;
    int heartbeat = 1;
    while (exitFlag == 0) {
      // Mode 0 needs no loading here, because the constructor already loaded the splash image.
      mode = nextModeRequest;
      if (mode != 0) {
        if (mode == 1) {
          loadMenu();
        } else if (mode == 2) {
          loadLevel(nextState);
        }
      }
      // Stays 1 until drawLoading or the quit dialog clears it.
      nextMode = 1;
      while (nextMode == 1) {
        now = System.currentTimeMillis();
        // fpsValue is taken on the first idle pass after a tick, or on the next tick when no idle
        // pass came in between.
        if (now - last > 1000 / frameRate) {
          if (heartbeat == 1) {
            if (now - last != 0) {
              fpsValue = 1000 / (now - last);
            }
          }
          // The order matters: the old held set becomes the previous set before new input is
          // copied, so keysPressed holds exactly the keys that went down since the last tick.
          keysHeld.copyTo(keysPrevious);
          keysInput.copyTo(keysHeld);
          keysPressed.updatePressed(keysHeld, keysPrevious);

          // Only the splash advances here; every other mode updates inside paint.
          if (mode == 0) {
            updateSplash();
          }

          last = now;

          // serviceRepaints blocks until paint returns, so each tick's update and drawing finish
          // before the next tick starts.
          repaint();
          serviceRepaints();

          try {
            Thread.sleep(1);
          } catch (Exception e) {
          }

          frameCount++;
          heartbeat = 1;

        } else if (heartbeat == 1) {
          if (now - last != 0) {
            fpsValue = 1000 / (now - last);
          }
          heartbeat = 0;
        }
      }

      // mode here is the value drawLoading took from afterMode, so the assets freed are the ones
      // afterMode names.
      if (mode == 0) {
        unloadTitle();
      } else if (mode == 1) {
        unloadMenu();
      } else if (mode == 2) {
        unloadLevel();
      }
    }

    // Reached after the quit dialog sets exitFlag; the save is written once more, then
    // GalleonMidlet.quit() is called.
    writeSave();
    GalleonMidlet.quit();
  }

  /**
   * Mode 2 runs the whole game update from inside paint, through updateGame.
   */
  protected final void paint(Graphics g) {
    if (mode == 0) {
      drawSplash(g);
    } else if (mode == 1) {
      drawMenu(g);
    } else if (mode == 2) {
      updateGame(g);
    } else if (mode == 3) {
      drawLoading(g);
    } else if (mode == 4) {
      drawStory(g);
    }
  }

  /**
   * Forces a collection and prints the free heap with a tag, to trace memory between loads.
   */
  private final void logMemory(int tag) {
    System.gc();
    System.out.println("*** Mem Left [" + tag + "]: " + Runtime.getRuntime().freeMemory());
  }

  /**
   * Only sets flags in keysInput; the game thread reads them on its next tick. The negative codes
   * are the canvas codes for the arrow keys (-1 to -4), the centre key (-5), the soft keys (-6,
   * -7) and the send key (-10); the positive ones are the characters '#' and '0' to '9'.
   */
  protected final void keyPressed(int keyCode) {
    switch (keyCode) {
      case -1:
        keysInput.up = true;
        return;
      case -2:
        keysInput.down = true;
        return;
      case -3:
        keysInput.left = true;
        return;
      case -4:
        keysInput.right = true;
        return;
      case -5:
        keysInput.fire = true;
        return;
      case -6:
        keysInput.softLeft = true;
        return;
      case -7:
        keysInput.softRight = true;
        return;
      case -10:
        keysInput.call = true;
        return;
      case 35:
        keysInput.pound = true;
        return;
      case 48:
        keysInput.num0 = true;
        return;
      case 49:
        keysInput.num1 = true;
        return;
      case 50:
        keysInput.num2 = true;
        return;
      case 51:
        keysInput.num3 = true;
        return;
      case 52:
        keysInput.num4 = true;
        return;
      case 53:
        keysInput.num5 = true;
        return;
      case 54:
        keysInput.num6 = true;
        return;
      case 55:
        keysInput.num7 = true;
        return;
      case 56:
        keysInput.num8 = true;
        return;
      case 57:
        keysInput.num9 = true;
        return;
      default:
        return;
    }
  }

  /**
   * Clears the flag that keyPressed set for the same code.
   */
  protected final void keyReleased(int keyCode) {
    switch (keyCode) {
      case -1:
        keysInput.up = false;
        return;
      case -2:
        keysInput.down = false;
        return;
      case -3:
        keysInput.left = false;
        return;
      case -4:
        keysInput.right = false;
        return;
      case -5:
        keysInput.fire = false;
        return;
      case -6:
        keysInput.softLeft = false;
        return;
      case -7:
        keysInput.softRight = false;
        return;
      case -10:
        keysInput.call = false;
        return;
      case 35:
        keysInput.pound = false;
        return;
      case 48:
        keysInput.num0 = false;
        return;
      case 49:
        keysInput.num1 = false;
        return;
      case 50:
        keysInput.num2 = false;
        return;
      case 51:
        keysInput.num3 = false;
        return;
      case 52:
        keysInput.num4 = false;
        return;
      case 53:
        keysInput.num5 = false;
        return;
      case 54:
        keysInput.num6 = false;
        return;
      case 55:
        keysInput.num7 = false;
        return;
      case 56:
        keysInput.num8 = false;
        return;
      case 57:
        keysInput.num9 = false;
        return;
      default:
        return;
    }
  }

  /**
   * Reads the named resource into buffer until the buffer is full or the stream ends, and returns
   * the number of bytes read. A missing resource returns 0 and leaves buffer untouched; an
   * exception returns what was read so far.
   */
  public final int readResource(String resourceName, byte[] buffer) {
    int total = 0;

    try {

      InputStream is = getClass().getResourceAsStream(resourceName);
      if (is == null) {
        return 0;
      }

      DataInputStream dataIs = new DataInputStream(is);

      int read;
      do {

        read = dataIs.read(buffer, total, buffer.length - total);
        if (read != -1) {
          total += read;
        }

      } while (read != -1 && total < buffer.length);

      dataIs.close();

    } catch (Exception e) {
    }
    return total;
  }

  /**
   * Draws str glyph by glyph from the font sheet starting at x, or only measures it when
   * measureOnly is nonzero, and returns the x after the last glyph. Each glyph is a 13 x 12 cell
   * at source row index * 12; "Ab" drawn from x 0 advances 10 and then 5, and returns 15.
   */
  private final int drawText(Graphics g, String str, int x, int y, int measureOnly) {

    for (int k = 0; k < str.length(); k++) {

      int charCode = str.charAt(k);
      int original = charCode;

      // Upper case maps to 0 to 25.
      if (charCode > 64 && charCode <= 90) {
        charCode -= 65;	//A-Z
      } else if (charCode > 96 && charCode <= 122) {
        // Lower-case f, g, j, y and p move left before drawing, and the shift also moves every
        // glyph after them.
        if (charCode == 102) {
          x = x - 3;	//f
        }
        if (charCode == 0x67) {
          x--;	//g
        }
        if (charCode == 0x6A) {
          x--;	//j
        }
        if (charCode == 0x79) {
          x--;	//y
        }
        if (charCode == 0x70) {
          x--;	//p
        }
        // Lower case maps to 26 to 51.
        charCode = charCode - 97 + 26;
      } else if (charCode != 32) {
        // Digits map to 52 to 61, punctuation and accented letters to 62 to 97.
        if (charCode >= 48 && charCode < 58) {
          charCode = charCode - 48 + 52;	//0-9
        } else if (charCode == ',') {
          charCode = 62;	//,
        } else if (charCode == '.') {
          charCode = 63;	//.
        } else if (charCode == '!') {
          charCode = 64;	//Ausrufezeichen
        } else if (charCode == '?') {
          charCode = 65;	//Fragezeichen
        } else if (charCode == ';') {
          charCode = 66;	//Strichpunkt
        } else if (charCode == ':') {
          charCode = 67;	//Doppelpunkt
        } else if (charCode == '+') {
          charCode = 68;	//+
        } else if (charCode == '@') {
          charCode = 69;	//At-Zeichen
        } else if (charCode == '/') {
          charCode = 70;	//Schraegstrich
        } else if (charCode == '\'') {
          charCode = 71;	//Apostroph
        } else if (charCode == '#') {
          charCode = 72;	//Rautenzeichen
        } else if (charCode == '~') {
          charCode = 73;	//Tilde
        } else if (charCode == '\u00a3') {
          charCode = 74;	//Pfundzeichen
        } else if (charCode == '\u00c0') {
          charCode = 75;	//A mit Gravis
        } else if (charCode == '\u00c9') {
          charCode = 76;	//E mit Akut
        } else if (charCode == '\u00e1') {
          charCode = 77;	//a mit Akut
        } else if (charCode == '\u00e0') {
          charCode = 78;	//a mit Gravis
        } else if (charCode == '\u00e4') {
          charCode = 79;	//a mit Umlaut
        } else if (charCode == '\u00e9') {
          charCode = 80;	//e mit Akut
        } else if (charCode == '\u00e8') {
          charCode = 81;	//e mit Gravis
        } else if (charCode == '\u00ed') {
          charCode = 82;	//i mit Akut
        } else if (charCode == '\u00ec') {
          charCode = 83;	//i mit Gravis
        } else if (charCode == '\u00ee') {
          charCode = 84;	//i mit Circumflex
        } else if (charCode == '\u00f1') {
          charCode = 85;	//n mit Tilde
        } else if (charCode == '\u00f3') {
          charCode = 86;	//o mit Akut
        } else if (charCode == '\u00f6') {
          charCode = 87;	//o mit Umlaut
        } else if (charCode == '\u00fa') {
          charCode = 88;	//u mit Akut
        } else if (charCode == '\u00f9') {
          charCode = 89;	//u mit Gravis
        } else if (charCode == '\u00fc') {
          charCode = 90;	//u mit Umlaut
        } else if (charCode == '\u00a1') {
          charCode = 91;	//umgekehrtes Ausrufezeichen
        } else if (charCode == '\u00bf') {
          charCode = 92;	//umgekehrtes Fragezeichen
        } else if (charCode == '\u00df') {
          charCode = 93;	//ss
        } else if (charCode == '\u00e2') {
          charCode = 94;	//a mit Circumflex
        } else if (charCode == '\u00ef') {
          charCode = 95;	//i mit Umlaut
        } else if (charCode == '-') {
          charCode = 96;	//Bindestrich
        } else if (charCode == '\u00ea') {
          charCode = 97;	//e mit Circumflex
        } else {
          original = 32;	//unbekannt: wie Leerzeichen
        }
      }

      // A space advances 3 px without drawing, and unknown characters are handled the same way.
      if (original != 32) {
        if (measureOnly == 0) {
          draw(g, frontSprite, x, y, 13, 12, 0,
              charCode * 12, 0, 13);
        }
        x += glyphWidths[charCode];
      } else {
        x += 3;
      }
    }

    return x;
  }

  /**
   * With center nonzero, the string is measured first and then drawn at (128 - width) >> 1,
   * ignoring x; a width of 60 starts it at 34.
   */
  private final void drawLine(Graphics g, String s, int x, int y, int center) {

    int offset = 0;
    if (center != 0) {
      // + binds tighter than >>, so the whole difference is halved.
      offset = 128 - (drawText(g, s, x, y, 1) - x) >> 1;
      drawText(g, s, offset, y, 0);
    } else {
      drawText(g, s, x, y, 0);
    }
  }

  /**
   * Expands an RLE resource into out and returns the number of bytes written. Bytes 0 and 1 give
   * the output length, low byte first, and data starts at byte 4. A byte with the high bit set
   * starts a run: its low 7 bits are the value and the next byte the count, so 0x85 0x03 writes
   * three 5s. Any other byte is written once. Decoding stops at the stated length.
   */
  private final int decodeRle(byte[] out, String path) {

    int offset = 0;

    // The packed resource must fit in these 1180 bytes, because readResource stops there.
    rleBuffer = new byte[1180];

    for (int n = 0; n < rleBuffer.length; n++) {
      rleBuffer[n] = 0;
    }

    int size = readResource(path, rleBuffer);

    int outSize = rleBuffer[0] + (rleBuffer[1] << 8);
    for (int l = 0; l < size - 4; l++) {

      int b = rleBuffer[l + 4];

      int count = 1;

      if ((b & 0x80) != 0) {
        b = b & 127;
        l++;
        count = rleBuffer[l + 4];
      }

      for (int k = 0; k < count; k++) {
        out[offset++] = (byte) b;

        if (offset >= outSize) {
          rleBuffer = null;
          return offset;
        }
      }
    }

    rleBuffer = null;
    return offset;
  }

  /**
   * Draws a width x height window of a 4444 pixel array with row stride length, starting at source
   * (xStart, yStart), to screen position (x, y). Bit 1 of flip mirrors horizontally (0x2000) and
   * bit 2 vertically (0x4000), the DirectGraphics flip flags. A null array draws nothing.
   */
  private final void draw(Graphics g, short[] src, int x, int y, int width, int height, int xStart, int yStart,
      int flip, int length) {

    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    int m = 0;

    if ((flip & 1) == 1) {
      m |= 0x2000;
    }
    if ((flip & 2) == 2) {
      m |= 0x4000;
    }

    if (src == null) {
      return;
    }

    // For example, glyph 27 of the 13 px wide font starts at offset 27 * 12 * 13 = 4212.
    dg.drawPixels(src, true,
      (yStart * length) + xStart, length,
      x, y, width, height, m, 4444);

  }

  /**
   * Story screen: an eight-row box with centred text chosen by storyPart and storyVariant. Each
   * confirm moves to the next page (storyVariant - 1) until variant 1, then goes to the loading
   * screen, which continues with the afterMode set by whatever opened the story.
   */
  private final void drawStory(Graphics g) {

    g.setColor(0);
    g.fillRect(0, 0, 128, 128);

    // Coming from a level, the level images are freed here and the font is loaded, since a level
    // holds the font only during dialogs.
    if (assetsLoaded == 0) {
      unloadLevel();
      loadHud();
    }

    drawTextBox(g, 8, 1);

    if (storyPart == 1) {
      if (storyVariant == 2) {
        drawLine(g, "Sie erhalten einen", 8, 15, 1);
        drawLine(g, "Brief von Areliano,", 8, 28, 1);
        drawLine(g, "dem Gouverneur der", 8, 41, 1);
        drawLine(g, "Insel Akbah und", 8, 54, 1);
        drawLine(g, "stechen in See. In der", 8, 67, 1);
        drawLine(g, "kleinen Hafenstadt", 8, 80, 1);
        drawLine(g, "begr\u00fc\u00dft Sie Jabez,", 8, 93, 1);
        drawLine(g, "Arelianos Assistent.", 8, 106, 1);
      } else {
        drawLine(g, "~ Jabez ~", 8, 15, 1);
        drawLine(g, "#Willkommen Rhama,", 8, 28, 1);
        drawLine(g, "Areliano erwartet", 8, 41, 1);
        drawLine(g, "dich, sein Haus", 8, 54, 1);
        drawLine(g, "steht auf dem", 8, 67, 1);
        drawLine(g, "H\u00fcgel.#", 8, 80, 1);
      }
    } else if (storyPart == 2) {
      drawLine(g, "Calverly: Auf dieser", 8, 15, 1);
      drawLine(g, "Insel lebt Calverly,", 8, 28, 1);
      drawLine(g, "der Kapit\u00e4n, auf einem", 8, 41, 1);
      drawLine(g, "unt\u00e4tigen Vulkan,", 8, 54, 1);
      drawLine(g, "- nur erreichbar", 8, 67, 1);
      drawLine(g, "mit einem Aufzug,", 8, 80, 1);
      drawLine(g, "angetrieben von", 8, 93, 1);
      drawLine(g, "einem Flaschenzug.", 8, 106, 1);
    } else if (storyPart == 3) {
      if (storyVariant == 3) {
        drawLine(g, "Jabez isst ein Kraut", 8, 15, 1);
        drawLine(g, "und erhebt sich", 8, 28, 1);
        drawLine(g, "in die L\u00fcfte! Krafterf\u00fcllt", 8, 41, 1);
        drawLine(g, "entz\u00fcndet er den", 8, 54, 1);
        drawLine(g, "Vulkan. Rhama eilt zum", 8, 67, 1);
        drawLine(g, "Schiff, Rauch steigt", 8, 80, 1);
        drawLine(g, "auf und Felsen", 8, 93, 1);
        drawLine(g, "st\u00fcrzen nieder!", 8, 106, 1);

      } else if (storyVariant == 2) {
        drawLine(g, "Jabez sieht Rhamas", 8, 15, 1);
        drawLine(g, "Schiff kommen; er", 8, 28, 1);
        drawLine(g, "isst noch ein Kraut.", 8, 41, 1);
        drawLine(g, "Sofort wird das", 8, 54, 1);
        drawLine(g, "Schiff hin und", 8, 67, 1);
        drawLine(g, "her geworfen, denn", 8, 80, 1);
        drawLine(g, "Jabez entfesselt", 8, 93, 1);
        drawLine(g, "einen Sturm.", 8, 106, 1);
      } else {

        drawLine(g, "Das Schiff kracht", 8, 15, 1);
        drawLine(g, "auf die Felsen, die", 8, 28, 1);
        drawLine(g, "Mannschaft geht", 8, 41, 1);
        drawLine(g, "bewusstlos zu Boden.", 8, 54, 1);
        drawLine(g, "Stunden sp\u00e4ter", 8, 67, 1);
        drawLine(g, "wacht Rhama auf dem", 8, 80, 1);
        drawLine(g, "Boden einer riesigen", 8, 93, 1);
        drawLine(g, "Arena wieder auf.", 8, 106, 1);
      }
    } else {
      drawLine(g, "Und hier endet die", 8, 20, 1);
      drawLine(g, "Story f\u00fcrs Erste.", 8, 33, 1);
      drawLine(g, "Unsere Helden kehren", 8, 46, 1);
      drawLine(g, "zur\u00fcck zum Schiff,", 8, 59, 1);
      drawLine(g, "stechen in See und", 8, 72, 1);
      drawLine(g, "verfolgen Jabez.....", 8, 85, 1);
    }

    // Part 1 opened with variant 2 shows two pages and part 3 with variant 3 shows three; the
    // other parts show one.
    if (keysPressed.num5 || keysPressed.fire || keysPressed.num0 || keysPressed.softLeft) {
      playClick();
      if (storyVariant > 1) {
        storyVariant--;
      } else {
        unloadHud();
        storyPart = 0;
        storyVariant = 0;
        mode = 3;
      }
    }
  }

  /**
   * Shows a small image once on black, frees it, and ends the current inner loop: mode becomes
   * afterMode, so run unloads that mode's assets and then loads nextModeRequest.
   */
  private final void drawLoading(Graphics g) {

    loadingSprite = loadSprite("/FE/hg", loadingSprite);

    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    draw(g, loadingSprite, 2, 2, 16, 16, 0, 0, 0, 16);

    loadingSprite = null;
    mode = afterMode;
    nextMode = 0;

  }

  /**
   * sound exists from the first loadMenu on, and the menu always loads before any screen that
   * calls this.
   */
  private final void playClick() {

    if (soundOn == 1) {
      sound.play(1);
    }
  }

  /**
   * Swaps the splash images as frameCount passes 2 and 4 seconds' worth of ticks (18 and 36 at 9
   * per second), so only the image on screen is held in memory.
   */
  private final void updateSplash() {

    if (frameCount == frameRate * 2) {
      splashSprite = null;
      storySprite1 = loadSprite("/FE/8", storySprite1);
    } else if (frameCount == frameRate * 4) {
      storySprite1 = null;
      storySprite2 = loadSprite("/FE/s", storySprite2);
    }
  }

  /**
   * After 6 seconds' worth of ticks (54 at 9 per second), the loading screen runs with afterMode
   * 0, so the title images are freed before the menu loads.
   */
  private final void drawSplash(Graphics g) {

    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 128, 128);

    if (frameCount < frameRate * 2) {
      draw(g, splashSprite, 0, 50, 128, 27, 0, 0, 0, 128);
    } else if (frameCount < frameRate * 4) {
      draw(g, storySprite1, 0, 0, 128, 128, 0, 0, 0, 128);
    } else {
      draw(g, storySprite2, 0, 0, 128, 128, 0, 0, 0, 128);
    }

    if (frameCount > frameRate * 6) {

      afterMode = 0;
      nextModeRequest = 1;
      mode = 3;
    }
  }

  /**
   * Draws menuItemCount centred items 13 px apart, starting at y 53 + offsetY. The item under
   * menuCursor is visible on 4 ticks out of every 8, so it blinks.
   */
  private final void drawMenuItems(Graphics g, String[] items, int offsetY) {

    for (int n = 0; n < menuItemCount; n++) {

      if (n == menuCursor) {

        if ((frameCount & 7) < 4) {
          drawLine(g, items[n], 8,
              53 + n * 13 + offsetY, 1);
        }

      } else {
        drawLine(g, items[n], 8,
            53 + n * 13 + offsetY, 1);
      }
    }
  }

  /**
   * Quit question. The right soft key or "Nein" return to the main menu; "Ja" ends both loops of
   * run, which then saves and quits.
   */
  private final void drawQuitMenu(Graphics g) {

    menuItemCount = 2;
    drawMenuItems(g, yesNoItems, 28);

    drawLine(g, "M\u00f6chten Sie das", 0, 20, 1);
    drawLine(g, "Spiel wirklich", 0, 33, 1);
    drawLine(g, "beenden?", 0, 46, 2);

    if (keysPressed.softRight) {
      playClick();
      subMenu = 0;
    }
    if (keysPressed.num5 || keysPressed.fire || keysPressed.softLeft) {
      playClick();
      if (menuCursor == 0) {
        subMenu = 0;
      } else {
        nextMode = 0;
        exitFlag = 1;
      }
    }
  }

  /**
   * Four pages of controls and hints, paged with left and right or 4 and 6. Arrows from sideSprite
   * mark the sides that have more pages, and any confirm or soft key returns to the options menu.
   */
  private final void drawControlsHelp(Graphics g) {

    menuItemCount = 1;

    if (helpPage > 0) {
      // The left arrow is the right arrow drawn mirrored.
      draw(g, sideSprite, 2, 6, 16, 16, 144, 0, 1, 160);
      if (keysPressed.left || keysPressed.num4) {
        helpPage--;
      }
    }
    if (helpPage < 3) {
      draw(g, sideSprite, 110, 6, 16, 16, 144, 0, 0, 160);
      if (keysPressed.right || keysPressed.num6) {
        helpPage++;
      }
    }

    if (helpPage == 0) {
      drawLine(g, "~ Steuerung: 1 von 4 ~", 0, 15, 1);
      drawLine(g, "1 ~ Sprung n. links", 0, 41, 1);
      drawLine(g, "2 ~ Sprung / N. oben", 0, 54, 1);
      drawLine(g, "3 ~ Sprung n. rechts", 0, 67, 1);
      drawLine(g, "4 ~ Nach links", 0, 80, 1);
      drawLine(g, "5 ~ Schlag / Schwert", 0, 93, 1);
      drawLine(g, "6 ~ Nach rechts", 0, 106, 1);
    } else if (helpPage == 1) {
      drawLine(g, "~ Steuerung: 2 von 4 ~", 0, 15, 1);
      drawLine(g, "8 ~ Tritt / N. unten", 0, 41, 1);
      drawLine(g, "0 ~ Aktion", 0, 54, 1);
      drawLine(g, "R.Ausw.taste ~ Pause", 0, 67, 1);
    } else if (helpPage == 2) {
      drawLine(g, "~ Hilfe: 3 von 4 ~", 0, 15, 1);
      drawLine(g, "Pilze f\u00fcr Gesundheit", 0, 41, 1);
      drawLine(g, "sammeln. Aktionstaste:", 0, 54, 1);
      drawLine(g, "Handlung weiter, mit", 0, 67, 1);
      drawLine(g, "Objekten interagieren.", 0, 80, 1);
      drawLine(g, "Schl\u00e4ge richten mehr", 0, 93, 1);
      drawLine(g, "Schaden an als Tritte.", 0, 106, 1);

    } else if (helpPage == 3) {
      drawLine(g, "~ Hilfe: 4 von 4 ~", 0, 15, 1);
      drawLine(g, "In jedem Level ein", 0, 41, 1);
      drawLine(g, "Schwert suchen. Unter", 0, 54, 1);
      drawLine(g, "Wasser begrenzter", 0, 67, 1);
      drawLine(g, "Sauerstoff. Sind Sie tot,", 0, 80, 1);
      drawLine(g, "geht es beim letzten", 0, 93, 1);
      drawLine(g, "Speicherpunkt weiter.", 0, 106, 1);
    }

    if (keysPressed.num5 || keysPressed.fire || keysPressed.softRight || keysPressed.softLeft) {
      playClick();
      if (menuCursor == 0) {
        subMenu = 1;
      }
    }
  }

  /**
   * Four info pages, paged and closed the same way as the controls help.
   */
  private final void drawInfo(Graphics g) {

    menuItemCount = 1;

    if (helpPage > 0) {
      draw(g, sideSprite, 2, 6, 16, 16, 144, 0, 1, 160);
      if (keysPressed.left || keysPressed.num4) {
        helpPage--;
      }
    }

    if (helpPage < 3) {

      draw(g, sideSprite, 110, 6, 16, 16, 144, 0, 0, 160);
      if (keysPressed.right || keysPressed.num6) {
        helpPage++;
      }
    }

    if (helpPage == 0) {

      drawLine(g, "~ Info Seite 1 von 4 ~", 0, 15, 1);
      drawLine(g, "Version 0.2.8", 0, 41, 1);
      drawLine(g, "Galleon \u00a32004 Nordwind", 0, 67, 1);
      drawLine(g, "Media Inc. Galleon, the", 0, 80, 1);
      drawLine(g, "Galleon logo, Nordwind and", 0, 93, 1);
      drawLine(g, "the Nordwind logo are", 0, 106, 1);
    } else if (helpPage == 1) {

      drawLine(g, "~ Info Seite 2 von 4 ~", 0, 15, 1);
      drawLine(g, "trademarks of Nordwind", 0, 41, 1);
      drawLine(g, "Media Inc. All other", 0, 54, 1);
      drawLine(g, "trademarks and trade", 0, 67, 1);
      drawLine(g, "names belong to their", 0, 80, 1);
      drawLine(g, "respective holders and", 0, 93, 1);
      drawLine(g, "are used with", 0, 106, 1);

    } else if (helpPage == 2) {

      drawLine(g, "~ Info Seite 3 von 4 ~", 0, 15, 1);
      drawLine(g, "permission. All rights", 0, 41, 1);
      drawLine(g, "reserved. Mobile edition", 0, 54, 1);
      drawLine(g, "design code and graphics", 0, 67, 1);
      drawLine(g, "\u00a32004 Pixelhof Studio Inc.", 0, 80, 1);
      drawLine(g, "Published by Brightline,", 0, 93, 1);
      drawLine(g, "a division of Bluewave", 0, 106, 1);
    } else {

      drawLine(g, "~ Info Seite 4 von 4 ~", 0, 15, 1);
      drawLine(g, "Mobile Inc. \u00a32004", 0, 41, 1);
      drawLine(g, "Bluewave Mobile. All", 0, 54, 1);
      drawLine(g, "rights Reserved.", 0, 67, 1);
      drawLine(g, "help@", 0, 93, 1);
      drawLine(g, "bluewave.example", 0, 106, 1);
    }

    if (keysPressed.num5 || keysPressed.fire || keysPressed.softRight || keysPressed.softLeft) {

      playClick();
      if (menuCursor == 0) {
        subMenu = 1;
      }
    }
  }

  /**
   * Shown before a new game when one has already been started. "Ja" starts the opening story and
   * then a fresh first level through the loading screen.
   */
  private final void drawWarning(Graphics g) {

    menuItemCount = 2;
    drawMenuItems(g, yesNoItems, 34);

    drawLine(g, "Warnung: Beim", 0, 20, 1);
    drawLine(g, "Start eines neuen", 0, 33, 1);
    drawLine(g, "Spiels verlieren Sie", 0, 46, 2);
    drawLine(g, "das gespeicherte.", 0, 59, 3);
    drawLine(g, "Fortfahren?", 0, 72, 3);

    if (keysPressed.softRight) {
      subMenu = 0;
      playClick();
    }
    if (keysPressed.num5 || keysPressed.fire || keysPressed.softLeft) {
      playClick();
      if (menuCursor == 0) {
        subMenu = 0;
      } else {

        // The same sequence the main menu uses when no game exists yet; drawMenu has already reset
        // worldIndex to 0.
        mode = 4;
        storyPart = 1;
        storyVariant = 2;
        afterMode = 1;
        nextModeRequest = 2;
        nextState = 1;
      }
    }
  }

  /**
   * Options menu. Item 0 toggles sound with left, right or confirm and saves at once; items 1 and
   * 2 open help and info on page 0; item 3 returns.
   */
  private final void drawOptionsMenu(Graphics g) {

    menuItemCount = 4;

    if (soundOn == 0) {
      drawMenuItems(g, soundOffMenu, 0);
    } else {
      drawMenuItems(g, soundOnMenu, 0);
    }

    if (menuCursor == 0 && (keysPressed.left || keysPressed.right || keysPressed.num4 || keysPressed.num6)) {
      soundOn ^= 1;
      // The click plays after the toggle, so it sounds only when sound has just been switched on.
      playClick();
      writeSave();
    }
    if (keysPressed.softRight) {
      subMenu = 0;
      playClick();
    }
    if (keysPressed.num5 || keysPressed.fire || keysPressed.softLeft) {
      if (menuCursor == 0) {
        soundOn ^= 1;
        writeSave();
      } else if (menuCursor == 1) {
        subMenu = 5;
        helpPage = 0;
      } else if (menuCursor == 2) {
        subMenu = 3;
        helpPage = 0;
      } else {
        subMenu = 0;
      }
      playClick();
    }
  }

  /**
   * Main menu. "Weiterspielen" loads from the save (nextState 0). "Neues Spiel" asks first if a
   * game exists and otherwise starts the story and a fresh level. Both set afterMode 1, which
   * frees the menu before the level loads.
   */
  private final void drawMainMenu(Graphics g) {

    menuItemCount = 4;
    if (gameStarted == 0) {
      drawMenuItems(g, mainMenuIdle, 0);
    } else {
      drawMenuItems(g, mainMenuPlaying, 0);
    }
    if (keysPressed.num5 || keysPressed.fire || keysPressed.softLeft) {
      playClick();
      if (menuCursor == 0) {
        mode = 3;
        afterMode = 1;
        nextModeRequest = 2;
        nextState = 0;
      } else if (menuCursor == 1) {

        if (gameStarted == 1) {
          subMenu = 2;
        } else {

          mode = 4;
          storyPart = 1;
          storyVariant = 2;
          afterMode = 1;
          nextModeRequest = 2;
          nextState = 1;
        }

      } else if (menuCursor == 2) {
        subMenu = 1;
      } else if (menuCursor == 3) {
        subMenu = 4;
      }
    }
  }

  /**
   * Moves menuCursor and clamps it to 0 .. menuItemCount - 1: with 2 items and the cursor on 1,
   * down gives 2, which is pulled back to 1.
   */
  private final void handleMenuInput() {

    if (keysPressed.up || keysPressed.num2) {
      menuCursor--;
    }
    if (keysPressed.down || keysPressed.num8) {
      menuCursor++;
    }
    if (menuCursor >= menuItemCount) {
      menuCursor = menuItemCount - 1;
    }
    if (menuCursor < 0) {
      menuCursor = 0;
    }

    // Without a started game the "continue" entry is empty and cannot be selected
    if (mode == 1 && gameStarted == 0 && subMenu == 0 && menuCursor == 0) {
      menuCursor = 1;
    }
  }

  /**
   * Menu frame. The subscreens check a confirm against the cursor drawn this frame, and
   * handleMenuInput moves it afterwards, ready for the next frame.
   */
  private final void drawMenu(Graphics g) {
    if (lastSubMenu != subMenu) {
      menuCursor = 0;
    }
    lastSubMenu = subMenu;

    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    drawTextBox(g, 8, 1);

    if (subMenu < 2) {
      draw(g, menuBgSprite, 16, 14, 96, 32, 0, 0, 0, 96);
    }

    // Every menu frame points worldIndex at the first level, so a fresh game always starts there;
    // continuing takes its world from the saved levelId.
    worldIndex = 0;

    if (subMenu == 0) {
      drawMainMenu(g);
    } else if (subMenu == 1) {
      drawOptionsMenu(g);
    } else if (subMenu == 2) {
      drawWarning(g);
    } else if (subMenu == 3) {
      drawInfo(g);
    } else if (subMenu == 4) {
      drawQuitMenu(g);
    } else if (subMenu == 5) {
      drawControlsHelp(g);
    }

    handleMenuInput();
  }

  /**
   * Frees this world's loadLevel images; used before a dialog to make room for the font.
   */
  private final void releaseSprites() {

    for (int n = 0; n < 34; n++) {

      if ((spriteFlags[n] & (1 << worldIndex)) != 0) {
        sprites[n] = null;
      }
    }

    System.gc();
  }

  /**
   * Reloads the images that releaseSprites freed, once a dialog ends.
   */
  private final void reloadSprites() {
    for (int n = 0; n < 34; n++) {
      if ((spriteFlags[n] & (1 << worldIndex)) != 0) {
        sprites[n] = loadSprite(spritePaths[n], sprites[n]);
      }
    }
    System.gc();
  }

  /**
   * Companion and cutscene logic shared by levels 0x0b and 0x1f. Before cutsceneDone, entering
   * region 12, or coming within 24 px of companionSpot in region 25, stops the player and opens
   * the companion dialog. Afterwards the companion is placed at companionSpot once per reset of
   * restoredFlag.
   */
  private final void checkScripted() {
    if (companionX > player.x >> 8) {
      this.companionFlip = 0;
    } else {
      this.companionFlip = 1;
    }

    if (this.cutsceneDone != 1) {
      if (stage == 12 && dialogStep == 0) {
        player.walkFrame = 0;
        player.velX = 0;
        queueDialog(4);
        this.cutsceneDone = 1;
      }

      if (stage == 25 && absVal((player.x >> 8) - this.companionSpot[0]) < 24) {
        player.walkFrame = 0;
        player.velX = 0;
        queueDialog(5);
        this.cutsceneDone = 1;
      }
    } else if (restoredFlag == 0) {
      this.companionX = this.companionSpot[0];
      this.companionY = this.companionSpot[1];
      restoredFlag = 1;
    }
  }

  /**
   * Scripts of level 0x0b, run once per game frame.
   */
  private final void updateLevel1() {
    // In region 16, walking past 1952 px shows one of two messages. Walking past 2016 px after the
    // cutscene ends the level, with story part 2, and leads to a fresh start of world 1.
    if (stage == 16) {
      if ((player.x >> 8) < 0x6a4) {
        this.shipDialogShown = 0;
      }
      if ((player.x >> 8) > 1952 && this.shipDialogShown == 0) {
        this.shipDialogShown = 1;
        if (this.cutsceneDone == 1) {
          queueDialog(16);
        } else {
          queueDialog(15);
        }
      }

      if ((player.x >> 8) > 0x7e0 && this.cutsceneDone == 1) {
        player.walkFrame = 0;
        this.levelExitPending = 1;
        this.fadeDir = 1;
        this.afterMode = 2;
        this.nextModeRequest = 2;
        this.worldIndex = 1;
        this.nextState = 1;
        this.storyPart = 2;
        this.storyVariant = 1;
      }
    }

    // The ambush message appears once, when the player is in region 2 west of x 300.
    if (stage == 2 && this.ambushShown == 0 && (player.x >> 8) < 300) {
      this.ambushShown = 1;
      queueDialog(12);
    }

    // Once enemy slots 0 to 2 are all gone in region 2, the nine-page dialog 13 plays.
    if (stage == 2 && this.arelianoMet == 0 && enemies[0].state == 0 && enemies[1].state == 0 && enemies[2].state == 0) {
      this.arelianoMet = 1;
      queueDialog(13);
    }

    checkScripted();
  }

  /**
   * Scripts of level 0x16: the pushable blocks, then the lift ride.
   */
  private final void updateLevel2() {

    updateBlocks();

    // During the ride each tick raises the car by 2 and the player by 512 units (2 px) at
    // frameRate 9. Once the player is at 64 px or higher, the level ends with story part 3 and a
    // fresh world 2.
    if (this.liftOffset > 0) {
      if (player.y > 16384) {
        this.liftOffset += 18 / frameRate;
        player.y -= 4608 / frameRate;
      } else {
        player.walkFrame = 0;
        this.levelExitPending = 1;
        this.fadeDir = 1;
        this.afterMode = 2;
        this.nextModeRequest = 2;
        this.worldIndex = 2;
        this.nextState = 1;
        this.storyPart = 3;
        this.storyVariant = 3;
      }
    }
  }

  /**
   * Scripts of level 0x1f: gates, switches, bridges, the key, the companion's release and the
   * final exit.
   */
  private final void updateLevel3() {
    updateGates();

    // A switch toggles on num0 when the player's feet are 32 px below its y and within 16 px of
    // its x; switches 0 and 1 copy each other's new state.
    if (keysPressed.num0) {
      for (int i = 0; i < 10; i++) {
        if ((player.y >> 8) - 32 == this.switchStates[i][1] && absVal((player.x >> 8) - this.switchStates[i][0]) < 16) {
          switchStates[i][2] ^= 1;
          if (i == 0) {
            this.switchStates[1][2] = this.switchStates[0][2];
          }
          if (i == 1) {
            this.switchStates[0][2] = this.switchStates[1][2];
          }
        }
      }
    }

    // Bridge 0 follows switch 0, and bridge 1 stays raised only while enemy slot 0 is alive;
    // bridges 2 to 4 follow switches 2 to 4. drawWorld turns these flags into tiles.
    this.bridges[0][3] = this.switchStates[0][2];
    if (enemies[0].state == 0) {
      this.trapState = 1;
      this.bridges[1][3] = 0;
    } else {
      this.bridges[1][3] = 1;
    }

    this.bridges[2][3] = this.switchStates[2][2];
    this.bridges[3][3] = this.switchStates[3][2];
    this.bridges[4][3] = this.switchStates[4][2];

    checkScripted();

    // Falling below y 460 in region 24 moves the player into region 22, at (928, 432) px.
    if (stage == 0x18 && (player.y >> 8) >= 0x1cc) {
      setBounds(22);
      player.x = 0x3a000;
      player.y = 0x1b000;
    }

    // When enemy slot 2 starts falling, the key appears at its x and at the player's height. It is
    // taken once that enemy is gone and the living player is within 4 px vertically and 16 px
    // horizontally.
    if (keyState == -1) {
      if (enemies[2].state == -1) {
        keyState = 0;
        keyY = player.y >> 8;
        keyX = enemies[2].x >> 8;
      }
    } else if (keyState == 0 &&
        absVal(keyY - (player.y >> 8)) < 4 &&
        enemies[2].state == 0 &&
        health > 0 &&
        absVal((player.x >> 8) - keyX) < 16) {
      keyState = 1;
      queueDialog(7);
    }

    // With the key, pressing num0 near companionSpot in region 25 shows dialog 8 and sets
    // bosonFreed, once.
    if (keysPressed.num0 &&
        this.bosonFreed == 0 &&
        keyState == 1 &&
        stage == 25 &&
        absVal((player.x >> 8) - this.companionSpot[0]) < 24) {
      queueDialog(8);
      this.bosonFreed = 1;
    }

    // The exit works only with the lift target at its top value (48) and the feet at y 880,
    // between x 454 and 508. Without bosonFreed a message refuses; otherwise the final story page
    // plays and the game returns to the menu.
    if (keysPressed.num0 &&
        liftTarget == 48 &&
        player.y >> 8 == 0x370 &&
        player.x >> 8 > 0x1c6 &&
        player.x >> 8 < 0x1fc) {
      if (this.bosonFreed == 0) {
        queueDialog(14);
      } else {
        player.walkFrame = 0;
        this.levelExitPending = 1;
        this.fadeDir = 1;
        this.afterMode = 2;
        this.nextModeRequest = 1;
        this.worldIndex = 0;
        this.nextState = 1;
        this.storyPart = 4;
        this.storyVariant = 1;
      }
    }

    // One-shot messages on entering parts of regions 19 and 24; the second also needs switch 1 to
    // be on.
    if (stage == 19 && this.governorShown == 0 && player.x >> 8 > 0x198) {
      this.governorShown = 1;
      queueDialog(9);
    }

    if (stage == 24 && this.trapState == 0 && this.switchStates[1][2] == 1 && player.x >> 8 > 0x30c) {
      this.trapState = 1;
      queueDialog(10);
    }
  }

  /**
   * Opens dialog id. It records the focus point for the player's pages, sets the page count in
   * dialogStep (1 by default), and sets the per-page camera targets in actionX and actionY, which
   * are indexed by dialogStep - 1.
   */
  private final void queueDialog(int id) {
    playerScreenX = player.x >> 8;
    playerScreenY = (player.y >> 8) - 16;
    // Any dialog except the pause menu brings a player at 0 health back to 1.
    if (id < 99 && health == 0) {
      health = 1;
    }
    messageId = id;
    dialogStep = 1;
    actionX[0] = -1;
    // The companion dialog has two pages, both focused on the companion.
    if (id == 4) {
      actionX[0] = (short) this.companionX;
      actionY[0] = (short) this.companionY;
      actionX[1] = (short) this.companionX;
      actionY[1] = (short) this.companionY;
      dialogStep = 2;
    }
    if (id == 9) {
      actionX[0] = 480;
      actionY[0] = 786;
      dialogStep = 1;
    }
    if (id == 10) {
      actionX[1] = 914;
      actionY[1] = 128;
      actionX[0] = 914;
      actionY[0] = 128;
      dialogStep = 2;
    }
    if (id == 12) {
      actionX[0] = 200;
      actionY[0] = 112;
      dialogStep = 1;
    }
    if (id == 13) {
      actionX[8] = 118;
      actionY[8] = 112;
      actionX[7] = 118;
      actionY[7] = 112;
      actionX[6] = 118;
      actionY[6] = 112;
      actionX[5] = 118;
      actionY[5] = 112;
      actionX[4] = 118;
      actionY[4] = 112;
      actionX[3] = -1;
      actionX[2] = -1;
      actionX[1] = -1;
      actionX[0] = -1;
      // Dialog 13 has 9 pages. Pages 5 to 9 focus on one spot, and pages 1 to 4 on the player.
      dialogStep = 9;
    }
    // The pause menu opens with "Spiel fortsetzen" selected.
    if (id == 99) {
      menuCursor = 0;
    }
  }

  /**
   * Pans the camera 8 px per call towards the focus of the current page.
   */
  private final void showDialog() {
    if (dialogStep == 0) {
      return;
    }
    if (actionX[dialogStep - 1] == -1) {
      moveCamera(playerScreenX, playerScreenY, 2);
    } else {
      moveCamera(actionX[dialogStep - 1], actionY[dialogStep - 1], 2);
    }
  }

  /**
   * Draws the dialog for messageId at the current page and advances it. Ordinary messages advance
   * only on num0, while the pause menu and its question take any confirm key and act on
   * menuCursor. Closing the last page sets dialogStep to 0, which resumes the game.
   */
  private final void drawDialog(Graphics g) {

    if (messageId == 1) {
      drawTextBox(g, 2, 0);
      drawLine(g, "~ Speicherpunkt erreicht ~", 0, 2, 1);
    }

    if (messageId == 2) {
      drawTextBox(g, 4, 0);
      drawLine(g, "Rhama bedient den", 0, 2, 1);
      drawLine(g, "Schalter, von fern", 0, 15, 1);
      drawLine(g, "h\u00f6rt man Zahnr\u00e4der.", 0, 28, 1);
    }

    if (messageId == 3) {
      // Shows the player's pixel position and ambushShown.
      drawTextBox(g, 2, 0);
      drawLine(g, new StringBuffer().append("x").append(player.x >> 8)
          .append("y").append(player.y >> 8)
          .append(" ").append(ambushShown).toString(), 4, 2, 1);
    }

    if (messageId == 4) {

      if (dialogStep == 2) {
        drawTextBox(g, 4, 0);
        drawLine(g, "~ Faith ~", 4, 2, 1);
        drawLine(g, "#Rhama, komm zu mir.", 4, 15, 1);
        drawLine(g, "Ich werde dich heilen.#", 4, 28, 1);
      }
      if (dialogStep == 1) {
        drawTextBox(g, 7, 0);
        drawLine(g, "~ Faith ~", 4, 2, 1);
        drawLine(g, "#Rhama, wir m\u00fcssen", 4, 15, 1);
        drawLine(g, "zum Schiff. Der Weg", 4, 28, 1);
        drawLine(g, "f\u00fchrt durch das Gitter,", 4, 41, 1);
        drawLine(g, "das meist verschlossen", 4, 54, 1);
        drawLine(g, "ist - Gehe den", 4, 67, 1);
        drawLine(g, "H\u00fcgel hinab und", 4, 80, 1);
        drawLine(g, "suche den Schalter.#", 4, 93, 1);
      }
      // The companion's dialog refills health on every frame it is shown.
      health = 14;
    }

    if (messageId == 5) {
      drawTextBox(g, 4, 0);
      drawLine(g, "~ Boson ~", 4, 2, 1);
      drawLine(g, "#Rhama! Hol mich raus,", 4, 15, 1);
      drawLine(g, "der W\u00e4rter hat", 4, 28, 1);
      drawLine(g, "den Schl\u00fcssel.#", 4, 41, 1);
    }

    if (messageId == 6) {
      drawTextBox(g, 4, 0);
      drawLine(g, "Das magische Band", 4, 2, 1);
      drawLine(g, "ist nicht mehr um", 4, 15, 1);
      drawLine(g, "Mihokos Kopf, der", 4, 28, 1);
      drawLine(g, "Zauber ist gel\u00f6st.", 4, 41, 1);
    }

    if (messageId == 7) {
      drawTextBox(g, 4, 0);
      drawLine(g, "Rhama holt", 4, 2, 1);
      drawLine(g, "den Schl\u00fcssel", 4, 15, 1);
    }

    if (messageId == 8) {
      drawTextBox(g, 4, 0);
      drawLine(g, "~ Rhama ~", 4, 2, 1);
      drawLine(g, "#Boson, triff Mihoko", 4, 15, 1);
      drawLine(g, "in der Arena.#", 4, 28, 1);
    }

    if (messageId == 9) {
      drawTextBox(g, 6, 0);
      drawLine(g, "~ Gouverneur ~", 4, 2, 1);
      drawLine(g, "#Rhama Sabrier, du", 4, 15, 1);
      drawLine(g, "wirst sterben. Mihoko", 4, 28, 1);
      drawLine(g, "ist meine Leibw\u00e4chterin", 4, 41, 1);
      drawLine(g, "und Auftragskillerin.#", 4, 54, 1);
    }

    if (messageId == 10) {
      drawTextBox(g, 4, 0);
      if (dialogStep == 2) {
        drawLine(g, "~ W\u00e4rter ~", 4, 2, 1);
        drawLine(g, "Du willst die Schl\u00fcssel?", 4, 15, 1);
        drawLine(g, "Dann hol sie dir.", 4, 28, 1);
      }

      if (dialogStep == 1) {

        // The trap's second page switches off the linked switches 0 and 1, which lowers bridge 0.
        switchStates[0][2] = switchStates[1][2] = 0;
        drawLine(g, "~ W\u00e4rter ~", 4, 2, 1);
        drawLine(g, "#Ha ha ha! Eine Falle", 4, 15, 1);
        drawLine(g, "f\u00fcr dich, mein Freund.#", 4, 28, 1);
      }
    }

    if (messageId == 11) {
      drawTextBox(g, 3, 0);
      drawLine(g, "Er zieht den Hebel.", 0, 2, 1);
      drawLine(g, "Das Gitter geht auf.", 0, 15, 1);
    }

    if (messageId == 12) {
      drawTextBox(g, 3, 0);
      drawLine(g, "Hervor springen", 4, 2, 1);
      drawLine(g, "3 Gestalten!", 4, 15, 1);
    }

    if (messageId == 13) {
      if (dialogStep == 9) {
        drawTextBox(g, 3, 0);
        drawLine(g, "~ Areliano ~", 4, 2, 1);
        drawLine(g, "#Genug!#", 4, 15, 1);
      }

      if (dialogStep == 8) {
        drawTextBox(g, 5, 0);
        drawLine(g, "~ Areliano ~", 4, 2, 1);
        drawLine(g, "#Ich hoffe, du bist", 4, 15, 1);
        drawLine(g, "unverletzt.", 4, 28, 1);
        drawLine(g, "Gott sei Dank bist", 4, 41, 1);
        drawLine(g, "du hier.", 4, 54, 1);
      }

      if (dialogStep == 7) {
        drawTextBox(g, 5, 0);
        drawLine(g, "~ Areliano ~", 4, 2, 1);
        drawLine(g, "#Ich schrieb dir, weil", 4, 15, 1);
        drawLine(g, "vor einiger Zeit ein", 4, 28, 1);
        drawLine(g, "Schiff vor der K\u00fcste", 4, 41, 1);
        drawLine(g, "trieb.", 4, 54, 1);
      }

      if (dialogStep == 6) {
        drawTextBox(g, 5, 0);
        drawLine(g, "~ Areliano ~", 4, 2, 1);
        drawLine(g, "#Ein geheimnisvolles", 4, 15, 1);
        drawLine(g, "Schiff mit seltsamen", 4, 28, 1);
        drawLine(g, "Kr\u00e4ften. Wer dieses", 4, 41, 1);
        drawLine(g, "Schiff f\u00fchrt,", 4, 54, 1);
      }

      if (dialogStep == 5) {
        drawTextBox(g, 5, 0);
        drawLine(g, "~ Areliano ~", 4, 2, 1);
        drawLine(g, "#hat den Schl\u00fcssel", 4, 15, 1);
        drawLine(g, "zu ewigem Leben", 4, 28, 1);
        drawLine(g, "und Reichtum. Komm", 4, 41, 1);
        drawLine(g, "mit mir.#", 4, 54, 1);
      }

      if (dialogStep == 4) {
        drawTextBox(g, 4, 0);
        drawLine(g, "Areliano bringt Rhama", 4, 2, 1);
        drawLine(g, "zum Labor und zeigt", 4, 15, 1);
        drawLine(g, "ihm das Baumschiff.", 4, 28, 1);
      }

      if (dialogStep == 3) {
        drawTextBox(g, 4, 0);
        drawLine(g, "Man h\u00f6rt ein Krachen,", 4, 2, 1);
        drawLine(g, "Rhama dreht sich um", 4, 15, 1);
        drawLine(g, "und sieht Jabez und", 4, 28, 1);
        drawLine(g, "3 M\u00e4nner.", 4, 41, 1);
      }

      if (dialogStep == 2) {
        drawTextBox(g, 8, 0);
        drawLine(g, "Rumms!", 4, 41, 1);
      }

      if (dialogStep == 1) {
        drawTextBox(g, 8, 0);
        drawLine(g, "Rhama erwacht, und", 4, 41, 1);
        drawLine(g, "das Schiff ist fort.", 4, 54, 1);
      }
    }

    if (messageId == 14) {
      drawTextBox(g, 3, 0);
      drawLine(g, "~ Mihoko ~", 4, 2, 1);
      drawLine(g, "#Rhama, wo ist Boson?#", 4, 15, 1);
    }

    if (messageId == 15) {
      drawTextBox(g, 4, 0);
      drawLine(g, "~ Boson ~", 4, 2, 1);
      drawLine(g, "#Hast du Areliano", 4, 15, 1);
      drawLine(g, "getroffen?#", 4, 28, 1);
    }

    if (messageId == 16) {
      drawTextBox(g, 4, 0);
      drawLine(g, "~ Rhama ~", 4, 2, 1);
      drawLine(g, "#Boson, sind die", 4, 15, 1);
      drawLine(g, "Vorr\u00e4te aufgef\u00fcllt?", 4, 28, 1);
      drawLine(g, "Dann setz die Segel!#", 4, 41, 1);
    }

    if (messageId == 99) {
      drawTextBox(g, 8, 1);
      drawLine(g, "~ Spiel angehalten ~", 0, 15, 1);
      menuItemCount = 2;
      drawMenuItems(g, resumeMenu, 0);
      handleMenuInput();
    }

    if (messageId == 100) {
      drawTextBox(g, 8, 1);
      drawLine(g, "Zur\u00fcck zum Hauptmen\u00fc?", 0, 15, 1);
      menuItemCount = 2;
      drawMenuItems(g, yesNoItems, 0);
      handleMenuInput();
    }

    // Pause confirm: dialogStep goes from 1 to 0, so "Spiel fortsetzen" just closes the menu,
    // while "Hauptmenü" opens question 100 instead.
    if (messageId == 99) {
      if (keysPressed.num0 || keysPressed.num5 || keysPressed.fire || keysPressed.softLeft) {
        dialogStep--;
        playClick();
        if (menuCursor == 1) {
          queueDialog(100);
        }
      }
    } else if (messageId == 100) {
      if (keysPressed.num0 || keysPressed.num5 || keysPressed.fire || keysPressed.softLeft) {
        dialogStep--;
        playClick();
        // Confirmed return: the screen fades to black, then afterMode 2 frees the level before the
        // menu loads.
        if (menuCursor == 1) {
          this.levelExitPending = 1;
          this.fadeDir = 1;
          this.afterMode = 2;
          this.nextModeRequest = 1;
        } else {
          queueDialog(99);
        }
      }
    } else if (keysPressed.num0) {
      // Other messages move one page per num0 press.
      dialogStep--;
      // When the release dialog closes, the companion moves 32 px up and left of the guard's last
      // position.
      if (messageId == 8) {
        this.companionX = this.guardX - 32;
        this.companionY = this.guardY - 32;
      }

      // Page 4 of dialog 13 cuts to region 12, placing the player at (1888, 368) px facing right
      // and fading in.
      if (messageId == 13 && dialogStep == 4) {
        setBounds(12);
        player.walkFrame = 0;
        player.x = 0x76000;
        player.y = 0x17000;
        player.facing = 1;
        this.fadeDir = -1;
        this.fadeAlpha = 255;
      }
    }
    showDialog();
  }

  /**
   * One level frame, run from paint. It handles dialogs, air and death, player physics, pickups,
   * level scripts, the sword pickup, the camera, drawing and exit checks, in that order. While a
   * dialog is open and the camera and fade have settled, only the dialog is drawn and nothing else
   * updates.
   */
  private final void updateGame(Graphics g) {

    if (dialogStep != 0 && cameraStill == 1 && fadeAlpha == 0) {
      // First dialog frame: frees the world images (and, in level 0x1f, the region images) to make
      // room for the font.
      if (assetsLoaded == 0) {
        releaseSprites();
        if (levelId == 0x1f) {
          loadSprites(1);
        }
        loadHud();
      }
      drawDialog(g);
      return;
    }

    // First frame after a dialog: drops the font and brings the world images back.
    if (assetsLoaded == 1) {

      unloadHud();

      reloadSprites();
      if (levelId == 0x1f) {
        loadSprites(0);
      }
    }

    this.lastAnimTick = this.animTick;
    if (frameRate == 9) {
      this.animTick++;
    } else if ((this.frameCount & 1) == 1) {
      this.animTick++;
    }

    this.noSpecialAttack = 0;

    // On land, air refills by (18 / 9) << 2 = 8 per tick up to 192; in water it drains by 2 per
    // tick, so a full supply lasts 96 ticks, about 11 seconds at 9 ticks per second.
    if (player.inWater == 0) {
      this.air += 18 / frameRate << 2;
      if (air > 192) {
        this.air = 192;
      }
    } else {
      this.air -= 18 / frameRate;
    }

    if (this.air <= 0) {
      this.air = 0;
      this.health = 0;
    }

    if (this.inputLocked == 0) {

      if (health != 0) {

        // At frameRate 9 the player update runs twice per tick, and each pass moves by half the
        // velocity; door tiles are checked only on the second pass.
        if (dialogStep == 0 && fadeAlpha == 0) {
          updatePlayer(0);
          if (frameRate == 9) {
            updatePlayer(1);
          }
        }
      } else {

        // Dead: the death sprite rises 512 units (2 px) per tick. After 48 ticks, at -24576, the
        // level fades out and returns to the menu.
        this.deathRise -= 18 / frameRate << 8;
        if (this.deathRise <= -24576) {
          this.levelExitPending = 1;
          this.fadeDir = 1;
          this.afterMode = 2;
          this.nextModeRequest = 1;
        }
      }
    }

    checkPickups();
    clampLife();

    // A walkFrame of -1 marks a walk that has just started and becomes 1 on the next frame; frames
    // then advance and wrap from 9 back to 1.
    if (dialogStep == 0 && player.walkFrame != 0) {

      if (player.walkFrame == -1) {
        player.walkFrame = 1;
      } else if ((frameCount & 1) == 1 || frameRate == 9) {
        player.walkFrame++;
      }
    }

    if (player.walkFrame >= 9) {
      player.walkFrame = 1;
    }

    if (levelId == 0x0b) {
      updateLevel1();
    } else if (levelId == 0x16) {
      updateLevel2();
    } else if (levelId == 0x1f) {
      updateLevel3();
    }

    // The sword is taken when its cell equals the cell at the feet, the cell 16 px above them or
    // the cell 38 px above them (9728 >> 8). x >> 12 is the pixel column divided by 16 in one
    // step.
    if (player.hasSword == 0) {

      if ((swordSpots[worldIndex][1] >> 4 << mapShift) + (swordSpots[worldIndex][0] >> 4) == (player.y - 9728
          >> 12 << mapShift) + (player.x >> 12)) {
        player.hasSword = 1;
      }

      if ((swordSpots[worldIndex][1] >> 4 << mapShift) + (swordSpots[worldIndex][0] >> 4) == (player.y - 4096
          >> 12 << mapShift) + (player.x >> 12)) {
        player.hasSword = 1;
      }

      if ((swordSpots[worldIndex][1] >> 4 << mapShift) + (swordSpots[worldIndex][0] >> 4) == (player.y >> 12
          << mapShift) + (player.x >> 12)) {
        player.hasSword = 1;
      }

      // Taking the sword is a checkpoint: progress is saved and the checkpoint message is shown.
      if (player.hasSword == 1) {
        saveState();
        writeSave();
        queueDialog(1);
      }
    }

    if (dialogStep == 0) {

      // While the level 0x1f lift moves, or the level 0x16 lift lowers after the lever, the camera
      // pans to it; otherwise it eases towards the player.
      if (this.liftLevel != this.liftTarget && levelId == 0x1f) {

        moveCamera(480, 832, 2);

      } else if (this.liftOffset < 0 && this.leverPulled == 1 && levelId == 0x16) {

        moveCamera(0x800, 512, 2);
      } else {

        moveCamera(player.x >> 8, (player.y >> 8) - 16, 0);
      }
    } else {

      showDialog();
    }

    // Entering another region of level 0x1f swaps in that region's images.
    if (levelId == 0x1f && prevStage != stage) {
      loadSprites(0);
    }
    prevStage = stage;

    renderFrame(g);

    if (keysPressed.softRight) {
      playClick();
      queueDialog(99);
    }

    // A pending exit waits for the fade to finish, then shows the story if one is set, or goes
    // straight to the loading screen.
    if (this.levelExitPending == 1 && fadeAlpha == 255) {
      if (storyPart != 0) {
        mode = 4;
      } else {
        mode = 3;
      }
    }
  }

  /**
   * Region-based image swapping for level 0x1f. It always frees the images that differ between
   * regions. Pass 0 then loads the player sheets and the images the current region needs, while
   * any other pass only frees them, as before a dialog.
   */
  private final void loadSprites(int pass) {
    this.sprites[25] = null;
    this.sprites[23] = null;
    this.sprites[30] = null;
    this.sprites[28] = null;
    this.sprites[13] = null;

    this.sprites[4] = null;
    this.sprites[0] = null;
    this.sprites[2] = null;
    this.sprites[3] = null;

    this.sprites[32] = null;
    this.sprites[27] = null;
    System.gc();

    if (pass != 0) {
      return;
    }

    this.sprites[0] = loadSprite(spritePaths[0], this.sprites[0]);

    // Region 19 needs the type 3 enemy and the lift, region 24 the type 2 and 4 enemies, and the
    // other regions the type 1 enemy sheet.
    if (stage == 19) {
      this.sprites[29] = loadSprite(spritePaths[29], this.sprites[29]);
      this.sprites[25] = loadSprite(spritePaths[25], this.sprites[25]);
      this.sprites[23] = loadSprite(spritePaths[23], this.sprites[23]);
    } else if (stage == 24) {
      this.sprites[30] = loadSprite(spritePaths[30], this.sprites[30]);
      this.sprites[28] = loadSprite(spritePaths[28], this.sprites[28]);
    } else {
      this.sprites[13] = loadSprite(spritePaths[13], this.sprites[13]);
    }

    if (stage == 25) {
      this.sprites[32] = loadSprite(spritePaths[32], this.sprites[32]);
      this.sprites[29] = loadSprite(spritePaths[29], this.sprites[29]);
    }

    if (stage == 18 || stage == 23) {
      this.sprites[27] = loadSprite(spritePaths[27], this.sprites[27]);
    }

    logMemory(3);

    this.sprites[4] = loadSprite(spritePaths[4], this.sprites[4]);

    logMemory(4);

    this.sprites[2] = loadSprite(spritePaths[2], this.sprites[2]);
    this.sprites[3] = loadSprite(spritePaths[3], this.sprites[3]);

    logMemory(0);
  }

  /**
   * Collects any untaken pickup whose cell touches a corner of the player box, which is centred 16
   * px above the feet and reaches 8 px left and right and 15 px up and down.
   */
  private final void checkPickups() {

    int x = player.x >> 8;
    int y = (player.y >> 8) - 16;
    int nx = 8;
    int ny = 15;

    for (int n = 0; n < 5; n++) {
      // Tiles 3 to 7 are health pickups, with collected indexed by tile - 3. Each gives 5 health,
      // limited to 14 by clampLife.
      if ((tileMap[(y - ny >> 4 << mapShift) + (x - nx >> 4)] == 3 + n
          || tileMap[(y - ny >> 4 << mapShift) + (x + nx >> 4)] == 3 + n
          || tileMap[(y + ny >> 4 << mapShift) + (x - nx >> 4)] == 3 + n
          || tileMap[(y + ny >> 4 << mapShift) + (x + nx >> 4)] == 3 + n) && collected[n] == 0) {
        collected[n] = 1;

        health += 5;
      }
    }
  }

  /**
   * One physics pass for the player. updateGame runs passes 0 and 1 at frameRate 9 and only pass 0
   * otherwise. Order: gravity and damping, ladder and water detection, horizontal move and block
   * push, ledge grab, solid collision per axis, ladder and swim control, attacks, jumps and
   * walking, map clamp, then the tiles underfoot (spikes, lever, checkpoints, doors).
   */
  private final void updatePlayer(int pass) {

    int probe;

    // Free movement: 4 px per pass in each held direction, kept inside the map margins, with no
    // collision.
    if (controlMode == 1) {

      if (keysHeld.num2 || keysHeld.up) {
        player.y -= 1024;
      }
      if (keysHeld.num8 || keysHeld.down) {
        player.y += 1024;
      }
      if (keysHeld.num4 || keysHeld.left) {
        player.x -= 1024;
      }
      if (keysHeld.num6 || keysHeld.right) {
        player.x += 1024;
      }

      if (player.y > (mapHeight - 16 << 8)) {
        player.y = (mapHeight - 16 << 8);
      }
      if (player.x > (mapWidth - 16 << 8)) {
        player.x = (mapWidth - 16 << 8);
      }

      if (player.y < 0x2100) {
        player.y = 0x2100;
      }
      if (player.x < 0x1000) {
        player.x = 0x1000;
      }
      return;
    }

    // Gravity adds 1024 (4 px) per pass except while climbing, grabbing a ledge or swimming; the
    // speed is capped at 12288 (48 px).
    if (player.climbing == 0 && player.ledgeTimer == 0 && player.inWater == 0) {
      player.velY += 1024; // gravity
    }
    if (player.velY > 12288) {
      player.velY = 12288;
    }

    // In water and while floating, both speeds lose an eighth per pass (times 56 / 64).
    if (player.inWater == 1 || player.atSurface == 1) {
      player.velX = player.velX * 56 >> 6;
      player.velY = player.velY * 56 >> 6;
    }
    if (player.ledgeTimer != 0) {
      player.velX = 0;
      player.velY = 0;
    }

    // steadyFrames counts passes in which pushTimer did not change. Jumps and walking need more
    // than 3, which keeps them off while a push is starting or ending.
    if (player.lastPushTimer == player.pushTimer) {
      player.steadyFrames = player.steadyFrames + 1;
    } else {
      player.steadyFrames = 0;
    }

    player.lastPushTimer = player.pushTimer;
    player.lastX = player.x;
    player.lastY = player.y;
    // Looks for ladder tile 15 at head height, in the cells at the player's x plus and minus 1 px.
    if ((probe = probeTile(player.x >> 8, (player.y >> 8) - 16, 1, 0xf, 2)) != -1) {
      player.ladderTile = probe;
    } else {
      player.ladderTile = -1;
    }

    player.wasInWater = player.inWater;
    // Water tile 12 at head height within 8 px either side means swimming; entering the water
    // halves the vertical speed.
    if (player.ledgeTimer == 0 && player.atSurface == 0) {

      if (probeTile(player.x >> 8, (player.y >> 8) - 16, 8, 0xc, 1) != -1) {
        player.inWater = 1;
        if (player.wasInWater == 0) {
          player.velY >>= 1;
        }
      } else {
        player.inWater = 0;
      }
    }

    // Leaving the water snaps the feet to 18 px below the top of their cell and floats the player
    // at the surface.
    if (player.wasInWater == 1 && player.inWater == 0) {
      player.y &= -0x1000;
      player.y += 0x1200;
      player.atSurface = 1;
    }

    // Floating: there is no vertical motion until down or 8 dives again.
    if (player.atSurface == 1) {

      player.velY = 0;
      player.fallFrame = 0;
      player.inWater = 0;
      player.wasInWater = 0;

      if (keysHeld.num8 || keysHeld.down) {
        player.inWater = 1;
        player.wasInWater = 1;
        player.atSurface = 0;
      }
    }

    // Each pass moves by half the velocity, so two passes cover it once per tick.
    player.x += player.velX >> 1;

    // Walking into the bottom row of the current block or gate, while it sits on a 16 px boundary
    // and tile 0x1c is at head height, stops the player. If that object may be pushed this way, a
    // 16 px push starts, which updateBlocks or updateGates carries out.
    if (player.pushTimer == 0 &&
        player.climbing == 0 &&
        player.ledgeTimer == 0 &&
        player.jumping == 0 &&
        (player.y >> 8 == platformY + 48) &&
        ((platformX & 0xf) == 0) &&
        probeTile(player.x >> 8, (player.y >> 8) - 16, 8, 0xf, 0x1c) != -1) {

      player.x = player.lastX;
      player.velX = 0;
      if (inZone != 0) {
        player.pushTimer = 16;
      }
    }

    // No random kick while level with the block or gate, or within 56 px of its centre.
    if (player.y >> 8 == platformY) {
      noSpecialAttack = 1;
    }
    if (absVal((player.x >> 8) - (platformX + 24)) < 56) {
      noSpecialAttack = 1;
    }

    if (levelId == 0x1f) {
      if (absVal((player.x >> 8) - (gateSpots[0][0] + 24)) < 56) {
        noSpecialAttack = 1;
      }
      if (absVal((player.x >> 8) - (gateSpots[1][0] + 24)) < 56) {
        noSpecialAttack = 1;
      }
      if (absVal((player.x >> 8) - (gateSpots[2][0] + 24)) < 56) {
        noSpecialAttack = 1;
      }
    }

    // Ledge grab: tile 0x11 at head height, with the two rows above free (below 16) over three
    // columns and the column two cells ahead also free. Requiring y above 64 px keeps these row
    // lookups inside the map.
    if (player.y >> 8 > 64 &&
        (probe = probeTile(player.x >> 8, (player.y >> 8) - 16, 8, 0xf, 0x11)) != -1 &&
        tileMap[probe - (mapCols << 1)] < 0x10 &&
        tileMap[probe - mapCols] < 0x10 &&
        tileMap[probe - (mapCols << 1) - 1] < 0x10 &&
        tileMap[probe - mapCols - 1] < 0x10 &&
        tileMap[probe - (mapCols << 1) + 1] < 0x10 &&
        tileMap[probe - mapCols + 1] < 0x10 &&
        (tileMap[probe - mapCols - 2] < 0x10 && player.facing == 1 || tileMap[probe - mapCols + 2] < 0x10 && player.facing == 0)
        &&
        player.hurt == 0 &&
        player.ledgeTimer == 0) {

      player.ledgeTimer = 8;
      player.atSurface = 0;
      player.inWater = 0;
      player.fallFrame = 0;
      player.jumping = 0;
      // The ledge column gives x, plus 32 pixels, and minus 48 when facing right. The climb-up
      // offsets from ledgePoses are added once ledgeTimer reaches 0 in drawPlayer.
      player.x = ((probe & mapCols - 1) << 4) + 0x20 << 8;
      if (player.facing == 1) {
        player.x -= 0x3000;
      }
      player.lastY = player.y = (probe >> mapShift << 4) + 0x20 << 8;
      player.velX = 0;
      player.velY = 0;
    }

    // Horizontal collision: on overlap the move is undone and replayed in 8 steps of an eighth
    // each, stopping at the first blocked step; velX is scaled back afterwards. With velX 1536 a
    // pass moves 768 units and each step 96.
    if (probeSolid(player.x >> 8, (player.y >> 8) - 16, 8, 0xf, 16) != -1) {
      player.x = player.lastX;
      player.velX >>= 3;
      for (int n = 0; n < 8; n++) {
        player.x += player.velX >> 1;
        // The step probe sits 2 px lower than the main probe.
        if (probeSolid(player.x >> 8, (player.y >> 8) - 14, 8, 0xf, 16) != -1) {
          player.x = player.lastX;
          n = 99;
        }
        player.lastX = player.x;
      }
      player.velX <<= 3;
    }

    // Vertical collision works the same way; a blocked move means the player landed or hit a
    // ceiling.
    player.y += player.velY >> 1;
    if (probeSolid(player.x >> 8, (player.y >> 8) - 16, 8, 0xf, 16) != -1) {

      player.y = player.lastY;
      player.velY >>= 3;

      for (int n = 0; n < 8; n++) {

        player.y += player.velY >> 1;
        if (probeSolid(player.x >> 8, (player.y >> 8) - 16, 8, 0xf, 16) != -1) {
          player.y = player.lastY;
          n = 99;
        }
        player.lastY = player.y;
      }

      // Landing plays fallFrame 2 and 3, one per animTick, then clears it.
      if (player.fallFrame != 0 && animTick != lastAnimTick) {
        player.fallFrame++;
      }
      if (player.fallFrame == 4) {
        player.fallFrame = 0;
      }

      player.hurt = 0;
      if (player.inWater == 0) {
        player.velX = 0;
        player.velY = 0;
      }
      if (player.jumping != 0) {
        player.jumping = 0;
      }
    } else if (player.velY > 0) {
      // Moving down without support counts as falling.
      player.fallFrame = 1;
    }

    // On a ladder cell, up and down climb at 4 px per tick, and while climbing the player is
    // centred on the ladder column.
    if (player.ladderTile != -1) {

      if (keysHeld.num2 || keysHeld.up) {
        player.climbing = 1;
        player.velY = -1024;
        player.velX = 0;
        player.hurt = 0;
        player.jumping = 0;
        player.fallFrame = 0;
      } else if (keysHeld.num8 || keysHeld.down) {
        player.climbing = 1;
        player.velY = 1024;
        player.velX = 0;
        player.hurt = 0;
        player.jumping = 0;
        player.fallFrame = 0;
      } else if (player.climbing == 1) {
        player.velX = 0;
        player.velY = 0;
      }

      if (player.climbing == 1) {
        player.jumping = 0;
        player.fallFrame = 0;
        player.hurt = 0;

        if (keysHeld.num4 || keysHeld.left) {
          player.facing = 0;
        } else if (keysHeld.num6 || keysHeld.right) {
          player.facing = 1;
        }
        // x becomes the ladder column's pixel x plus 16, or 16 px further left when the cell to
        // the left holds tile 2.
        player.x = ((player.ladderTile & (mapCols - 1)) << 4) + 16 << 8;
        if (tileMap[player.ladderTile - 1] == 2) {
          player.x -= 0x1000;
        }
      }
    } else {
      player.climbing = 0;
    }

    // Swimming accelerates by 1 px per pass in each held direction.
    if (player.inWater == 1) {
      player.jumping = 0;
      player.climbing = 0;

      if (keysHeld.num4 || keysHeld.left) {
        player.velX -= 256;
        player.facing = 0;
      }
      if (keysHeld.num6 || keysHeld.right) {
        player.velX += 256;
        player.facing = 1;
      }
      if (keysHeld.num2 || keysHeld.up) {
        player.velY -= 256;
      }
      if (keysHeld.num8 || keysHeld.down) {
        player.velY += 256;
      }
    }

    // Tile 80 under either foot kills at once.
    if (player.tileLeft == 80 || player.tileRight == 80) {
      health = 0;
    }

    // Tile 22, door tiles (30 and above) and having no sword also rule out the random kick.
    if (player.tileLeft == 22 || player.tileRight == 22) {
      noSpecialAttack = 1;
    }

    if (player.tileLeft >= 30 || player.tileRight >= 30) {
      noSpecialAttack = 1;
    }

    if (player.hasSword == 0) {
      noSpecialAttack = 1;
    }

    if (levelId == 0x1f) {
      if (absVal((player.x >> 8) - (gateSpots[0][0] + 24)) < 56) {
        noSpecialAttack = 1;
      }
      if (absVal((player.x >> 8) - (gateSpots[1][0] + 24)) < 56) {
        noSpecialAttack = 1;
      }
      if (absVal((player.x >> 8) - (gateSpots[2][0] + 24)) < 56) {
        noSpecialAttack = 1;
      }
    }

    // Attacks start only when standing still on the ground. A punch runs 4 ticks of attackTimer;
    // with noSpecialAttack at 0 it becomes a kick (13) half the time, and num8 starts the 25-tick
    // action. drawPlayer counts the timer down.
    if (player.ledgeTimer == 0 &&
        player.pushTimer == 0 &&
        player.atSurface == 0 &&
        player.jumping == 0 &&
        player.fallFrame == 0 &&
        player.inWater == 0 &&
        player.climbing == 0 &&
        player.attackTimer == 0) {

      if (keysPressed.num5 || keysPressed.fire) {

        player.attackTimer = 4;
        player.walkFrame = 0;
        if (player.hasSword == 1) {
          player.attackReach = upperSwingFrames[0];
        } else {
          player.attackReach = swingFrames[0];
        }
        if (noSpecialAttack == 0 && (nextRandom() & 1) == 0) {
          player.attackTimer = 13;
          player.attackReach = kickFrames[0];
        }
      }

      if (keysPressed.num8) {
        player.attackTimer = 25;
        player.walkFrame = 0;
        player.attackReach = actionFrames[0];
      }
    }

    // Jumps and walking need a settled stance (steadyFrames above 3). Up jumps straight, or
    // forward when already walking; 1 and 3 jump diagonally at 9.5 px sideways and 26 px up per
    // tick.
    if (player.steadyFrames > 3 &&
        player.attackTimer == 0 &&
        player.ledgeTimer == 0 &&
        player.pushTimer == 0 &&
        player.jumping == 0 &&
        player.fallFrame == 0 &&
        player.inWater == 0) {

      if (player.atSurface == 0) {

        if ((keysPressed.num2 || keysPressed.up) && player.climbing == 0) {
          player.velX = 0;
          if (player.walkFrame != 0) {
            if (player.facing == 0) {
              player.velX = -2432;
            } else {
              player.velX = 2432;
            }
          }
          player.velY = -6656;
          player.jumping = 1;
          player.climbing = 0;
          player.walkFrame = 0;

        } else if (keysPressed.num1) {

          player.velX = -2432;
          player.velY = -6656;
          player.facing = 0;
          player.jumping = 1;
          player.climbing = 0;
          player.walkFrame = 0;

        } else if (keysPressed.num3) {

          player.velX = 2432;
          player.velY = -6656;
          player.facing = 1;
          player.jumping = 1;
          player.climbing = 0;
          player.walkFrame = 0;
        }
      }

      // Walking sets 6 px per tick in the held direction, and releasing the key stops at once.
      if (player.jumping == 0 && player.hurt == 0 && player.climbing == 0) {
        if (keysHeld.num4 || keysHeld.left) {
          player.facing = 0;
          player.velX = -1536;
          if (player.walkFrame == 0) {
            player.walkFrame = -1;
          }
        } else if (keysHeld.num6 || keysHeld.right) {
          player.facing = 1;
          player.velX = 1536;
          if (player.walkFrame == 0) {
            player.walkFrame = -1;
          }
        } else if (player.walkFrame != 0) {
          player.walkFrame = 0;
          player.velX = 0;
        }
      }
    }

    // Keeps the position inside the map.
    if (player.y > (mapHeight - 1 << 8)) {
      player.y = (mapHeight - 1 << 8);
    }
    if (player.x > (mapWidth - 1 << 8)) {
      player.x = (mapWidth - 1 << 8);
    }
    if (player.y < 0) {
      player.y = 0;
    }
    if (player.x < 0) {
      player.x = 0;
    }

    // tileLeft and tileRight are read after the move, for the checks below.
    updateFooting(player);

    // Tiles 18 and 19 hurt the player and throw it left or right, costing 1 health.
    if (player.tileLeft == 18 || player.tileRight == 18) {
      player.velX = -1024;
      player.velY = -5120;
      player.jumping = 1;
      player.climbing = 0;
      player.hurt = 1;
      health--;
    } else if (player.tileRight == 19 || player.tileLeft == 19) {
      player.velX = 1024;
      player.velY = -5120;
      player.jumping = 1;
      player.climbing = 0;
      player.hurt = 1;
      health--;
    }

    // Lever tile 20 with num0 pulls the lever; the message differs in level 0x0b.
    if ((player.tileLeft == 20 || player.tileRight == 20) && keysPressed.num0) {
      leverPulled = 1;
      if (levelId == 0x0b) {
        queueDialog(11);
      } else {
        queueDialog(2);
      }
    }

    if (keysPressed.pound) {
    }

    // Checkpoint tiles 23 to 27 stop the player, save once each and show the checkpoint message.
    if (health > 0) {

      for (int n = 0; n < 5; n++) {
        if (player.tileLeft == 23 + n || player.tileRight == 23 + n) {
          if (triggered[n] == 0) {

            player.walkFrame = 0;
            player.jumping = 0;
            player.fallFrame = 0;
            player.climbing = 0;
            player.velX = 0;
            player.velY = 0;
            triggered[n] = 1;
            saveState();
            writeSave();
            queueDialog(1);

          }
        }
      }
    }

    // Door tiles 30 to 59: num0 on the second pass moves the player to the cell with the same tile
    // id in another region and fades in. Three doors stay locked until leverPulled, arelianoMet or
    // bossPhase is set.
    if (pass == 1 &&
        ((player.tileLeft >= 0x1e && player.tileLeft < 0x3c) || (player.tileRight >= 0x1e && player.tileRight < 0x3c)) &&
        player.pushTimer == 0 &&
        keysPressed.num0 &&
        player.steadyFrames > 3) {

      int tileId = player.tileLeft;
      if (!(player.tileLeft >= 0x1e && player.tileLeft < 0x3c)) {
        tileId = player.tileRight;
      }

      if (tileId == 0x2c && levelId == 0x0b) {

        if (leverPulled == 1) {
          findSpawn(tileId);
          fadeDir = -1;
          fadeAlpha = 255;
        }

      } else if (tileId == 0x26 && levelId == 0x0b) {

        if (arelianoMet == 1) {
          findSpawn(tileId);
          fadeDir = -1;
          fadeAlpha = 255;
        }

      } else if (tileId == 0x1e && levelId == 0x1f) {

        if (this.bossPhase == 1) {
          findSpawn(tileId);
          fadeDir = -1;
          fadeAlpha = 255;
        }

      } else {

        findSpawn(tileId);
        fadeDir = -1;
        fadeAlpha = 255;
      }
    }
  }

  /**
   * stage selects a camera region from regions, stored as {minX, minY, maxX, maxY} in pixels.
   */
  private final void setBounds(int region) {
    // setBounds(19) gives x 288 to 672 and y 736 to 896, the first region of a fresh level 0x1f.
    this.stage = region;
    camMinX = this.regions[this.stage][0];
    camMinY = this.regions[this.stage][1];
    camMaxX = this.regions[this.stage][2];
    camMaxY = this.regions[this.stage][3];
  }

  /**
   * Door teleport. It scans the map row by row for cells holding tileType and, for each, tries
   * every candidate region except the current stage. The first region that strictly contains the
   * cell wins: it gets the camera bounds and the camera snaps there. The door in use sits in the
   * current region, so it is skipped and its partner is found.
   */
  private final void findSpawn(int tileType) {

    int minRow = 0;
    int maxRow = 0x11;

    // Level 0x1f's regions are 17 to 25; the other levels use 0 to 16.
    if (levelId == 0x1f) {
      minRow = 0x11;
      maxRow = 0x1a;
    }

    for (int row = 0; row < mapRows; row++) {
      for (int col = 0; col < mapCols; col++) {

        if (tileMap[(row << mapShift) + col] == tileType) {
          for (int r = minRow; r < maxRow; r++) {

            if (r != stage) {
              // The player stands 16 px right of the cell's left edge, with the feet on its top.
              player.x = (col << 4) + 16 << 8;
              player.y = row << 4 << 8;
              // After the cutscene the companion follows, 7 px right and 32 px above the player;
              // clearing restoredFlag lets checkScripted place it.
              if (cutsceneDone == 1 && levelId != 0x1f) {
                this.companionSpot[0] = (player.x >> 8) + 7;
                this.companionSpot[1] = (player.y >> 8) - 32;
                restoredFlag = 0;
              }
              if ((player.x >> 8) > regions[r][0] &&
                  (player.y >> 8) > regions[r][1] &&
                  (player.x >> 8) < regions[r][2] &&
                  (player.y >> 8) < regions[r][3]) {
                setBounds(r);
                moveCamera(player.x >> 8, (player.y >> 8) - 16, 1);

                return;
              }
            }
          }
        }

      }
    }
  }

  /**
   * Keeps health between 0 and 14, for example after a pickup adds 5.
   */
  private final void clampLife() {

    if (health > 14) {
      health = 14;
    }
    if (health < 0) {
      health = 0;
    }
  }

  /**
   * Only one push block is active at a time, chosen by zone: below y 360 zone 0, at or above it
   * zone 1, and x past 1618 zone 2. Its tiles are cleared while it moves and restamped from
   * blockTiles when it rests.
   */
  private final void updateBlocks() {

    this.inZone = 0;
    this.zoneIndex = 0;

    if (player.y >> 8 < 0x168) {
      this.zoneIndex = 1;
    }
    if (player.x >> 8 > 1618) {
      this.zoneIndex = 2;
    }

    this.platformX = this.blockSpots[this.zoneIndex][0];
    this.platformY = this.blockSpots[this.zoneIndex][1];

    // Index of the block's top-left cell.
    int idx = (this.platformY >> 4 << mapShift) + (this.platformX >> 4);

    // Each zone allows pushing only in certain directions and ranges: zone 0 to the right while
    // its column is at most 91, zone 1 to the left past 1008 px or to the right before 1072 px.
    if (this.zoneIndex == 0) {
      if (player.facing == 1 && this.platformX >> 4 <= 91) {
        this.inZone = 1;
      }

    } else if (this.zoneIndex == 1) {

      if (player.facing == 0 && this.platformX > 1008) {
        this.inZone = 1;
      }

      if (player.facing == 1 && this.platformX < 1072) {
        this.inZone = 1;
      }

    } else {

      // Zone 2: the block at x 1792 drops until it reaches y 336, falling 8 px further on each
      // call and clearing its cells at each new position. It may also be pushed while the player's
      // feet are at y 64 px or less.
      if (player.y >> 8 <= 64) {
        this.inZone = 1;
      }

      if (this.platformY != 336) {
        if (this.platformX == 1792) {
          this.platformMoving = 1;
          this.platformOffset += 8;
          this.platformY += this.platformOffset;

          idx = (this.platformY >> 4 << mapShift) + (this.platformX >> 4);

          for (int row = 0; row < 3; row++) {
            tileMap[idx + (row << mapShift)] = 0;
            tileMap[idx + (row << mapShift) + 1] = 0;
            tileMap[idx + (row << mapShift) + 2] = 0;
          }
        } else {
          this.platformOffset = 0;
        }
      }

      // Once it has landed it rests at y 336 and may be pushed right until x 1840.
      if (this.platformY >= 336) {
        this.platformOffset = 0;
        this.platformY = 336;
        this.platformMoving = 0;
        if (player.facing == 1 && this.platformX < 1840) {
          this.inZone = 1;
        }
      }
    }

    // A push moves the block 1 px per animTick. The player moves with it except when pushTimer is
    // 15 or at most 1 after the step, and the push stops on reaching a 16 px boundary.
    if (this.inZone == 1) {

      if (player.pushTimer != 0) {

        if (this.animTick != this.lastAnimTick) {

          for (int row = 0; row < 3; row++) {
            tileMap[idx + (row << mapShift)] = 0;
            tileMap[idx + (row << mapShift) + 2] = 0;
          }

          player.pushTimer--;

          if (player.facing == 1) {
            this.platformX++;
            if (player.pushTimer != 15 && player.pushTimer > 1) {
              player.x += 256;
            }
          } else {
            this.platformX--;
            if (player.pushTimer != 15 && player.pushTimer > 1) {
              player.x -= 256;
            }
          }

          if ((this.platformX & 0xf) == 0) {
            player.pushTimer = 0;
          }

        }
      } else if (this.platformMoving == 0) {

        // At rest the block's 3 x 3 cells are restamped every frame, which also fills the new
        // cells after a push.
        for (int row = 0; row < 3; row++) {
          for (int col = 0; col < 3; col++) {
            tileMap[idx + (row << mapShift) + col] = this.blockTiles[row][col];
          }
        }
      }
    } else {

      player.pushTimer = 0;

      if (this.platformMoving == 0) {

        for (int row = 0; row < 3; row++) {
          for (int col = 0; col < 3; col++) {
            tileMap[idx + (row << mapShift) + col] = this.blockTiles[row][col];
          }
        }
      }
    }

    // The new position goes back into blockSpots, so the next frame and the save both see it.
    this.blockSpots[this.zoneIndex][0] = this.platformX;
    this.blockSpots[this.zoneIndex][1] = this.platformY;
  }

  /**
   * Gate pushing for level 0x1f. It picks the gate whose top is 48 px above the player's feet, the
   * one on the player's floor, and returns if there is none. Pushing then works as in
   * updateBlocks, two columns wide and with per-gate limits.
   */
  private final void updateGates() {
    int gateIndex = 0;
    int n;
    while (true) {
      if (gateIndex >= 4) {
        return;
      }
      if ((player.y >> 8) - 48 == gateSpots[gateIndex][1]) {
        break;
      }
      gateIndex++;
    }

    this.platformX = gateSpots[gateIndex][0];
    this.platformY = gateSpots[gateIndex][1];

    int idx = (this.platformY >> 4 << mapShift) + (this.platformX >> 4);
    this.inZone = 0;

    // Gate 0 can be pushed while left of 192 px, gate 1 to the right between 64 and 96 px, gate 2
    // to the left past 144 px, and gate 3 while left of 240 px.
    if (gateIndex == 0) {
      if (this.platformX < 192) {
        this.inZone = 1;
      }
    } else if (gateIndex == 1) {
      if (player.facing == 1 && this.platformX < 96 && this.platformX > 64) {
        this.inZone = 1;
      }
    } else if (gateIndex == 2) {
      if (player.facing == 0 && this.platformX > 144) {
        this.inZone = 1;
      }
    } else if (gateIndex == 3 && this.platformX < 240) {
      this.inZone = 1;
    }

    if (this.inZone == 1) {

      if (player.pushTimer != 0) {

        if (this.animTick != this.lastAnimTick) {

          for (int row = 0; row < 3; row++) {
            tileMap[idx + (row << mapShift)] = 0;
            tileMap[idx + (row << mapShift) + 1] = 0;
          }

          player.pushTimer--;

          if (player.facing == 1) {
            this.platformX++;
            if (player.pushTimer != 15 && player.pushTimer > 1) {
              player.x += 256;
            }
          } else {
            this.platformX--;
            if (player.pushTimer != 15 && player.pushTimer > 1) {
              player.x -= 256;
            }
          }

          if ((this.platformX & 0xf) == 0) {
            player.pushTimer = 0;
          }

        }
      } else if (this.platformMoving == 0) {

        for (int row = 0; row < 3; row++) {
          for (n = 0; n < 2; n++) {
            tileMap[idx + (row << mapShift) + n] = this.gateTiles[row][n];
          }
        }
      }
    } else {

      player.pushTimer = 0;

      if (this.platformMoving == 0) {

        for (int row = 0; row < 3; row++) {
          for (n = 0; n < 2; n++) {
            tileMap[idx + (row << mapShift) + n] = this.gateTiles[row][n];
          }
        }
      }
    }

    // Like the push blocks, the gate position is stored back into gateSpots and written to the save.
    this.gateSpots[gateIndex][0] = this.platformX;
    this.gateSpots[gateIndex][1] = this.platformY;
  }

  /**
   * Box collision against cells whose value is minTile or more. It tests six cells of a box
   * centred on (x, y) with half sizes halfW and halfH, the four corners and both sides at
   * mid-height, and returns the first hit's index or -1. If the top-left or bottom-right index
   * leaves the 4096-cell map it returns 1, which callers treat as a hit.
   */
  private final int probeSolid(int x, int y, int halfW, int halfH, int minTile) {
    int probe1 = (y - halfH >> 4 << mapShift) + (x - halfW >> 4);
    int probe2 = (y + halfH >> 4 << mapShift) + (x + halfW >> 4);
    int probe3 = (y - halfH >> 4 << mapShift) + (x + halfW >> 4);
    int probe4 = (y + halfH >> 4 << mapShift) + (x - halfW >> 4);
    int probe5 = (y >> 4 << mapShift) + (x + halfW >> 4);
    int probe6 = (y >> 4 << mapShift) + (x - halfW >> 4);
    // The other four cells lie between probe1 and probe2 in index order, so checking those two
    // bounds all six.
    if (probe1 < 0) {
      return 1;
    }
    if (probe2 < 0) {
      return 1;
    }
    if (probe1 >= 4096) {
      return 1;
    }
    if (probe2 >= 4096) {
      return 1;
    }
    // Example: x 100, y 200, halfW 8 and halfH 15 with shift 7 give probe1 = (185 >> 4 << 7) + (92
    // >> 4) = 1413.
    if (tileMap[probe1] >= minTile) {
      return probe1;
    }
    if (tileMap[probe2] >= minTile) {
      return probe2;
    }
    if (tileMap[probe3] >= minTile) {
      return probe3;
    }
    if (tileMap[probe4] >= minTile) {
      return probe4;
    }
    if (tileMap[probe5] >= minTile) {
      return probe5;
    }
    if (tileMap[probe6] >= minTile) {
      return probe6;
    }
    return -1;
  }

  /**
   * Reads the cells under the feet at x - 4 and x + 4 into tileLeft and tileRight, or -1 outside
   * the map. A door tile (30 to 59) counts only if the cell above it is not solid (15 or less),
   * and neighbouring door cells also need free space above them.
   */
  private final void updateFooting(PLAYER player) {
    // Probe the tiles under the player
    int left = ((player.y >> 8) >> 4 << mapShift) + ((player.x >> 8) - 4 >> 4);
    int right = ((player.y >> 8) >> 4 << mapShift) + ((player.x >> 8) + 4 >> 4);

    if (left >= 0 && left < 4096) {
      byte tile = tileMap[left];
      if (tile >= 30 && tile < 60) {
        if (tileMap[left - mapCols] > 15) {
          tile = -1;
        }
        if (tileMap[left - 1] >= 30 && tileMap[left - 1] < 60 && tileMap[left - mapCols - 1] > 15) {
          tile = -1;
        }
        if (tileMap[left + 1] >= 30 && tileMap[left + 1] < 60 && tileMap[left - mapCols + 1] > 15) {
          tile = -1;
        }
      }
      player.tileLeft = tile;
    } else {
      player.tileLeft = -1;
    }
    if (right >= 0 && right < 4096) {
      byte tile = tileMap[right];
      if (tile >= 30 && tile < 60) {
        if (tileMap[right - mapCols] > 15) {
          tile = -1;
        }
        if (tileMap[right - 1] >= 30 && tileMap[right - 1] < 60 && tileMap[right - mapCols - 1] > 15) {
          tile = -1;
        }
        if (tileMap[right + 1] >= 30 && tileMap[right + 1] < 60 && tileMap[right - mapCols + 1] > 15) {
          tile = -1;
        }
      }
      player.tileRight = tile;
    } else {
      player.tileRight = -1;
    }
  }

  /**
   * Exact-tile test along the top edge of a box, at the cells (x - halfW, y - halfH) and (x +
   * halfW, y - halfH). It returns the matching cell's index, -1 for none, and 1 when either index
   * leaves the map.
   */
  private final int probeTile(int x, int y, int halfW, int halfH, int minTile) {
    int probe1 = (y - halfH >> 4 << mapShift) + (x - halfW >> 4);
    int probe2 = (y - halfH >> 4 << mapShift) + (x + halfW >> 4);
    if (probe1 < 0) {
      return 1;
    }
    if (probe2 < 0) {
      return 1;
    }
    if (probe1 >= 4096) {
      return 1;
    }
    if (probe2 >= 4096) {
      return 1;
    }
    if (tileMap[probe1] == minTile) {
      return probe1;
    }
    if (tileMap[probe2] == minTile) {
      return probe2;
    }
    return -1;
  }

  /**
   * HUD bar: 14 frame pieces 8 px wide from x 8, at the top (mode 0) or at y 119 (mode 1). The
   * fill is at most 102 px: health 7 gives 102 * 7 / 14 = 51, and while swimming, air 100 gives
   * (100 >> 4) * 102 / 12 = 51.
   */
  private final void drawHud(Graphics g, int mode) {

    int offsetX = 0;
    int y = 1;
    if (mode == 1) {
      y = 119;
    }

    for (int n = 0; n < 14; n++) {
      if (n == 0) {
        draw(g, sprites[21], offsetX + (n << 3) + 8, y, 8, 8, 0, 0, 0, 16);
      } else if (n == 13) {
        draw(g, sprites[21], offsetX + (n << 3) + 8, y, 8, 8, 0, 0, 1, 16);
      } else {
        draw(g, sprites[21], offsetX + (n << 3) + 8, y, 8, 8, 8, 0, 0, 16);
      }
    }

    if (player.inWater == 1 || player.atSurface == 1) {
      g.setColor(39423);
      g.fillRect(13, 3 + y, (air >> 4) * (14 * 7 + 4) / 12, 2);
    } else {
      g.setColor(0xff0000);
      g.fillRect(13, 3 + y, (14 * 7 + 4) * health / 14, 2);
    }
  }

  /**
   * Chooses the player's animation frame by state, first match wins: dead, falling or landing,
   * hurt, attacking, climbing a ledge, on a ladder, jumping, standing, walking. It draws that
   * frame with the sword, steps the attack and ledge timers, and adds their final offsets to the
   * position. Frames sit in a 32 x 32 cell whose bottom centre is the player's position.
   */
  private final void drawPlayer(Graphics g) {

    int offsetX = 0;
    byte offsetY = 0;
    int swordX = 0;
    byte swordY = 0;
    byte swordSrcX = 0;
    byte swordSrcY = 0;
    int swordW = 0;
    int swordH = 0;
    boolean drawSword = false;
    int frame;

    if (health == 0) {
      frame = 0;
    } else if (player.fallFrame != 0) {
      offsetX = -5;
      frame = 11;
      swordSrcX = spriteRects[8][0];
      swordSrcY = spriteRects[8][1];
      swordW = spriteRects[8][2] - spriteRects[8][0];
      swordH = spriteRects[8][3] - spriteRects[8][1];
      swordX = 15 + offsetX;
      swordY = 17;

      if (player.fallFrame > 1) {
        offsetX = 0;
        frame = 12;
        swordSrcX = spriteRects[10][0];
        swordSrcY = spriteRects[10][1];
        swordW = spriteRects[10][2] - spriteRects[10][0];
        swordH = spriteRects[10][3] - spriteRects[10][1];
        swordX = 18;
        swordY = 26;
      }

      // Facing left mirrors the sword inside the 32 px cell: x becomes 32 - width - x.
      if (player.facing == 0) {
        swordX = 32 - swordW - swordX;
      }
      drawSword = true;

    } else if (player.hurt != 0) {
      offsetX = 0;
      frame = 23;
    } else if (player.attackTimer != 0) {
      // Kick frames map timer 12..8 to rows 1..5 of kickPoses and kickSwords. The punch frames
      // map timer 3..0 to rows 1..4 of punchPoses and punchSwords.
      if (player.attackTimer >= 8 && player.attackTimer < 20) {
        frame = kickPoses[13 - player.attackTimer][0];
        offsetX = kickPoses[13 - player.attackTimer][1];
        offsetY = kickPoses[13 - player.attackTimer][2];
        byte rect = kickSwords[13 - player.attackTimer][0];
        swordSrcX = spriteRects[rect][0];
        swordSrcY = spriteRects[rect][1];
        swordW = spriteRects[rect][2] - swordSrcX;
        swordH = spriteRects[rect][3] - swordSrcY;
        swordX = kickSwords[13 - player.attackTimer][1];
        swordY = kickSwords[13 - player.attackTimer][2];
      } else if (player.attackTimer >= 20) {
        frame = 24;
        offsetX = -1;
        offsetY = 0;
        int rect = 11;
        swordSrcX = spriteRects[rect][0];
        swordSrcY = spriteRects[rect][1];
        swordW = spriteRects[rect][2] - swordSrcX;
        swordH = spriteRects[rect][3] - swordSrcY;
        swordX = 6;
        swordY = 5;
      } else {
        frame = punchPoses[4 - player.attackTimer][0];
        offsetX = punchPoses[4 - player.attackTimer][1];
        offsetY = punchPoses[4 - player.attackTimer][2];
        byte rect = punchSwords[4 - player.attackTimer][0];
        swordSrcX = spriteRects[rect][0];
        swordSrcY = spriteRects[rect][1];
        swordW = spriteRects[rect][2] - swordSrcX;
        swordH = spriteRects[rect][3] - swordSrcY;
        swordX = punchSwords[4 - player.attackTimer][1];
        swordY = punchSwords[4 - player.attackTimer][2];
      }
      if (player.facing == 0) {
        swordX = 32 - swordW - swordX;
      }

      // Attack timers count down once per animTick here, and attackReach follows the current
      // frame, so updateEnemies tests the matching reach.
      if (player.attackTimer != 0 && this.animTick != this.lastAnimTick) {
        player.attackTimer--;
        if (player.hasSword == 1) {
          if (player.attackTimer < 8) {
            player.attackReach = upperSwingFrames[3 - player.attackTimer];
          } else if (player.attackTimer < 20) {
            player.attackReach = kickFrames[12 - player.attackTimer];
          } else {
            player.attackReach = actionFrames[24 - player.attackTimer];
          }
        } else if (player.attackTimer < 8) {
          player.attackReach = swingFrames[3 - player.attackTimer];
        } else {
          player.attackReach = actionFrames[24 - player.attackTimer];
        }
      }

      drawSword = true;

      // A kick ends at timer 8, and its lunge offset is added to the position so the next stance
      // starts where the kick ended. The action ends at 20.
      if (player.attackTimer == 8) {
        if (player.facing == 0) {
          offsetX = -offsetX;
        }
        player.attackTimer = 0;
        player.x += offsetX << 8;
        player.y += offsetY << 8;
        swordX = -offsetX + swordX;
        offsetX = 0;
        offsetY = 0;
      }

      if (player.attackTimer == 20) {
        player.attackTimer = 0;
      }
    } else if (player.ledgeTimer != 0) {
      // Ledge climb: one pose per animTick, with the final offsets added to the position when the
      // timer reaches 0.
      frame = ledgePoses[8 - player.ledgeTimer][0];
      offsetX = ledgePoses[8 - player.ledgeTimer][1];
      offsetY = ledgePoses[8 - player.ledgeTimer][2];
      if (animTick != lastAnimTick) {
        player.ledgeTimer--;
      }
      if (player.ledgeTimer == 0) {
        if (player.facing == 0) {
          offsetX = -offsetX;
        }
        player.x += offsetX << 8;
        player.y += offsetY << 8;
        offsetX = 0;
        offsetY = 0;
      }
    } else if (player.climbing != 0) {
      offsetX = 2;
      // The ladder frame cycles with the pixel y, so it changes only while the player moves.
      frame = 16 + (player.y >> 8) % 3;
    } else if (player.jumping != 0) {
      offsetX = -5;
      frame = 10;
      swordSrcX = spriteRects[9][0];
      swordSrcY = spriteRects[9][1];
      swordW = spriteRects[9][2] - spriteRects[9][0];
      swordH = spriteRects[9][3] - spriteRects[9][1];
      swordX = 17 + offsetX;
      swordY = 10;

      if (player.facing == 0) {
        swordX = 32 - swordW - swordX;
      }
      drawSword = true;
    } else if (player.walkFrame <= 0) {
      frame = 13;
      drawSword = true;
      swordSrcX = spriteRects[10][0];
      swordSrcY = spriteRects[10][1];
      swordW = spriteRects[10][2] - spriteRects[10][0];
      swordH = spriteRects[10][3] - spriteRects[10][1];
      swordX = 12;
      swordY = 16;

      if (player.facing == 0) {
        swordX = 32 - swordW - swordX;
      }
    } else {
      frame = player.walkFrame - 1;
      drawSword = true;

      byte rect = walkSwords[frame][0];
      swordSrcX = spriteRects[rect][0];
      swordSrcY = spriteRects[rect][1];
      swordW = spriteRects[rect][2] - spriteRects[rect][0];
      swordH = spriteRects[rect][3] - spriteRects[rect][1];
      swordX = walkSwords[frame][1];
      swordY = walkSwords[frame][2];

      if (player.facing == 0) {
        swordX = 32 - swordW - swordX;
      }
    }

    if (player.facing == 0) {
      offsetX = -offsetX;
    }

    // Dead: the death sprite is drawn raised by deathRise.
    if (health == 0) {
      draw(g, sprites[19], (player.x >> 8) - camX - 16 + offsetX, (deathRise >> 8) + (player.y >> 8) - camY - 32 + offsetY,
          32, 32, 0, 0, 0, 32);
    } else if (player.inWater != 1 && player.atSurface != 1 || health == 0) {
      // playerFrames rows are {srcX, srcY, inclusive maxX, inclusive maxY, bodyX, bodyY}, hence
      // the + 1 in the width and height.
      int bodyX = playerFrames[frame][4];
      byte bodyY = playerFrames[frame][5];
      byte srcX = playerFrames[frame][0];
      byte srcY = playerFrames[frame][1];
      int srcW = playerFrames[frame][2] + 1 - srcX;
      int srcH = playerFrames[frame][3] + 1 - srcY;
      if (player.facing == 0) {
        bodyX = 32 - srcW - bodyX;
      }
      int dx = bodyX + offsetX;
      int dy = bodyY + offsetY;
      int px = (player.x >> 8) - camX - 16 + dx;
      int py = (player.y >> 8) - camY - 32 + dy;

      // Each frame range lives on its own sheet with its own row width, which is passed as the
      // stride.
      if (frame >= 0 && frame <= 7) {
        draw(g, sprites[0], px, py, srcW, srcH, srcX, srcY, player.facing ^ 1, 88);
      } else if (frame >= 8 && frame <= 12) {
        draw(g, sprites[4], px, py, srcW, srcH, srcX, srcY, player.facing ^ 1, 48);
      } else if (frame >= 13 && frame <= 15) {
        draw(g, sprites[5], px, py, srcW, srcH, srcX, srcY, player.facing ^ 1, 24);
      } else if (frame >= 16 && frame <= 18) {
        draw(g, sprites[2], px, py, srcW, srcH, srcX, srcY, player.facing ^ 1, 48);
      } else if (frame >= 19 && frame <= 22) {
        draw(g, sprites[1], px, py, srcW, srcH, srcX, srcY, player.facing ^ 1, 80);
      } else if (frame == 23) {
        draw(g, sprites[3], px, py, srcW, srcH, srcX, srcY, player.facing ^ 1, 24);
      } else if (frame == 24) {
        draw(g, sprites[7], px, py, 26, 32, 0, 0, player.facing ^ 1, 26);
      }
    } else {
      // Swimming uses a four-column sheet of 32 px frames. Frames 0 to 2 cycle with animTick, and
      // frame 3 floats at the surface, bobbing 7 or 8 px up; the sword is not drawn.
      int swimX = 0;
      int swimY = 0;
      drawSword = false;

      int a = animTick % 3;
      if (player.atSurface == 1) {
        a = 3;
        swimY = -(7 + (animTick >> 1 & 0x1));
      }
      draw(g, sprites[6], (player.x >> 8) - camX - 16 + swimX, (player.y >> 8) - camY - 32 + swimY, 32, 32, (a & 3) << 5, (a >> 2) << 5, player.facing ^ 1, 128);
    }

    // The sword is hidden while pushing.
    if (player.hasSword != 0 && player.pushTimer == 0 && drawSword) {
      draw(g, sprites[8], (player.x >> 8) - camX - 16 + swordX, (player.y >> 8) - camY - 32 + swordY, swordW, swordH, swordSrcX, swordSrcY, player.facing ^ 1, 128);
    }
  }

  /**
   * Draws level props and other figures and, in level 0x1f, turns the bridge and switch state into
   * tiles. Bridge stamping happens here, after updatePlayer, so collision uses it from the next
   * frame on.
   */
  private final void drawWorld(Graphics g) {

    if (levelId == 0x0b) {
      if (stage == 16) {
        // Sprite 29 stands at x 2000 in region 16, and sprite 33 appears in region 2 on the pages
        // of dialog 13 after the first.
        draw(g, sprites[29], 2000 - camX - 8, 464 - camY, 16, 32, 0, 0, 0, 16);
      }

      draw(g, sprites[24], this.companionX - camX - 8, this.companionY - camY, 16, 32, 0, 0, companionFlip, 16);
      if (stage == 2 && this.arelianoMet == 1 && this.messageId == 13 && dialogStep > 1) {
        draw(g, sprites[33], 116 - camX - 8, 80 - camY, 16, 32, 0, 0, 1, 16);
      }
    }

    if (levelId == 0x16 || levelId == 0x0b) {
      draw(g, sprites[20], leverSpots[worldIndex][0] - camX, leverSpots[worldIndex][1] - camY, 16, 16, leverPulled << 4, 0, 0, 32);
    }

    if (levelId == 0x1f) {

      for (int n = 0; n < 10; n++) {
        draw(g, sprites[20], switchStates[n][0] - camX - 8, switchStates[n][1] - camY, 16, 16, this.switchStates[n][2] << 4, 0, 0, 32);
      }

      // Raised segments set their two cells to solid tile 16 and draw the 12 px deck; lowered ones
      // clear the cells to 0 and draw the hanging piece.
      for (int n = 0; n < 5; n++) {
        for (int col = 0; col < this.bridges[n][2]; col++) {
          if (this.bridges[n][3] == 1) {

            tileMap[(this.bridges[n][1] >> 4 << mapShift) + ((col << 5) + this.bridges[n][0] >> 4)] = 16;
            tileMap[(this.bridges[n][1] >> 4 << mapShift) + ((col << 5) + this.bridges[n][0] >> 4) + 1] = 16;

            draw(g, sprites[26], (col << 5) + this.bridges[n][0] - camX, this.bridges[n][1] - camY - 4, 32, 12, 0, 32, 0, 32);
          } else {

            tileMap[(this.bridges[n][1] >> 4 << mapShift) + ((col << 5) + this.bridges[n][0] >> 4)] = 0;
            tileMap[(this.bridges[n][1] >> 4 << mapShift) + ((col << 5) + this.bridges[n][0] >> 4) + 1] = 0;

            draw(g, sprites[26], (col << 5) + this.bridges[n][0] - camX, this.bridges[n][1] - camY - 14, 32, 32, 0, 0, 0, 32);
          }
        }
      }

      draw(g, sprites[29], this.companionX - camX - 8, this.companionY - camY, 16, 32, 0, 0, companionFlip, 16);
      if (stage == 25 && bosonFreed == 0) {

        draw(g, sprites[32], 260 - camX - 4, 88 - camY - 8, 16, 48, 0, 0, 0, 16);
      }

      // Once enemy slot 1 is gone, bossPhase 1 and dialog 6 are set off once, and in region 19 its
      // sprite stays drawn at its last place. Before that, region 19 shows a fixed frame at (464,
      // 752).
      if (enemies[1].state == 0) {
        if (this.bossPhase == 0) {
          this.bossPhase = 1;
          queueDialog(6);
        }

        if (stage == 19) {
          draw(g, sprites[25], (enemies[1].x >> 8) - camX - 16, (enemies[1].y >> 8) - camY - enemies[1].h, 32, 32, 0, 0, enemies[1].facing, 32);
        }
      } else if (stage == 19) {
        draw(g, sprites[25], 480 - camX - 16, 752 - camY, 32, 32, 0, 192, 0, 32);
      }
    }
  }

  /**
   * Pickups and movable objects: the sword until taken, the lift and block of level 0x16 (the
   * block drawn as two mirrored 24 x 48 halves), the gates in regions 18 and 23, and the dropped
   * key.
   */
  private final void drawObjects(Graphics g) {

    if (player.hasSword == 0) {
      draw(g, sprites[22], swordSpots[worldIndex][0] - camX, swordSpots[worldIndex][1] - camY, 16, 16, 0, 0, 0, 16);
    }

    if (levelId == 0x16) {
      drawLift(g);

      draw(g, sprites[15], platformX - camX, platformY - camY, 24, 48, 0, 0, 0, 24);
      draw(g, sprites[15], platformX - camX + 24, platformY - camY, 24, 48, 0, 0, 1, 24);
    }

    if (levelId == 0x1f) {

      if (stage == 18 || stage == 23) {

        for (int n = 0; n < 4; n++) {
          draw(g, sprites[27], gateSpots[n][0] - camX, gateSpots[n][1] - camY, 16, 48, 0, 0, 0, 16);
          draw(g, sprites[27], gateSpots[n][0] - camX + 16, gateSpots[n][1] - camY, 16, 48, 0, 0, 1, 16);
        }

      }

      if (keyState == 0) {
        draw(g, sprites[31], keyX - camX - 4, keyY - camY - 8, 8, 8, 0, 0, 0, 8);
      }

    }
  }

  /**
   * Draws one level frame in layers and advances the lift and the fade. Enemies and drops are
   * updated in the same calls that draw them.
   */
  private final void renderFrame(Graphics g) {

    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);

    if (levelId == 0x0b) {
      if (leverPulled == 1) {
        drawTiles(g, 992, 448, 3, 3, -32);
      } else {
        drawTiles(g, 992, 448, 3, 3, 0);
      }
    } else if (levelId == 0x1f) {

      // liftTarget is 5 px for each of switches 5 to 9 that is on, and 48 when all five are;
      // liftLevel moves 1 px towards it every 4 animTicks.
      this.liftTarget = (this.switchStates[5][2] +
                       this.switchStates[6][2] +
                       this.switchStates[7][2] +
                       this.switchStates[8][2] +
                       this.switchStates[9][2]) * 5;

      if (this.liftTarget == 25) {
        this.liftTarget = 48;
      }

      if ((this.animTick & 3) == 0) {
        if (this.liftLevel < this.liftTarget) {
          this.liftLevel++;
        }
        if (this.liftLevel > this.liftTarget) {
          this.liftLevel--;
        }
      }

      if (stage == 19) {
        drawTiles(g, 448, 816, 4, 4, -this.liftLevel);
      }
    }

    drawMap(g, camX, camY, 0);
    drawWorld(g);
    drawPlayer(g);
    updateEnemies(g);
    updateDrops(g);
    drawObjects(g);
    if (levelId == 0x0b) {
      drawHud(g, 0);
    } else {
      drawHud(g, 1);
    }

    // Fades move by 576 / frameRate = 64 alpha per tick at 9, so a full fade takes 4 ticks.
    if (fadeDir == 1) {
      fadeAlpha += 576 / frameRate;
      if (fadeAlpha >= 255) {
        fadeAlpha = 255;
        fadeDir = 0;
      }
    }

    if (fadeDir == -1) {
      fadeAlpha -= 576 / frameRate;
      if (fadeAlpha <= 0) {
        fadeAlpha = 0;
        fadeDir = 0;
      }
    }

    if (fadeAlpha != 0) {
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      g.setClip(0, 0, getWidth(), getHeight());
      // Black, with fadeAlpha in the top byte, over the whole screen.
      dg.setARGBColor(fadeAlpha << 24);
      g.fillRect(0, 0, 128, 128);
    }
  }

  private final int absVal(int v) {
    if (v < 0) {
      return -v;
    }
    return v;
  }

  /**
   * Moves the 128 px view so that (targetX, targetY) sits at its centre. Mode 1 snaps, mode 2 pans
   * 8 px per call until within 8 px, and other modes move halfway each call: camX 100 heading for
   * a target of 264 (view x 200) becomes 150. The result is clamped to the region.
   */
  private final void moveCamera(int targetX, int targetY, int mode) {
    int oldX = camX;
    int oldY = this.camY;

    this.cameraStill = 1;
    // X
    int tx = targetX - 64;
    if (mode == 1) {
      camX = tx;
    } else if (mode == 2) {
      if (absVal(tx - camX) > 8) {
        if (tx > camX) {
          camX += 8;
        } else {
          camX -= 8;
        }
      }
    } else {
      camX = camX + tx >> 1;
    }
    // The minimum is applied last, so it wins when a region is narrower than 128 px.
    if (camX > camMaxX - 128) {
      camX = camMaxX - 128;
    }
    if (camX < camMinX) {
      camX = camMinX;
    }
    if (oldX != camX) {
      this.cameraStill = 0;
    }
    // Y
    int ty = targetY - 64;
    if (mode == 1) {
      this.camY = ty;
    } else if (mode == 2) {
      if (absVal(ty - this.camY) > 8) {
        if (ty > this.camY) {
          this.camY += 8;
        } else {
          this.camY -= 8;
        }
      }
    } else {
      this.camY = this.camY + ty >> 1;
    }
    if (this.camY > camMaxY - 128) {
      this.camY = camMaxY - 128;
    }
    if (this.camY < camMinY) {
      this.camY = camMinY;
    }
    if (oldY != this.camY) {
      this.cameraStill = 0;
    }
  }

  /**
   * Copies the player and enemy states into the save fields, but only during a level (mode 2);
   * writeSave then stores them.
   */
  private final void saveState() {
    if (mode != 2) {
      return;
    }

    savedPlayerX = player.x;
    savedPlayerY = player.y;
    savedLastX = player.lastX;
    savedLastY = player.lastY;
    savedVelX = player.velX;
    savedVelY = player.velY;
    savedFacing = player.facing;
    savedSword = player.hasSword;
    for (int n = 0; n < enemyCount; n++) {
      enemyAlive[n] = enemies[n].state;
    }
    this.savedStage = this.stage;
  }

  /**
   * Writes all saved ints to record 1 of the "Gsave" store: 76 ints, or 304 bytes, in a fixed
   * order that readSave must match field for field. If record 1 does not exist yet, setRecord
   * fails and addRecord creates it; in a new store it gets id 1. Failures are dropped without
   * notice.
   */
  private final void writeSave() {
    byte[] data;

    try {

      try {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(size);
        dos.writeInt(strLength);
        dos.writeInt(levelId);
        dos.writeInt(soundOn);
        dos.writeInt(savedCheck);
        dos.writeInt(health);
        dos.writeInt(savedPlayerX);
        dos.writeInt(savedPlayerY);
        dos.writeInt(savedLastX);
        dos.writeInt(savedLastY);
        dos.writeInt(savedVelX);
        dos.writeInt(savedVelY);
        dos.writeInt(savedFacing);
        dos.writeInt(leverPulled);
        dos.writeInt(savedSword);
        for (int i = 0; i < enemyCount; i++) {
          dos.writeInt(enemyAlive[i]);
        }
        for (int i = 0; i < 3; i++) {
          dos.writeInt(blockSpots[i][0]);
          dos.writeInt(blockSpots[i][1]);
        }
        for (int i = 0; i < 4; i++) {
          dos.writeInt(gateSpots[i][0]);
          dos.writeInt(gateSpots[i][1]);
        }
        for (int i = 0; i < 5; i++) {
          dos.writeInt(triggered[i]);
          dos.writeInt(collected[i]);
        }
        dos.writeInt(this.cutsceneDone);
        dos.writeInt(this.bossPhase);
        dos.writeInt(this.keyState);
        dos.writeInt(this.bosonFreed);
        dos.writeInt(this.liftLevel);
        dos.writeInt(this.liftTarget);
        dos.writeInt(this.savedStage);
        for (int i = 0; i < 10; i++) {
          dos.writeInt(this.switchStates[i][2]);
        }
        dos.writeInt(this.ambushShown);
        dos.writeInt(this.arelianoMet);
        dos.writeInt(this.governorShown);
        dos.writeInt(this.trapState);
        dos.writeInt(this.liftOffset);
        dos.writeInt(this.gameStarted);

        data = bos.toByteArray();
        dos.close();

      } catch (IOException ioe) {
        // An encoding failure skips the store write, through the outer handler.
        throw new RecordStoreException();
      }

      try {
        rs = RecordStore.openRecordStore("Gsave", true);
      } catch (RecordStoreException rse) {
        return;
      }

      try {
        rs.setRecord(1, data, 0, data.length);
      } catch (RecordStoreException rse) {

        try {
          rs.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
        }
      }

      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
        rs = null;
      }

    } catch (RecordStoreException rse) {
    }
  }

  /**
   * Reads record 1 of "Gsave" back in writeSave's order, creating the store if needed. With no
   * record (a first start), getRecord throws and every field keeps its initial value; a shorter
   * record stops at the first missing int and leaves the remaining fields unchanged.
   */
  private final void readSave() {
    byte[] data = null;

    try {

      rs = RecordStore.openRecordStore("Gsave", true);

      data = rs.getRecord(1);

      if (data != null) {
        try {

          ByteArrayInputStream bis = new ByteArrayInputStream(data);
          DataInputStream dis = new DataInputStream(bis);
          size = dis.readInt();
          strLength = dis.readInt();
          savedLevel = levelId = dis.readInt();
          soundOn = dis.readInt();
          savedCheck = dis.readInt();
          health = dis.readInt();
          savedPlayerX = dis.readInt();
          savedPlayerY = dis.readInt();
          savedLastX = dis.readInt();
          savedLastY = dis.readInt();
          savedVelX = dis.readInt();
          savedVelY = dis.readInt();
          savedFacing = dis.readInt();
          leverPulled = dis.readInt();
          savedSword = dis.readInt();
          for (int i = 0; i < enemyCount; i++) {
            enemyAlive[i] = dis.readInt();
          }
          for (int i = 0; i < 3; i++) {
            blockSpots[i][0] = dis.readInt();
            blockSpots[i][1] = dis.readInt();
          }
          for (int i = 0; i < 4; i++) {
            gateSpots[i][0] = dis.readInt();
            gateSpots[i][1] = dis.readInt();
          }
          for (int i = 0; i < 5; i++) {
            triggered[i] = dis.readInt();
            collected[i] = dis.readInt();
          }
          cutsceneDone = dis.readInt();
          bossPhase = dis.readInt();
          keyState = dis.readInt();
          bosonFreed = dis.readInt();
          liftLevel = dis.readInt();
          liftTarget = dis.readInt();
          savedStage = dis.readInt();

          for (int i = 0; i < 10; i++) {
            switchStates[i][2] = dis.readInt();
          }
          ambushShown = dis.readInt();
          arelianoMet = dis.readInt();
          governorShown = dis.readInt();
          trapState = dis.readInt();
          liftOffset = dis.readInt();
          gameStarted = dis.readInt();

          dis.close();

        } catch (IOException ioe) {
        }
      }
    } catch (RecordStoreException rse) {
    }
    if (rs != null) {
      try {
        rs.closeRecordStore();
      } catch (RecordStoreException rse) {
      }
      rs = null;
    }
  }

  /**
   * Linear congruential step with int overflow wrapping; the result is the seed's upper bits,
   * reduced to -32767 .. 32767. Callers test & 1, or % frameRate == 1, which a negative result
   * never meets.
   */
  private final int nextRandom() {
    randomSeed = randomSeed * 1103515245 + 12345;
    int r = randomSeed / 65536;
    r = r % 32768;
    return r;
  }

  /**
   * Draws lines rows of eight 16 px box tiles across the full width, from the top. The last row
   * uses the edge tiles; with style 1 the first row uses them too, flipped vertically, which
   * frames a full box.
   */
  private final void drawTextBox(Graphics g, int lines, int style) {

    for (int n = 0; n < lines; n++) {
      int x = 0;
      if (n == 0 && style == 1) {
        x = 2;
      }
      for (int col = 0; col < 8; col++) {
        byte id = boxTiles[0][col];

        if (n == lines - 1) {
          id = boxTiles[1][col];
        }

        if (n == 0 && style == 1) {
          id = boxTiles[1][col];
        }

        draw(g, sideSprite, col << 4, n << 4, 16, 16, id << 4, 0, x, 160);
      }
    }
  }

  /**
   * Falling drops of level 0x16. A waiting drop starts when (frameCount + 11n) & 63 is 1, so each
   * one starts once every 64 ticks, staggered by 11.
   */
  private final void updateDrops(Graphics g) {
    if (levelId != 0x16) {
      return;
    }

    // drops rows are {x, y, fall speed, phase} with 8-bit fixed point. Phase 0 is waiting, 1 is
    // falling, and 2 to 3 are the splash frames. Phase 3 resets the drop.
    for (int n = 0; n < dropCount; n++) {
      if (drops[n][3] != 0) {

        // The speed is added to y twice per tick at frameRate 9 (times 18 / frameRate).
        drops[n][1] += drops[n][2] * 18 / frameRate;

        // Touching the player (within 14 px both ways) resets the drop and costs 1 health, with a
        // knockback against the player's facing.
        if ((absVal(player.x - drops[n][0]) >> 8) < 14 &&
            (absVal(player.y - drops[n][1]) >> 8) < 14) {

          drops[n][1] = dropSpots[n][1] << 8;
          drops[n][2] = 0;
          drops[n][3] = 0;

          if (player.facing == 1) {
            player.velX = -1024;
          } else {
            player.velX = 1024;
          }
          player.velY = -5120;
          player.jumping = 1;
          player.climbing = 0;
          player.hurt = 1;
          player.attackTimer = 0;
          health--;
        } else {

          if (drops[n][3] == 1) {

            // A falling drop gains 512 per tick at 9. Landing on a solid cell snaps y to the top
            // of its row (index >> 7 is the row on the 128-column map) and starts the splash.
            drops[n][2] += 4608 / frameRate;

            int hit;
            if ((hit = probeSolid(drops[n][0] >> 8, drops[n][1] >> 8, 4, 4, 16)) != -1) {
              drops[n][1] = (hit >> 7 << 4) << 8;
              drops[n][2] = 0;
              drops[n][3] = 2;
            }
          } else if (animTick != lastAnimTick) {
            // Splash phases 2 and 3 last one animTick each.
            drops[n][3]++;
          }

          // The sprite column is phase - 1: the drop itself in phase 1, then the splash frames.
          int frame = drops[n][3] - 1;

          draw(g, sprites[17],
              (drops[n][0] >> 8) - camX,
              (drops[n][1] >> 8) - camY - 4,
              8, 8,
              frame << 3, 0, 0, 24);

          if (drops[n][3] == 3) {
            drops[n][3] = 0;
            drops[n][1] = dropSpots[n][1] << 8;
          }
        }
      } else if ((frameCount + (n * 11) & 63) == 1) {
        drops[n][3] = 1;
      }
    }
  }

  /**
   * Updates, moves and draws every used enemy slot. State 1 is alive, -1 is dying (falling through
   * the floor until 160 px below the view top), and 0 is gone and skipped. Per slot: facing,
   * chase, attack timing and choice, damage to the player, damage from the player, spike tiles,
   * movement with collision, then drawing by type.
   */
  private final void updateEnemies(Graphics g) {
    int chasing = 0;
    for (int n = 0; n < worldEnemyCounts[worldIndex]; n++) {

      if (enemies[n].state == 0) {
      } else {

        // Falling 8 px or more below the spawn point marks an enemy as dying.
        if ((enemies[n].y - enemies[n].spawnY >> 8) >= 8) {
          enemies[n].state = -1;
        }

        if (enemies[n].state > 0) {
          if (enemies[n].x < player.x) {
            enemies[n].facing = 1;
          } else {
            enemies[n].facing = 0;
          }
        }

        // Only the first eligible enemy in slot order chases each frame: same foot row, within 64
        // px, not hurt and not type 4. It stops while the player attacks with reach or is within 8
        // px.
        if (chasing != 0 ||
            (player.y >> 8) != (enemies[n].y >> 8) ||
            (absVal(player.x - enemies[n].x) >> 8) >= 64 ||
            enemies[n].hurt != 0 ||
            enemies[n].type == 4) {

        } else {

          chasing = 1;
          if (enemies[n].type == 3 || enemies[n].type == 2) {
            if (enemies[n].facing == 1) {
              enemies[n].velX = 620;
            } else {
              enemies[n].velX = -620;
            }
          } else {
            if (enemies[n].facing == 1) {
              enemies[n].velX = 420;
            } else {
              enemies[n].velX = -420;
            }
          }
          if (player.attackTimer != 0 && player.attackReach != 0) {
            enemies[n].velX = 0;
          }

          if ((absVal(player.x - enemies[n].x) >> 8) < 8) {
            enemies[n].velX = 0;
          }

        }

        // Attack timers count down per animTick; the long attack of type 3 ends at 10, so it runs
        // 10 ticks.
        if (enemies[n].attackTimer != 0 && animTick != lastAnimTick) {
          enemies[n].attackTimer--;
          if (enemies[n].attackTimer == 10) {
            enemies[n].attackTimer = 0;
          }
        }

        // Starting an attack. Close means within 8 px on the same row, or within 32 px and 1 to 15
        // px above or below. A random chance, closeness, or idleTimer past attackDelay starts an
        // attack, and each attack gets a new attackId.
        if (dialogStep == 0 &&
            player.hurt == 0 &&
            enemies[n].hurt == 0) {

          int close = 0;
          int dy = absVal((player.y >> 8) - (enemies[n].y >> 8));

          if (absVal((player.x >> 8) - (enemies[n].x >> 8)) < 8 &&
              dy == 0) {

            close = 1;
          }

          if (absVal((player.x >> 8) - (enemies[n].x >> 8)) < 32 &&
              dy < 16 &&
              dy != 0) {

            close = 1;
          }

          if (enemies[n].attackTimer == 0) {

            if (nextRandom() % frameRate == 1 ||
                close != 0 ||
                enemies[n].idleTimer > enemies[n].attackDelay) {

              if (enemies[n].type == 0) {
                enemies[n].attackTimer = 2;
              } else if (enemies[n].type == 3) {

                enemies[n].attackTimer = 3;
                if ((nextRandom() & 1) == 0) {
                  enemies[n].attackTimer = 20;
                }
              } else {
                enemies[n].attackTimer = 3;
              }

              enemies[n].attackId = attackSeq++;
              enemies[n].idleTimer = 0;
            } else {
              enemies[n].idleTimer++;

            }
          }
        }

        // A running attack hits when the player is within 16 px vertically, in front, closer than
        // attackRange, alive, off any ladder, and not already hit by this attackId. The same row
        // costs 1 health, otherwise 3, and types above 1 take 1 more: a type 2 on the same row
        // costs 2.
        if (player.ledgeTimer == 0 &&
            player.hurt == 0 &&
            enemies[n].attackTimer != 0 &&
            player.ladderTile == -1) {

          int distance = absVal(player.x - enemies[n].x) >> 8;
          if (absVal((player.y >> 8) - (enemies[n].y >> 8)) < 16 &&
              (player.x < enemies[n].x && enemies[n].facing == 0 || player.x > enemies[n].x && enemies[n].facing == 1)
              && health != 0 &&
              distance < enemies[n].attackRange &&
              player.lastHitId != enemies[n].attackId) {

            player.lastHitId = enemies[n].attackId;

            if (absVal((player.y >> 8) - (enemies[n].y >> 8)) == 0) {
              health--;
            } else {
              health -= 3;
            }

            if (enemies[n].type > 1) {
              health--;
            }

            player.hurt = 1;
            player.jumping = 1;
            player.walkFrame = 0;
            if (player.x < enemies[n].x) {
              player.velX = -1792;
            } else {
              player.velX = 1792;
            }
            player.velY = -2560;
          }
        }

        // A player attack lands when the point attackReach px in front of the player is within w
        // of the enemy's x on the same row. A hurt enemy cannot be hit again until it lands.
        if (enemies[n].hurt != 0 || player.attackTimer == 0) {

        } else {

          int hitX;
          if (player.facing == 0) {
            hitX = (player.x >> 8) - player.attackReach;
          } else {
            hitX = (player.x >> 8) + player.attackReach;
          }

          if (player.y >> 8 == enemies[n].y >> 8 &&
              hitX >= (enemies[n].x >> 8) - enemies[n].w &&
              hitX <= (enemies[n].x >> 8) + enemies[n].w) {

            // With hp left (or always, for type 3), the enemy is knocked back and loses 1 hp, or 3
            // for a punch (timer below 4), floored at 0: hp 4 after a punch becomes 1. At hp 0 it
            // starts dying instead.
            if (enemies[n].hp != 0 || enemies[n].type == 3) {

              if (player.facing == 0) {
                enemies[n].velX = -1280;
              } else {
                enemies[n].velX = 1280;
              }
              if (enemies[n].type == 4) {
                enemies[n].velX = 0;
              }
              enemies[n].velY = -3072;
              enemies[n].hurt = 1;
              enemies[n].hp--;
              if (player.attackTimer < 4) {
                enemies[n].hp -= 2;
                if (enemies[n].hp < 0) {
                  enemies[n].hp = 0;
                }
              }
            } else {

              enemies[n].state = -1;
              if (player.facing == 0) {
                enemies[n].velX = -2048;
              } else {
                enemies[n].velX = 2048;
              }
              enemies[n].velY = -6656;
            }
          }
        }

        // While the player is on a ladder, enemies stand still horizontally.
        if (player.ladderTile != -1) {
          enemies[n].velX = 0;
        }

        // Spike tiles 18 and 19 in the enemy's cell mark it as dying and throw it left or right.
        if (enemies[n].state > 0) {
          int tile = (enemies[n].y >> 8 >> 4 << mapShift) + (enemies[n].x >> 8 >> 4);

          if (tile > 0 && tile <= 4096 &&
              tileMap[tile] == 18) {
            enemies[n].state = -1;
            enemies[n].velX = -1024;
            enemies[n].velY = -5120;
          }

          if (tile > 0 && tile <= 4096 &&
              tileMap[tile] == 19) {

            enemies[n].state = -1;
            enemies[n].velX = 1024;
            enemies[n].velY = -5120;
          }
        }

        // Dying enemies are removed once they are 160 px below the view top; until then they keep
        // falling.
        if (enemies[n].state == -1 &&
            (enemies[n].y >> 8) - camY >= 160) {
          enemies[n].state = 0;
        } else {

          // Gravity adds 2048 (8 px) per tick up to 48 px, and enemies move by their full velocity
          // each tick.
          enemies[n].velY += 2048;
          if (enemies[n].velY > 12288) {
            enemies[n].velY = 12288;
          }

          enemies[n].lastX = enemies[n].x;
          enemies[n].lastY = enemies[n].y;
          enemies[n].x += enemies[n].velX;

          // Collision uses the enemy's body box, centred half its height above the feet. A blocked
          // move is replayed in 4 steps of an eighth of the move each; dying enemies skip
          // collision and fall through.
          if (enemies[n].state != -1 &&
              probeSolid(enemies[n].x >> 8, (enemies[n].y >> 8) - (enemies[n].h >> 1), enemies[n].bodyHalfWidth, (enemies[n].h >> 1) - 1, 16) != -1) {

            enemies[n].x = enemies[n].lastX;
            enemies[n].velX >>= 2;
            for (int k = 0; k < 4; k++) {
              enemies[n].x += enemies[n].velX >> 1;

              if (probeSolid(enemies[n].x >> 8, (enemies[n].y >> 8) - (enemies[n].h >> 1), enemies[n].bodyHalfWidth, (enemies[n].h >> 1) - 1, 16) != -1) {
                enemies[n].x = enemies[n].lastX;
                k = 99;
              }

              enemies[n].lastX = enemies[n].x;
            }
            enemies[n].velX <<= 2;
          }

          enemies[n].y += enemies[n].velY;
          // Vertical collision works the same way; touching ground or a ceiling stops the enemy
          // and clears hurt.
          if (enemies[n].state != -1 &&
              probeSolid(enemies[n].x >> 8, (enemies[n].y >> 8) - (enemies[n].h >> 1), enemies[n].bodyHalfWidth, (enemies[n].h >> 1) - 1,
                  16) != -1) {

            enemies[n].y = enemies[n].lastY;

            enemies[n].velY >>= 2;
            for (int k = 0; k < 4; k++) {
              enemies[n].y += enemies[n].velY >> 1;
              if (probeSolid(enemies[n].x >> 8, (enemies[n].y >> 8) - (enemies[n].h >> 1), enemies[n].bodyHalfWidth, (enemies[n].h >> 1) - 1, 16) != -1) {
                enemies[n].y = enemies[n].lastY;
                k = 99;
              }
              enemies[n].lastY = enemies[n].y;
            }

            enemies[n].velX = 0;
            enemies[n].velY = 0;
            enemies[n].hurt = 0;
          }

          // Type 0 uses 16 px frames on sprite 12: walking alternates with the parity of x, frame
          // 2 while attacking, frame 3 while hurt or dying.
          if (enemies[n].type == 0) {
            int k = enemies[n].x >> 8 & 1;
            if (enemies[n].attackTimer != 0) {
              k = 2;
            }

            if (enemies[n].hurt != 0 || enemies[n].state == -1) {
              k = 3;
            }

            draw(g, sprites[12], (enemies[n].x >> 8) - camX - 8, (enemies[n].y >> 8) - camY - enemies[n].h, 16, 32, k << 4, 0, enemies[n].facing, 64);
          } else if (enemies[n].type == 1) {
            // Type 1 uses 32 px body frames plus a sword from enemySwords; the last attack pose (k
            // 5) flips the sword vertically.
            int k = (enemies[n].x >> 8 & 1) + 1;
            if (enemies[n].attackTimer != 0) {
              k = 6 - enemies[n].attackTimer;
              if (k > 4) {
                k = 4;
              }
            }
            if (enemies[n].hurt != 0 || enemies[n].state == -1) {
              k = 2;
            }

            if (sprites[13] != null) {
              draw(g, sprites[13], (enemies[n].x >> 8) - camX - 16, (enemies[n].y >> 8) - camY - enemies[n].h, 32, 32, k << 5, 0, enemies[n].facing ^ 1, 160);
            }
            int swordFlip = 0;

            if (enemies[n].attackTimer != 0) {
              k = 6 - enemies[n].attackTimer;
              if (k == 5) {
                swordFlip = 2;
              }
            }
            byte rect = enemySwords[k][0];
            byte swordSrcX = spriteRects[rect][0];
            byte swordSrcY = spriteRects[rect][1];
            int swordW = spriteRects[rect][2] - spriteRects[rect][0];
            int swordH = spriteRects[rect][3] - spriteRects[rect][1];
            int swordX = enemySwords[k][1];
            byte swordY = enemySwords[k][2];
            if (enemies[n].facing == 0) {
              swordX = 32 - swordW - swordX;
            }
            draw(g, sprites[8], (enemies[n].x >> 8) - camX - 16 + swordX, (enemies[n].y >> 8) - camY - enemies[n].h + swordY, swordW, swordH, swordSrcX, swordSrcY, (enemies[n].facing ^ 1) + swordFlip, 128);
          } else if (enemies[n].type == 2) {
            // Type 2 appears only in region 24, where loadSprites loads its sheet; its frame row
            // alternates every 4 px of movement.
            int k = 4;
            if (enemies[n].facing == 0) {
              k = -4;
            }

            int row = enemies[n].x >> 10 & 1;
            if (enemies[n].attackTimer != 0) {
              row = 2;
            }

            if (stage == 24) {
              draw(g, sprites[30], (enemies[n].x >> 8) - camX - 28 + k, (enemies[n].y >> 8) - camY - enemies[n].h, 56, 40, 0, row * 40, enemies[n].facing ^ 1, 56);
            }
          } else if (enemies[n].type == 3) {
            // Type 3 is drawn only in region 19 and records its position in guardX and guardY.
            int k = (enemies[n].x >> 8 & 1) + 1;
            if (enemies[n].hurt != 0) {
              k = 1;
            }

            if (enemies[n].attackTimer != 0) {
              k = 3;
              if (enemies[n].attackTimer > 10) {
                k = 4 + (enemies[n].attackTimer & 1);
              }
            }

            if (stage == 19) {
              draw(g, sprites[25], (enemies[n].x >> 8) - camX - 16, (enemies[n].y >> 8) - camY - enemies[n].h, 32, 32, 0, k << 5, enemies[n].facing, 32);
            }

            this.guardX = enemies[n].x >> 8;
            this.guardY = enemies[n].y >> 8;
          } else if (enemies[n].type == 4) {
            // Type 4 is drawn in region 24 only: frame 1 at timer 3, then frame 2, which adds a 32
            // x 8 reach strip drawn 32 px ahead.
            int k = 0;
            if (enemies[n].attackTimer != 0) {
              if (enemies[n].attackTimer == 3) {
                k = 1;
              } else {
                k = 2;
              }
            }

            if (stage == 24) {
              draw(g, sprites[28], (enemies[n].x >> 8) - camX - 16, (enemies[n].y >> 8) - camY - enemies[n].h, 32, 32, 0, k << 5, enemies[n].facing, 32);
              if (k == 2) {
                int reachX = 32;
                if (enemies[n].facing == 0) {
                  reachX = -32;
                }

                draw(g, sprites[28], (enemies[n].x >> 8) - camX - 16 + reachX, (enemies[n].y >> 8) - camY - 29, 32, 8, 0, 96, enemies[n].facing, 32);
              }
            }
          }

          // A hit never marks type 3 as dying; it is removed here once its hp is 0 and it has
          // landed.
          if (enemies[n].type == 3 && enemies[n].hp == 0 && enemies[n].hurt == 0) {
            enemies[n].state = 0;
          }

        }
      }
    }
  }
}
