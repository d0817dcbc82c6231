/*
 * Runs the whole game on one full-screen MIDP canvas. The run loop requests a repaint about every
 * 80 ms, and each paint first turns raw key events into per-frame edges and then calls
 * updateState, a switch on currentState that draws one screen and may move to another state.
 * Loading states read mostly packed resource files (a count, a table of end offsets, then data),
 * build images from compact palette records, and fill the static map, sprite, script and string
 * tables that gameplay and drawing share. During play renderWorld moves the camera, pages
 * map-linked sprites in and out, draws the map through a wrapping tile cache, advances and draws
 * sprites, and then draws the HUD. Almost all state is static and shared; phaseCounter counts
 * frames within a state, and code that sets it to -1 relies on paint incrementing it afterwards,
 * so the next state starts at frame 0.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
  extends Canvas
  implements Runnable
{

  /**
   * First unsigned short of the stage header in /p.bin, read by loadLevelHeader.
   */
  private static int levelTypeCount;

  /**
   * Tile sheet drawn for the front map layer (odd bytes of mapTileData). loadImages loads it and
   * unloadLevel drops it, so the next stage reloads its own pair.
   */
  static Image tileSheetA;

  /**
   * Tile sheet for the back map layer (even bytes of mapTileData), taken from the /mp.bin entry
   * after tileSheetA's.
   */
  static Image tileSheetB;

  /**
   * Tiles per row in tileSheetA (image width / 8). Tile n sits at column n % columns and row n /
   * columns, so with 16 columns tile 37 is at pixel (40, 16).
   */
  private static int tileSheetAColumns;

  /**
   * Tiles per row in tileSheetB, used the same way for back-layer tiles.
   */
  private static int tileSheetBColumns;

  /**
   * Image sized to a map-linked record's box. loadMap creates it for a type-2 record with subtype
   * up to 2 and a positive byte 13, and renderMap draws it over the selected sprite's area.
   */
  static Image mapCacheImage;

  /**
   * Two bytes per map cell: the back layer is at the even index and the front layer at the odd
   * one. The low 7 bits pick a tile, 0x7F means no tile, and the high bit asks for a mirrored
   * draw.
   */
  public static byte[] mapTileData;

  /**
   * Per-tile attributes indexed by the 7-bit tile number. The high nibble is the collision shape
   * read by isActorOnScreen and the low nibble is what getTileCost returns.
   */
  public static byte[] mapAttrData;

  /**
   * Map width in 8-pixel tiles. getTileIndex rejects x outside 0..mapWidth-1, and updateCamera
   * clamps the view to mapWidth * 8 - 128.
   */
  static int mapWidth;

  /**
   * Map height in tiles, used like mapWidth for rows and for the 98-pixel view height.
   */
  static int mapHeight;

  /**
   * 136x136 image with two users: renderMap keeps a wrapping tile cache in it and drawOptionMenu
   * renders menu rows into it. This is why drawOptionMenu marks the tile cache dirty.
   */
  private static Image offscreenImage;

  /**
   * Graphics of offscreenImage. updateTileCache draws through it directly, and drawOptionMenu
   * swaps it into screenGraphics while building a menu.
   */
  private static Graphics offscreenGraphics;

  /**
   * Wrap width of the tile cache. 136 pixels is 17 tiles, one more than the 128-pixel view, so a
   * partly scrolled tile column still fits.
   */
  private static int bufferWidth;

  /**
   * Wrap height of the tile cache. It also sets the length of the running dash cycle in
   * drawOptionMenu.
   */
  private static int bufferHeight;

  /**
   * First tile column held in the cache. Together with the other three bounds it tells renderMap
   * which rows and columns are new after a scroll.
   */
  private static int cacheMinX;

  private static int cacheMinY;

  private static int cacheMaxX;

  private static int cacheMaxY;

  /**
   * Forces renderMap to rebuild the whole 17x17 tile area before drawing. It is set on page
   * changes, camera snaps, new tile sheets and menu redraws.
   */
  static boolean tileCacheDirty;

  /**
   * Pixel rectangle (left, top, right, bottom). Back-layer tiles and collisions strictly inside it
   * are skipped while tileCacheEnabled is false.
   */
  static short[] mapBounds;

  /**
   * When false, updateTileCache leaves out back-layer tiles inside mapBounds and isActorOnScreen
   * ignores tile hits there. renderMap clears it only around its own nested call.
   */
  static boolean tileCacheEnabled = true;

  /**
   * Compared with selectedSpriteIndex: renderMap takes the mapCacheImage path only when both are
   * equal and not -1.
   */
  static int cachedSpriteIndex = -1;

  /**
   * Slot of the selected map-linked sprite, or -1. renderWorld resets it when that sprite is paged
   * out.
   */
  static int selectedSpriteIndex = -1;

  /**
   * Set by hideNotify and cleared by showNotify. While it is set the run loop only yields and no
   * frame is painted.
   */
  static boolean paused;

  /**
   * Current stage, 0 to 7. It picks the /c.bin, /p.bin and /mp.bin entries, the stage bit tested
   * in resourceTable, the music and the title string 173 + stageIndex.
   */
  public static int stageIndex;

  /**
   * The stage's record block from /c.bin: a 2-byte record count, then records that each begin with
   * a 2-byte length of the rest.
   */
  static byte[] spriteData;

  /**
   * Number of map-linked records. Sprite slots below it mirror records; the 15 slots from it
   * onward are a pool.
   */
  static int spriteCount;

  /**
   * Live sprites, spriteCount + 15 slots. A null entry is a record that is paged out or a free
   * pool slot.
   */
  static Sprite[] sprites;

  /**
   * Pixel box (left, top, right, bottom) of each record, built by loadMap and tested by
   * isSpriteVisible.
   */
  static short[][] spriteBounds;

  /**
   * Start of each record inside spriteData. Sprite.load and unload receive it together with the
   * array.
   */
  static int[] spriteDataOffsets;

  /**
   * Play mode chosen on the three-row screen of state 21 and saved. A value of 2 turns on the
   * bonus rules in updateLoading, and 1 or more lengthens the banner countdown from 100 to 150
   * frames.
   */
  static int gameMode = 0;

  static boolean sfxEnabled = false;

  static boolean musicEnabled = true;

  static boolean hintsEnabled = true;

  /**
   * Row highlighted in the current menu. stepMenuSelection wraps it, and most menus reset it to 0
   * when first drawn.
   */
  static int menuSelection;

  /**
   * Main-menu row remembered when a row is chosen, so coming back to the main menu restores the
   * cursor.
   */
  static int savedMenuSelection;

  /**
   * Time base of the HUD clock in ms. Time spent loading, paused or in dialogs is added to it, so
   * those periods do not count.
   */
  static long elapsedTimeStart;

  /**
   * Time a pause, dialog or event script began. The difference to currentTime is later added to
   * elapsedTimeStart.
   */
  static long stageStartTime;

  /**
   * Seconds last shown on the HUD clock. State 11 copies it into scoreCounters[8] for the score
   * table.
   */
  static int lastSecondsShown;

  /**
   * Best total per stage 1 to 7, stored at stageIndex - 1 and saved as 16-bit values.
   */
  public static int[] bestScores = new int[7];

  public static int bonusMultiplier;

  /**
   * Checked when retrying: a positive value sets continueAvailable, so the next load keeps the
   * event flags.
   */
  public static int bonusCollected;

  public static int maxUnlockedStage;

  public static int selectedLevel;

  public static int continueCount;

  /**
   * One flag per event slot (96). An event whose slot is set skips its script straight to the end;
   * a fresh load without continueAvailable clears all of them.
   */
  public static byte[] levelUnlockFlags = new byte[96];

  /**
   * Marked when an event finishes. At the end of each load it starts as a copy of
   * levelUnlockFlags.
   */
  public static byte[] levelCompletedFlags = new byte[96];

  /**
   * When true, updateLoading keeps bonusCollected and both flag arrays. The menu paths that start
   * a stage fresh set it false.
   */
  public static boolean continueAvailable;

  /**
   * Time limit in seconds, compared with the HUD clock. A negative value means no limit;
   * updateLoading sets -1.
   */
  public static long lastActionTime;

  /**
   * Progress bar value 0 to 100 while loading. State 6 reuses it as a frame counter, and
   * runLevelEvents as the curtain height in 4-pixel steps.
   */
  public static int loadProgress;

  /**
   * Number of stages offered on stage select. It is saved and raised when a stage is cleared; 0
   * hides the second main-menu row.
   */
  public static int unlockedStageCount;

  public static boolean showBonusPrompt;

  /**
   * While set, state 11 counts bonusTicks down and enters state 13 on the frame it passes from 1
   * to 0.
   */
  public static boolean bonusTimerActive;

  /**
   * Frames left on the bonus countdown. addBonus starts it at 20 only when it is 0.
   */
  public static int bonusTicks;

  /**
   * Value 0 to 2 that selects the caption string 181 + bonusKind on the loading and pause screens.
   */
  public static int bonusKind;

  /**
   * Set once the four-key sequence on the main menu is completed. It enables godMode, the
   * stage-unlock key on stage select and the double-tap stage skip in play.
   */
  public static boolean skipRequested;

  /**
   * Position in keyRepeatDelays. A press of the expected key advances it; any other press resets
   * it to 0.
   */
  public static int keyRepeatIndex;

  /**
   * Used as key masks, not times: the bits that mapKeyCode gives for key codes 49, 57, 55 and 51,
   * to be pressed in this order.
   */
  public static final int[] keyRepeatDelays = new int[] { 32, 8192, 2048, 128 };

  /**
   * The Graphics from the first paint, kept and reused for all drawing. drawOptionMenu briefly
   * swaps in offscreenGraphics.
   */
  public static Graphics screenGraphics;

  /**
   * Cleared only by confirming the exit screen. run then leaves its loop and destroys the MIDlet.
   */
  static boolean running = true;

  /**
   * Set at the end of paint, so run knows the requested frame has been drawn.
   */
  static boolean frameDone;

  /**
   * Frame count inside the current state. paint adds one after updateState, so a state that sets
   * -1 sees 0 on its next frame.
   */
  static int phaseCounter;

  /**
   * phaseCounter saved on pause. Resuming sets savedPhase - 1 so that the increment in paint lands
   * back on the saved value.
   */
  static int savedPhase;

  public static long currentTime;

  /**
   * State id dispatched by updateState.
   */
  public static int currentState;

  /**
   * State that confirmation, settings and help screens return to.
   */
  public static int previousState;

  /**
   * State interrupted by the pause menu, restored when play resumes from it.
   */
  public static int stateBeforePause;

  /**
   * Set in state 20 to skip the rest of an event script. While set, drawText draws nothing and
   * renderMap is skipped, and state 20 runs runLevelEvents in a loop until the script ends and
   * clears the flag.
   */
  public static boolean pauseRequested;

  /**
   * Set when a dialog's next state is 14. State 11 then switches to the stage-clear state 14 on
   * its next frame.
   */
  public static boolean resumeRequested;

  /**
   * String index shown by state 30. On confirmation it also decides the action (3, 117, 184, 185
   * or 186).
   */
  static int messageId;

  /**
   * Help page 0 to 2 in state 15; page 2 is the HUD legend.
   */
  static int menuOption = 0;

  /**
   * When set, updateCamera keeps page-bounded scrolling during scripted targets and allows
   * vertical scrolling in state 20.
   */
  static boolean cameraFreeLook = false;

  /**
   * Sprite followed when no scripted target is set. loadMap points it at the hero.
   */
  public static Sprite cameraSprite;

  /**
   * When 1, the camera may scroll across the whole map, and visibility tests use the exact view
   * instead of its 128-pixel page.
   */
  public static int followPlayerOverride = 0;

  /**
   * Left edge of the view in map pixels.
   */
  public static int cameraX = -1;

  /**
   * Top edge of the view in map pixels; the view is 98 pixels tall.
   */
  public static int cameraY = -1;

  /**
   * True when the last updateCamera call moved the view. renderWorld pages sprites only then or on
   * frame 0.
   */
  public static boolean cameraMoved;

  /**
   * Scripted camera target x in pixels (script byte times 8), or -1 to follow cameraSprite.
   */
  private static int cameraTargetIndex = -1;

  /**
   * Scripted camera target y in pixels.
   */
  private static int cameraTargetY;

  /**
   * Per-stage blocks read from /b1.bin entry 21: a count byte, a width byte, then count bytes, one
   * per 128-pixel page. Each page byte shifts the camera's vertical aim.
   */
  static byte[] mapIndexData;

  /**
   * Index into mapIndexData of the current page's byte, recomputed by computeMapIndex.
   */
  static int mapIndexCache = 2;

  /**
   * Sprite whose event script state 20 is running. Its typeId picks the script and its slotIndex
   * picks the flags.
   */
  public static Sprite currentEvent;

  /**
   * Number of event scripts read from /c.bin entry 8.
   */
  private static short dataRecordCount;

  /**
   * Event scripts. runLevelEvents counts repeats down inside these arrays, so each script is
   * consumed once per level load.
   */
  private static byte[][] dataRecords;

  /**
   * Script of the running event, or null between events.
   */
  private static byte[] eventScript;

  /**
   * Index of the first 8-byte record that still has repeats left.
   */
  private static int scriptCursor = 0;

  /**
   * Set by retrying from state 13. The next load keeps the clock and cumulative score totals, then
   * clears it.
   */
  public static boolean levelRetried;

  /**
   * Sprite built by loadMap from the type-8 record. Much of the camera, HUD and event code reads
   * it.
   */
  static Sprite heroSprite;

  /**
   * Alternates 0 and 1 each frame while Sprite.screenShake is set, and is applied as a vertical
   * translate to the world.
   */
  private static int shakeOffset;

  /**
   * Start of the five-step window drawn along the projectile preview, 0 to 9, advancing one step
   * per frame.
   */
  private static int sparkIndex;

  /**
   * Picture for the intro, freed when drawIntroFade reaches its last frame.
   */
  public static Image loadingImage;


  /**
   * Points per counted unit in the score table; row i weights the total in scoreCounters[i + 8].
   * Row 0 also gets 1500 added, so 200 seconds score 1300.
   */
  static final int[] scoreWeights = { -1, -3, -6, -5, -10, -15, -100, 10 };

  /**
   * Slots 0 to 7 collect the current frame's counts. State 11 adds them into slots 8 to 15, the
   * totals shown in the score table.
   */
  public static int[] scoreCounters = new int[16];

  /**
   * Set when slots 0 to 7 hold new counts, so state 11 folds them into the totals.
   */
  public static boolean scoresDirty;

  /**
   * 9 times the last weight, which is 90: the lowest value row 0 of the score table may show.
   */
  public static final int scoreBarMax = 9 * scoreWeights[7];

  /**
   * Sprite driving the dialog screen of state 19. Its phase goes 0 to 2 while opening, 3 while
   * showing text and 4 while closing.
   */
  public static Sprite currentDialog;

  /**
   * Dialog box size step, 0 to 5. Boxes are drawn at menuAnimStep / 5 of full size.
   */
  public static int menuAnimStep;

  /**
   * Offset into the current dialog string where the visible page starts.
   */
  public static int letterIndex;

  /**
   * Where drawText stopped after five lines, or equal to letterIndex when the page held all
   * remaining text.
   */
  public static int lastLetterIndex;

  /**
   * Frames left to show the hint string.
   */
  static int hintTimer;

  /**
   * String index of the hint. renderWorld draws it while hintTimer is positive.
   */
  static int hintIndex;

  /**
   * Pixel width of each font glyph: 102 entries unpacked from 51 bytes.
   */
  static byte[] glyphWidths;

  /**
   * Frame on which the current timed text started. 0 means the next drawText with textMode set
   * records the current frame.
   */
  public static int textLockState;

  /**
   * 0 draws all lines of a text at once; a positive value reveals one line every textMode frames.
   */
  public static int textMode;

  /**
   * Requests a full redraw of a screen's static parts; most states clear it after drawing.
   */
  private static boolean screenDirty;

  /**
   * Reused by drawOptionMenu as the bob offset of the main-menu arrows, the cursor x target and
   * the horizontal dash position.
   */
  private static int arrowOffsetX;

  /**
   * Y of the selected menu row, later reused as the dash position on the vertical cursor line.
   */
  private static int highlightY;

  /**
   * Current eased x of the vertical cursor line; also the outline offset on the main menu.
   */
  private static int cursorX;

  /**
   * Current eased y of the horizontal cursor line; also the outline offset on the main menu.
   */
  private static int cursorY;

  /**
   * Full-screen title picture: /b1.bin entry 20 for the splash, entry 19 for the main menu.
   */
  static Image titleImage;

  /**
   * Bits of HUD pieces to redraw this frame (0x80 panel, 0x40 portrait flash, 0x20 portrait, 0x10
   * alternate bar, 2 energy, 1 indicator). 175 requests a full redraw, and drawHud clears the
   * field.
   */
  public static int hudFlags;

  /**
   * HUD combo meter size, 1 to 4. The scrolling text screen reuses it as the top of its clip.
   */
  static int comboLength;

  /**
   * phaseCounter value when the combo meter started, compared in drawHud.
   */
  static long comboStartTime;

  /**
   * Remaining portrait flash frames. The scrolling text screen reuses it for the y where its text
   * ended.
   */
  static int flashFrames;

  /**
   * True while drawHud runs; it lowers the vertical cull limit of drawClippedImage from 128 to
   * 116.
   */
  static boolean hudDrawing;

  /**
   * HUD atlas, set from spriteImages[3][0] once all sprite images are loaded.
   */
  public static Image hudImage;

  /**
   * Font strip that drawText blits from. Code swaps it with other entries of fontImages and
   * restores it.
   */
  public static Image fontImage;

  /**
   * Five versions of the font from /b1.bin entry 0, differing only in palette.
   */
  public static Image[] fontImages;

  /**
   * First 0xF000 bytes of /b1.bin data, the source of sprite images while they load; freed when
   * loading ends.
   */
  static byte[] levelData;

  /**
   * 23 slots of frame arrays built from resourceTable entries.
   */
  public static Image[][] spriteImages = new Image[23][];


  /**
   * Each entry's bit layout is read in loadSpriteImages.
   */
  static final int[] resourceTable = new int[]
  { -1962735873, -1962670568, -1979513089, -1979447784, -2113862913, 50397951, 83952383, 67174945, -2046754049, 117506815, -2013199617,
    -1996422538, -1946090910, -1929313684, -1912536552, -1895759358, -1878981889, -1862204925, 302056071 };

  /**
   * Definitions from /a.bin, reset at each level start. Entry 17 draws dialog portraits and entry
   * 2 the HUD collect icon.
   */
  static Dialog[] spriteDefs;

  /**
   * After loadMap, entry t holds how many map records have a type below t.
   */
  static byte[] spriteIndexTable;

  /**
   * All text from /s.bin.
   */
  public static String[] strings;

  /**
   * Save record image: bytes 0 to 13 hold seven 16-bit scores low byte first, byte 14 the unlocked
   * count, byte 15 gameMode, and byte 16 a flag written at stage 7.
   */
  public static byte[] saveBuffer = new byte[800];

  /**
   * Bit of the most recent key held, from mapKeyCode. keyPressed replaces it, so only one key is
   * tracked as held.
   */
  public static int keysDown;

  /**
   * Bits that went down since the previous frame, computed by updateKeyEdges.
   */
  public static int keysPressed;

  /**
   * Bits that went up since the previous frame.
   */
  public static int keysReleased;

  /**
   * Bit of a key tapped twice within four frames; set for a single frame.
   */
  public static int keysJustReleased;

  /**
   * Key bit of the last press, kept to detect a second tap.
   */
  private static int lastTapKey;

  /**
   * keysDown as of the previous frame.
   */
  private static int previousKeys;

  /**
   * Frames since the last press, compared against 4 for double taps.
   */
  private static int tapCounter;

  /**
   * Copied from skipRequested every frame on the main menu, and read by drawGodModeLabel.
   */
  public static boolean godMode = false;

  /**
   * Frames the label stays up; counted down each gameplay frame.
   */
  static int godModeTimer;

  /**
   * Banner countdown in frames. addBonus sets 100 or 150, an ending event copies its phase into
   * it, and the scrolling text screen reuses it as the scroll distance.
   */
  static int comboCounter;

  /**
   * Up to five queued lines of five ints each: color, x1, y1, x2, y2.
   */
  public static int[] debugLines = new int[25];

  /**
   * Number of queued debug lines. renderWorld draws them newest first and empties the queue.
   */
  public static int debugLineCount;

  /**
   * End-offset table of the packed file opened last; getResourceSize and loadSpriteImages read it.
   */
  static byte[] resourceOffsets;

  /**
   * Number of entries in the packed file opened last.
   */
  static int resourceCount = 0;

  /**
   * Twelve players from sound.bin. Indices below 6 are effects, and 6 upward are music.
   */
  static Player[] soundPlayers = null;

  public GameCanvas()
  {
    // loadStep is the step counter the image loader uses; 0 starts it fresh.
    Sprite.loadStep = 0;
    setFullScreenMode(true);
  }

  protected final void paint(Graphics g)
  {
    // The first Graphics is kept and used for every later frame.
    if (screenGraphics == null)
    {
      screenGraphics = g;
    }

    // Edges are computed once per frame before the state logic, so every isKeyPressedNow call in
    // this frame sees the same presses.
    updateKeyEdges();
    screenGraphics.translate(0, 0);
    updateState();
    screenGraphics.translate(0, 0);
    screenGraphics.setColor(0);
    screenGraphics.setClip(0, 0, 128, 116);
    screenGraphics.fillRect(0, 0, 0, 116);
    screenGraphics.fillRect(128, 0, 128, 116);

    // Incremented after updateState, so a state that sets -1 starts its next state at 0.
    phaseCounter++;
    frameDone = true;
  }

  public final void run()
  {
    while (running)
    {
      if (paused)
      {
        Thread.yield();
      }
      else
      {
        // currentTime is sampled once per frame, and every timer in the frame uses this value.
        currentTime = System.currentTimeMillis();
        frameDone = false;

        repaint();

        // Yields until paint has finished and 80 ms have passed, so a frame lasts at least 80 ms
        // (at most about 12 frames a second).
        while (true)
        {
          Thread.yield();

          if (frameDone && System.currentTimeMillis() >= currentTime + 80L)
          {
            break;
          }
        }
      }
    }

    // Reached only after running is cleared by the exit confirmation.
    SC3.midlet.destroyApp(true);
  }

  /**
   * Moves the cursor one row on bit mask 5 (key codes ±1, 50, ±2, 52) or 10 (±5, 54, ±6, 56) and
   * wraps within itemCount rows.
   */
  private static final void stepMenuSelection(int itemCount)
  {
    // step stays -1 when no key moved the cursor, so a blocked row 1 is left upward to row 0.
    int step = -1;

    if (isKeyPressedNow(5))
    {
      menuSelection--;
    }
    else if (isKeyPressedNow(10))
    {
      menuSelection++;
      step = 1;
    }

    // Skip the second main-menu row while no stage has been unlocked.
    if (currentState == 5 && unlockedStageCount == 0 && menuSelection == 1)
    {
      menuSelection += step;
    }

    // Adding itemCount before the modulus keeps the result non-negative: moving up from row 0 in a
    // 7-row menu gives -1 + 7 = 6.
    menuSelection += itemCount;
    menuSelection %= itemCount;
  }

  /**
   * Shows the message screen of state 30 for string messageKey. Cancelling returns to the calling
   * state.
   */
  private static final void openScreen(int messageKey)
  {
    messageId = messageKey;
    previousState = currentState;
    currentState = 30;
  }

  /**
   * Runs one frame of the current screen. A transition takes effect on the next frame, except in
   * state 18, which calls this method again.
   */
  private static final void updateState()
  {
    // Soft-key labels are drawn only when the state did not change, so a new screen never shows
    // the old one's labels.
    int initialState = currentState;

    switch (currentState)
    {
      // Intro picture until drawIntroFade reports its last frame or a key is pressed.
      case 0:
        if (drawIntroFade(phaseCounter))
        {
          screenDirty = true;
          currentState = 1;
          loadProgress = 10;
          phaseCounter = -1;
        }
        break;
      // Boot loading spread over frames: phase 0 loads strings, phase 1 the five fonts, and phase
      // 2 the glyph widths, page data and splash title. Two strings are then shown before the
      // title screen.
      case 1:
        if (phaseCounter < 3)
        {
          // Progress goes 10, 40, 70, 100 over phases 0 to 2.
          loadProgress += 30;

          if (screenDirty)
          {
            clearScreen();
            drawIntroFade(52);
            screenDirty = false;
          }

          drawProgressBar();

          if (strings == null)
          {
            loadStrings();
          }

          screenGraphics.setFont(Font.getFont(0, 0, 0));

          // Phase 0 only draws and loads strings; font loading waits for the next frame.
          if (phaseCounter == 0)
          {
            break;
          }
        }
        if (phaseCounter == 1)
        {
          fontImages = loadImageSet("/b1.bin", 0, 5, false);
          fontImage = fontImages[0];

          if (strings == null)
          {
            loadStrings();
          }
        }
        else if (phaseCounter == 2)
        {
          try
          {
            DataInputStream stream = openResource("/b1.bin", 1);
            byte[] glyphData = new byte[51];
            stream.read(glyphData);
            closeResource(stream);
            glyphWidths = new byte[102];

            // Two 4-bit glyph widths are packed per byte.
            for (int i = 0; i < 51; i++)
            {
              // High nibble first: a byte 0x43 gives widths 4 and 3.
              glyphWidths[i * 2] = (byte) (glyphData[i] >> 4);
              glyphWidths[i * 2 + 1] = (byte) (glyphData[i] & 0xf);
            }

            DataInputStream indexStream = openResource("/b1.bin", 21);
            // getResourceSize reads the table loaded by this openResource, so it must run before
            // closeResource clears it.
            mapIndexData = new byte[getResourceSize(21)];
            indexStream.read(mapIndexData);
            closeResource(indexStream);
            loadProgress = 100;
            drawProgressBar();
          }
          catch (Exception ignored)
          {
          }

          titleImage = loadImageSet("/b1.bin", 20, 1, false)[0];
          screenDirty = true;
        }
        else
        {
          if (screenDirty)
          {
            clearScreen();
            // From phase 3 to 17 this shows strings[0], and from 18 on strings[1].
            drawText(strings[phaseCounter / 18], 9, 15, 110, 2);
          }

          // Phase 35 ends the screen, about 2.8 s at 80 ms frames.
          if (phaseCounter >= 35)
          {
            currentState = 26;
            phaseCounter = -1;
            screenDirty = true;
          }
        }
        break;
      // Main loading, one step per frame. Progress steps are 0, 15, 20, then 3 per repeat of phase
      // 3, then 90 and 100.
      case 2:
        if (screenDirty)
        {
          clearScreen();
          drawIntroFade(52);
          screenDirty = false;
        }

        System.gc();

        if (phaseCounter == 0)
        {
          loadProgress = 0;
        }

        if (phaseCounter == 1)
        {
          // The back buffer must exist before the first menu or map draw.
          createBackBuffer();
          loadSpriteDefs();
          loadProgress = 15;
        }

        if (phaseCounter == 2)
        {
          // loadSaveData also restores gameMode and the unlocked count used by the main menu.
          loadSounds();
          loadSaveData();
          loadProgress = 20;
          // Zero makes loadSpriteImages first read the shared image block.
          Sprite.loadStep = 0;
        }

        if (phaseCounter == 3)
        {
          // While images remain, phaseCounter-- cancels paint's increment, so phase 3 repeats once
          // per image.
          if (!loadSpriteImages())
          {
            loadProgress += 3;
            phaseCounter--;
          }

          Sprite.loadStep++;
        }

        if (phaseCounter == 4)
        {
          loadProgress = 90;
        }

        if (phaseCounter == 5)
        {
          currentState = 5;
          phaseCounter = -1;
          screenDirty = true;

          // The splash title was freed by state 26, so the main-menu title is loaded if it is
          // still missing.
          if (titleImage == null)
          {
            titleImage = loadImageSet("/b1.bin", 19, 1, false)[0];
          }

          loadProgress = 100;
        }

        drawText(strings[188], 0, 76, 128, 2);
        drawProgressBar();
        System.gc();
        break;
      // Main menu: seven rows, a hidden key sequence, and dispatch on the select keys.
      case 5:
        if (phaseCounter == 2)
        {
          // Menu music starts on the third frame.
          playSound(6);
        }

        drawOptionMenu(94, 7, 124, 70);

        // The next expected key in keyRepeatDelays advances the sequence. After the fourth key,
        // skipRequested is set and a confirmation sound plays.
        if (isKeyPressedNow(keyRepeatDelays[keyRepeatIndex]))
        {
          keyRepeatIndex++;

          if (keyRepeatIndex >= 4)
          {
            keyRepeatIndex = 0;
            skipRequested = true;
            playSound(0);
          }
        }
        else if (hasTapInput())
        {
          // Any other press restarts the sequence.
          keyRepeatIndex = 0;
        }

        godMode = skipRequested;

        // 1179648 is the bit pair 1048576 | 131072, from key codes ±20, 53 and ±22.
        if (isKeyPressedNow(1179648))
        {
          screenDirty = true;
          savedMenuSelection = menuSelection;

          switch (menuSelection)
          {
            case 0:
              // With stages already unlocked, a new game first asks for confirmation (string 184);
              // otherwise it goes straight to mode selection.
              if (unlockedStageCount > 0)
              {
                openScreen(184);
              }
              else
              {
                currentState = 21;
                continueAvailable = false;
              }
              break;
            case 1:
              currentState = 17;
              break;
            case 2:
              previousState = currentState;
              currentState = 8;
              menuSelection = 0;
              break;
            case 3:
              currentState = 23;
              phaseCounter = -1;
              break;
            case 4:
              previousState = currentState;
              currentState = 15;
              break;
            case 5:
              // Row 5 starts the scrolling text screen from the top, with the clip starting at y 5
              // and a scroll offset of 0.
              currentState = 6;
              screenDirty = true;
              comboLength = 5;
              comboCounter = 0;
              loadProgress = 0;
              break;
            case 6:
              openScreen(117);
              break;
          }

          playSound(0);
        }
        else
        {
          stepMenuSelection(7);
        }

        break;
      // Scrolling text: every 32 frames the text jumps up by 104 pixels (one clip height) and is
      // redrawn.
      case 6:
        if (!screenDirty)
        {
          loadProgress++;
        }

        if (loadProgress >= 32)
        {
          comboCounter += 104;
          screenDirty = true;
          loadProgress = 0;
        }

        if (screenDirty)
        {
          screenDirty = false;
          clearScreen();
          screenGraphics.setClip(0, comboLength, 128, 104);
          // drawText returns the y below its last line in the high 16 bits; once that is at or
          // above the clip top, all text has scrolled away. With the clip at 5 and 30 lines (240
          // px), after three jumps the text starts at 5 - 312 + 2 and ends at -65, so the screen
          // closes.
          flashFrames = drawText(strings[113], 0, comboLength - comboCounter + 2, 128, 2) >> 16;
        }

        // 65536 (key codes ±21) leaves early.
        if (isKeyPressedNow(65536) || flashFrames <= comboLength)
        {
          currentState = 5;
          screenDirty = true;
          mapCacheImage = null;
        }
        break;

      // Settings menu: Music / Sound / Hints.

      case 8:
        // Settings rows get their on/off word appended by drawMenuItem.
        drawOptionMenu(15, 3, 132, 128);

        if (isKeyPressedNow(1179648))
        {
          screenDirty = true;

          if (menuSelection == 0)
          {
            musicEnabled = !musicEnabled;

            // Turning music off stops every player. Turning it on restarts the menu tune only when
            // no level is loaded.
            if (!musicEnabled) stopSound(6, false);
            else if (heroSprite == null) playSound(6);
          }
          else if (menuSelection == 1)
          {
            sfxEnabled = !sfxEnabled;
          }
          else if (menuSelection == 2)
          {
            hintsEnabled = !hintsEnabled;
          }
        }
        else if (isKeyPressedNow(65536))
        {
          // Returns to the pause menu when a level is loaded, otherwise to the main menu, and
          // saves the settings.
          currentState = heroSprite == null ? 5 : 12;
          screenDirty = true;
          writeSaveData();
        }
        else
        {
          stepMenuSelection(3);
        }

        break;
      case 10:
        updateLoading();
        break;
      // Gameplay.
      case 11:
        // bonusTicks-- == 1 holds only on the frame the countdown passes from 1 to 0; that frame
        // ends the attempt in state 13.
        if (bonusTimerActive && bonusTicks > 0 && bonusTicks-- == 1)
        {
          currentState = 13;
          phaseCounter = -1;
          break;
        }

        // A dialog asked for stage clear, so state 14 runs next frame.
        if (resumeRequested)
        {
          resumeRequested = false;
          phaseCounter = -1;
          currentState = 14;
        }
        else
        {
          renderWorld();

          // On the first play frame the time spent loading is added to the clock base, so it is
          // not counted.
          if (phaseCounter == 0)
          {
            elapsedTimeStart += currentTime - stageStartTime;
          }

          // For the first eight frames the black strips shrink to reveal the world.
          drawFadeTransition(true);
        }

        // 131072 (key codes ±22) opens the pause menu. Frames 0 and 1 are ignored so the key that
        // started the stage does not pause it, and the pause time is recorded to push the clock on
        // resume.
        if (phaseCounter > 1 && isKeyPressedNow(131072))
        {
          stateBeforePause = currentState;
          savedPhase = phaseCounter;
          currentState = 12;
          screenDirty = true;
          stageStartTime = currentTime;
        }

        // With skipRequested set, a double tap of key 57 clears the stage.
        if (skipRequested && isKeyJustReleased(8192))
        {
          phaseCounter = -1;
          currentState = 14;
        }

        drawGodModeLabel();

        // Scores are folded only when something was counted or the stage is ending.
        if (!scoresDirty && currentState != 14)
        {
          break;
        }

        for (int i = 0; i < 8; i++)
        {
          scoreCounters[i + 8] += scoreCounters[i];
          scoreCounters[i] = 0;
        }

        // Slots 15 and 8 hold current values, not sums: the hero's energy and the seconds shown.
        scoreCounters[15] = heroSprite.energy;
        scoreCounters[8] = lastSecondsShown;
        scoresDirty = false;
        break;
      // Pause menu: resume, settings, help, restart, quit to menu, exit.
      case 12:
        drawOptionMenu(15, 6, 165, 128);

        if (gameMode == 2)
        {
          screenGraphics.setClip(0, 0, 128, 98);
          drawText(strings[181 + bonusKind], 0, 78, 128, 2);
        }

        // Leaving with 65536 selects row 0 and fakes a 1048576 press, so the test below resumes
        // play in this same frame.
        if (isKeyPressedNow(65536))
        {
          menuSelection = 0;
          keysPressed = 1048576;
        }

        if (isKeyPressedNow(1179648))
        {
          screenDirty = true;

          if (menuSelection == 0)
          {
            // savedPhase - 1, because paint adds one after this call.
            phaseCounter = savedPhase - 1;
            currentState = stateBeforePause;
            hudFlags = 175;

            if (stateBeforePause == 11)
            {
              // A pause during frame -1 sets the clock base to the pause time; otherwise the pause
              // length is added.
              if (phaseCounter < 0)
              {
                elapsedTimeStart += stageStartTime - elapsedTimeStart;
              }
              else
              {
                elapsedTimeStart += currentTime - stageStartTime;
              }
            }
          }
          else if (menuSelection == 1)
          {
            previousState = currentState;
            currentState = 8;
            menuSelection = 0;
          }
          else if (menuSelection == 2)
          {
            previousState = currentState;
            currentState = 15;
          }
          else if (menuSelection == 3)
          {
            // Restart and quit both ask for confirmation first; on yes the state 30 handler
            // unloads the level.
            previousState = currentState;
            openScreen(185);
          }
          else if (menuSelection == 4)
          {
            openScreen(186);
          }
          else if (menuSelection == 5)
          {
            openScreen(117);
          }
        }
        else
        {
          stepMenuSelection(6);
        }
        break;
      // Stage failed: after an 8-frame fade the level is unloaded and a retry or quit choice is
      // shown.
      case 13:
        if (phaseCounter == 0)
        {
          // Phase 0 records when the failure happened and stops the music.
          stageStartTime = currentTime;
          stopSound(6, false);
        }

        if (drawFadeTransition(false))
        {
          break;
        }

        // heroSprite is null after the first unload, so this runs once.
        if (heroSprite != null)
        {
          loadProgress = 0;
          unloadLevel();
          System.gc();
          Thread.yield();
        }

        if (phaseCounter >= 8)
        {
          clearScreen();
          drawText(strings[147], 0, 42, 128, 2);
        }

        if (isKeyPressedNow(131072))
        {
          // A retry keeps the event flags only if bonusCollected is positive. scoreCounters[14]
          // counts retries, which the score table weights at -100.
          continueAvailable = bonusCollected > 0;
          phaseCounter = -1;
          scoreCounters[14]++;
          levelRetried = true;
          screenGraphics.setClip(0, 0, 128, 98);
          currentState = 10;
          screenDirty = false;
        }
        else if (isKeyPressedNow(65536))
        {
          currentState = 5;
          phaseCounter = -1;
          screenDirty = true;
          continueAvailable = false;
        }
        break;
      // Stage cleared: the level is freed, the next stage becomes current and is unlocked if new,
      // and the score table follows.
      case 14:
        playSound(7);
        unloadLevel();
        stageIndex++;

        if (unlockedStageCount < stageIndex)
        {
          unlockedStageCount = stageIndex;
        }

        currentState = 18;
        phaseCounter = -1;
        menuSelection++;
        break;
      // Help: three pages cycled with bits 2 and 1. Pages 0 and 1 are text in a framed box; page 2
      // is the HUD legend.
      case 15:
        if (screenDirty)
        {
          clearScreen();
          screenDirty = false;
          fontImage = fontImages[0];

          if (menuOption == 2)
          {
            drawResultScreen();
          }
          else
          {
            screenGraphics.setColor(-15196136);
            screenGraphics.fillRect(9, 15, 110, 86);
            screenGraphics.setClip(0, 0, 128, 116);
            screenGraphics.setColor(-14071495);
            screenGraphics.drawLine(0, 15, 128, 15);
            screenGraphics.drawLine(0, 101, 128, 101);
            screenGraphics.drawLine(9, 0, 9, 116);
            screenGraphics.drawLine(119, 0, 119, 116);
            drawText(strings[114], 0, 5, 128, 2);

            if (menuOption == 0)
            {
              drawText(strings[115], 20, 23, 108, 1);
            }
            else if (menuOption == 1)
            {
              drawText(strings[116], 20, 23, 108, 1);
            }
          }
        }

        // The bracket markers are redrawn every frame on top of the page.
        drawText("[", 0, 15, 128, 2);
        drawText("]", 0, 97, 128, 2);

        if (isKeyPressedNow(2))
        {
          screenDirty = true;

          if (menuOption < 2)
          {
            menuOption++;
          }
          else
          {
            menuOption = 0;
          }

          screenDirty = true;
        }

        if (isKeyPressedNow(1))
        {
          screenDirty = true;

          if (menuOption > 0)
          {
            menuOption--;
          }
          else
          {
            menuOption = 2;
          }

          screenDirty = true;
        }

        if (isKeyPressedNow(65536))
        {
          menuOption = 0;
          currentState = previousState;
          screenDirty = true;
        }
        break;
      // Stage select lists the unlocked stages plus the next one while fewer than 7 are unlocked;
      // with 3 unlocked there are 4 rows.
      case 17:
        continueAvailable = false;
        drawOptionMenu(15, unlockedStageCount + (unlockedStageCount < 7 ? 1 : 0), 135, 128);

        if (isKeyPressedNow(65536))
        {
          currentState = 5;
          screenDirty = true;
          break;
        }

        if (isKeyPressedNow(1179648))
        {
          currentState = 10;
          screenDirty = true;
          // The row index is the stage to load.
          stageIndex = menuSelection;
          phaseCounter = -1;
          playSound(0);
          clearScreen();
        }
        else
        {
          // With skipRequested set, key 57 unlocks all seven stages.
          if (skipRequested && isKeyPressedNow(8192))
          {
            unlockedStageCount = 7;
            screenDirty = true;
          }

          stepMenuSelection(unlockedStageCount + (unlockedStageCount < 7 ? 1 : 0));
        }
        break;
      // Score table after a stage; the save is written on frame 12.
      case 18:
        if (phaseCounter == 12)
        {
          writeSaveData();
        }

        if (drawFadeTransition(false))
        {
          break;
        }

        drawScoreTable();

        // After frame 12, any press goes to stage select on the next stage, fakes a 1048576 press
        // and runs updateState again, so state 17 starts loading that stage in the same frame.
        if (hasTapInput() && phaseCounter > 12)
        {
          currentState = 17;
          menuSelection = stageIndex;
          screenDirty = false;
          keysPressed = 1048576;
          updateState();
        }

        break;
      // Dialog screen driven by currentDialog.
      case 19:
        drawStatusScreen();

        if (!currentDialog.active)
        {
          // Once the dialog has closed, play continues in its nextState. The clock is pushed by
          // the dialog time unless an event script (state 20) continues.
          currentState = currentDialog.nextState;

          if (currentState != 20)
          {
            elapsedTimeStart += currentTime - stageStartTime;
          }

          // Stage clear is routed through state 11 with resumeRequested, so it happens from the
          // gameplay state.
          if (currentState == 14)
          {
            currentState = 11;
            resumeRequested = true;
          }

          hudFlags = 175;

          // An autoClose dialog is re-armed as active and triggered for its sprite.
          if (currentDialog.autoClose)
          {
            currentDialog.active = true;
            currentDialog.triggered = true;
          }

          currentDialog = null;
        }
        else
        {
          // 65536 skips to the closing animation.
          if (isKeyPressedNow(65536))
          {
            currentDialog.phase = 4;
            lastLetterIndex = 0;
            letterIndex = 0;
          }
          else
          {
            // Handles a press while text is shown. If drawText found no further page (letterIndex
            // equals lastLetterIndex) the next string starts; otherwise the next page of the same
            // string starts at lastLetterIndex. Past maxIndex the dialog closes.
            if (currentDialog.phase == 3 && hasTapInput())
            {
              // Restarts the line-by-line reveal for the new page.
              textLockState = 0;
              screenDirty = true;

              if (letterIndex == lastLetterIndex)
              {
                currentDialog.counter++;
                lastLetterIndex = 0;
                letterIndex = 0;
              }
              else
              {
                letterIndex = lastLetterIndex;
              }

              if (currentDialog.counter > currentDialog.maxIndex)
              {
                currentDialog.phase = 4;
              }
            }
          }
        }
        break;
      // Event script playback; runLevelEvents consumes the input.
      case 20:
        if (isKeyPressedNow(65536))
        {
          // Skipping sets pauseRequested, and the loop below repeats runLevelEvents until the
          // script has finished and cleared it.
          pauseRequested = true;
        }

        do
        {
          runLevelEvents();
        }
        while (pauseRequested);
        break;
      // Mode select: the row becomes gameMode, and a new game starts at stage 0 with no unlocked
      // stages.
      case 21:
        drawOptionMenu(30, 3, 136, 128);

        if (isKeyPressedNow(65536))
        {
          currentState = 5;
          screenDirty = true;
        }
        else
        {
          if (isKeyPressedNow(1179648))
          {
            gameMode = menuSelection;
            stageIndex = 0;
            phaseCounter = -1;
            currentState = 10;
            screenDirty = true;
            playSound(0);
            unlockedStageCount = 0;
          }
          else
          {
            stepMenuSelection(3);
          }
        }
        break;
      // After the final event the level is freed; at frame 6 the scrolling text plays from clip
      // top 0 with music.
      case 22:
        if (heroSprite != null)
        {
          unloadLevel();
          System.gc();
          Thread.yield();
        }

        if (phaseCounter == 6)
        {
          currentState = 6;
          screenDirty = true;
          comboLength = 0;
          comboCounter = 0;
          loadProgress = 0;
          playSound(6);
        }
        break;
      // High score table, revealed row by row.
      case 23:
        drawHighScoreTable();

        if (isKeyPressedNow(65536))
        {
          currentState = 5;
          screenDirty = true;
        }
        break;
      // Splash title for 19 frames, then it is freed.
      case 26:
        if (screenDirty)
        {
          screenDirty = false;
          clearScreen();
          screenGraphics.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, (116 - titleImage.getHeight()) / 2, 20);
        }

        if (phaseCounter > 18)
        {
          currentState = 27;
          titleImage = null;
          phaseCounter = -1;
          screenDirty = true;
        }
        break;
      // Shows strings[2], then the question of string 3, whose answer sets sound.
      case 27:
        if (screenDirty)
        {
          screenDirty = false;
          clearScreen();
          drawText(strings[2], 10, 10, 110, 2);
        }

        if (phaseCounter > 18)
        {
          openScreen(3);
        }
        break;
      // Confirmation screen, redrawn each frame. 65536 answers no and 131072 answers yes.
      case 30:
        clearScreen();
        drawText(strings[messageId], 0, 38, 128, 2);

        if (!isKeyPressedNow(65536 | 131072))
        {
          break;
        }

        boolean confirmed = isKeyPressedNow(131072);

        // Message 3 continues to main loading either way; the answer sets both sfx and music.
        if (messageId == 3)
        {
          clearScreen();
          currentState = 2;
          screenDirty = true;
          phaseCounter = -1;
          sfxEnabled = confirmed;
          musicEnabled = sfxEnabled;
        }
        else if (!confirmed)
        {
          currentState = previousState;
          screenDirty = true;
        }
        else
        {
          playSound(0);

          // 184 goes to mode select, 185 reloads the current stage, 186 returns to the main menu
          // and 117 ends the run loop.
          if (messageId == 184)
          {
            currentState = 21;
            continueAvailable = false;
          }
          else if (messageId == 185)
          {
            unloadLevel();
            currentState = 10;
            continueAvailable = false;
            screenDirty = true;
            phaseCounter = -1;
          }
          else if (messageId == 186)
          {
            unloadLevel();
            currentState = 5;
            phaseCounter = -1;
          }
          else if (messageId == 117)
          {
            running = false;
          }
        }
        break;

      default:
        break;
    }

    if (initialState == currentState)
    {
      drawStateSoftKeys();
    }
  }

    /**
     * Finds this stage's block in mapIndexData by skipping earlier blocks (each a count byte, a
     * width byte and count bytes), then picks the byte for the 128x128 page under the camera. For
     * example, if stage 0's block has count 6, stage 1's starts at 8; with width 3 and the camera
     * at (300, 140), page (2, 1) gives 1 * 3 + 2 + 8 + 2 = 15.
     */
    static final void computeMapIndex()
    {
        int offset = 0;

        for (int i = 0; i < stageIndex; ++i)
        {
            offset += mapIndexData[offset] + 2;
        }

        byte width = mapIndexData[offset + 1];
        mapIndexCache = cameraY / 0x80 * width + cameraX / 0x80 + offset + 2;
    }


    /**
     * Moves cameraX/cameraY toward the scripted target or toward cameraSprite's anchor. With
     * immediate it snaps to the page origin; otherwise each axis eases through computeCameraStep
     * and is then clamped to the map or to the current page.
     */
    public static final void updateCamera(boolean immediate)
    {
        // This loadStep value leaves the camera where it is.
        if (Sprite.loadStep == -48879)
        {
            return;
        }

        // With a scripted target, adding 64 cancels the 64-pixel half width below, so the camera
        // settles with its left edge on the scripted x.
        int targetX = cameraTargetIndex + 0x40;
        int targetY = cameraTargetY + 0x40;

        if (cameraTargetIndex == -1)
        {
            // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels.
            // anchorOffsets[4..5] is the point the camera tracks.
            targetX = (cameraSprite.posX >> 8) + cameraSprite.anchorOffsets[4];
            targetY = (cameraSprite.posY >> 8) + cameraSprite.anchorOffsets[5];
        }

        if (immediate)
        {
            // Snaps to the page origin: x to a multiple of 128 and y to a multiple of 98, so x 300
            // becomes 256.
            cameraX = targetX - targetX % 0x80;
            cameraY = targetY - targetY % 0x62;
            tileCacheDirty = true;
            computeMapIndex();
            return;
        }

        int minX = 0;
        int minY = 0;
        int startX = cameraX;
        int startY = cameraY;
        int maxX;
        int maxY;

        // Scripted targets and followPlayerOverride let the view range over the whole map, up to
        // mapWidth * 8 - 128 and mapHeight * 8 - 98.
        if (cameraTargetIndex >= 0 && !cameraFreeLook || followPlayerOverride == 1)
        {
            maxX = mapWidth * 0x8 - 0x80;
            maxY = mapHeight * 0x8 - 0x62;
        }
        else
        {
            // Crossing into another 128-pixel page means the whole cache must be rebuilt.
            if (cameraX / 0x80 != targetX / 0x80 || cameraY / 0x80 != targetY / 0x80)
            {
                tileCacheDirty = true;
            }

            // Otherwise the view stays in the target's 128x128 page: x is fixed at the page origin
            // and y may move by 30 pixels. Target (300, 200) gives x 256 and y between 128 and
            // 158.
            minX = targetX - targetX % 0x80;
            minY = targetY - targetY % 0x80;
            maxX = minX + 0x80 - 0x80;
            maxY = minY + 0x80 - 0x62;
        }

        // Offsets from the view centre (64, 49) to the target.
        int horizontalTarget = targetX - (cameraX + 0x40);
        int verticalTarget = targetY - (cameraY + 0x31);
        int screenMidY = cameraY - cameraY % 0x80 + 0x80;

        if (cameraSprite == heroSprite && currentState != 0x14)
        {
            if (heroSprite.typeId >= 0x2D && verticalTarget < screenMidY - 1)
            {
                verticalTarget += 0;
            }

            // For these hero types the aim moves with Sprite.loadStep: 24 pixels up at 0, none at
            // 90.
            if (heroSprite.typeId == 3 || heroSprite.typeId == 4 || heroSprite.typeId == 0x2F || heroSprite.typeId == 48)
            {
                verticalTarget += (Sprite.loadStep - 0x5A) * 0x18 / 0x5A;
            }

            // The current page's byte from mapIndexData raises the aim by that many pixels.
            verticalTarget -= mapIndexData[mapIndexCache];
        }

        // While the hero has type 0xB the view does not move horizontally.
        if (heroSprite.typeId != 0xB)
        {
            cameraX += computeCameraStep(horizontalTarget, cameraSprite.velocityX >> 8);
        }

        // Vertical scrolling is held for hero types 11 to 13, 17 and shielded 34 while the camera
        // follows the hero, except in state 20 without free look.
        if (cameraSprite != heroSprite || currentState == 0x14 && !cameraFreeLook ||
            (heroSprite.typeId < 0xB || heroSprite.typeId > 0xD) && heroSprite.typeId != 0x11 &&
            (heroSprite.typeId != 0x22 || !heroSprite.shielded))
        {
            cameraY += computeCameraStep(verticalTarget, cameraSprite.velocityY >> 8);
        }

        if (cameraX < minX)
        {
            cameraX = minX;
        }
        else if (cameraX > maxX)
        {
            cameraX = maxX;
        }

        if (cameraY < minY)
        {
            cameraY = minY;
        }
        else if (cameraY > maxY)
        {
            cameraY = maxY;
        }

        // A page change needs the page byte index recomputed.
        if (tileCacheDirty)
        {
            computeMapIndex();
        }

        cameraMoved = cameraX != startX || cameraY != startY;
    }

    /**
     * Returns how far to move this frame to close offset while the target moves at velocity.
     * Within one velocity step it moves the full offset; otherwise it eases on the part beyond the
     * velocity (1 under 2, half under 32, 16 beyond) and adds the velocity back when it points the
     * same way. Offset 40 with velocity 3 gives 37, capped to 16, plus 3 = 19; offset 10 with
     * velocity 0 gives 5.
     */
    private static final int computeCameraStep(int offset, int velocity)
    {
        int offsetAbs = Math.abs(offset);
        int velAbs = Math.abs(velocity);

        if (offsetAbs > velAbs)
        {
            if (velAbs != 0)
            {
                // A positive quotient means both have the same sign and the offset is at least the
                // velocity.
                if (offset / velocity > 0)
                {
                    offset -= velocity;
                }
            }

            int direction = offset > 0 ? 1 : -1;
            int distance = Math.abs(offset);

            if (distance < 2)
            {
                offset = direction;
            }
            else if (distance < 0x20)
            {
                offset /= 2;
            }
            else
            {
                offset = direction * 0x10;
            }

            if (velocity * direction > 0)
            {
                offset += velocity;
            }
        }

        return offset;
    }

    /**
     * Draws frame phaseCounter of the wipe as eight black strips every 16 pixels and returns true
     * while it runs. Reverse narrows them 16, 14, ..., 2 to reveal; forward widens them 0 to 14 to
     * cover.
     */
    private static final boolean drawFadeTransition(boolean reverse)
    {
        // Draws the 8-strip wipe used by screen transitions.
        if (phaseCounter < 0 || phaseCounter >= 8)
        {
            return false;
        }

        // Forces a full HUD redraw and drops input, so keys are not acted on during the wipe.
        hudFlags = 175;
        keysPressed = 0;
        keysDown = 0;
        screenGraphics.setClip(0, 0, 128, 116);
        screenGraphics.setColor(0);

        int strip;
        int width = reverse ? 8 - phaseCounter : phaseCounter;
        int stripWidth = width * 2;

        for (strip = 0; strip < 8; ++strip)
        {
            screenGraphics.fillRect(strip * 0x10, 0, stripWidth, 116);
        }

        return true;
    }

    /**
     * Blits a width x height region of img from (srcX, srcY) to (drawX, drawY) through a clip,
     * trimming parts left of or above the screen. Transform 0 draws the whole image shifted under
     * the clip; any other value goes through drawRegion.
     */
    public static final void drawClippedImage(Graphics g, Image img, int srcX, int srcY, int width, int height, int flip,
                                  int drawX, int drawY, int anchor)
    {
        // Clipped, optionally transformed region blit used by the HUD art.
        int clipHeight = hudDrawing ? 0x74 : 0x80;

        if (drawX > 0x80 || drawX + width < 0 ||
            drawY > clipHeight || drawY + height < 0)
        {
            return;
        }

        // Trimming shifts the source by the same amount: drawX -5 with width 20 becomes drawX 0,
        // width 15 and srcX + 5.
        if (drawX < 0)
        {
            width += drawX;
            srcX -= drawX;
            drawX = 0;
        }

        if (drawY < 0)
        {
            height += drawY;
            srcY -= drawY;
            drawY = 0;
        }

        if (img == null)
        {
            return;
        }

        g.setClip(drawX, drawY, width, height);

        if (flip == 0)
        {
            g.drawImage(img, drawX - srcX, drawY - srcY, anchor);
        }
        else
        {
            g.drawRegion(img, srcX, srcY, width, height, flip, drawX, drawY, anchor);
        }
    }

    /**
     * Reads /c.bin entry 8 as a short count, then a short length and that many bytes per script,
     * into dataRecords. Exceptions are swallowed, leaving whatever was read.
     */
    private static final void loadLevelData()
    {
        try
        {
            // Load the resource block that holds the event scripts.
            DataInputStream stream;
            stream = openResource("/c.bin", 8);

            dataRecordCount = stream.readShort();
            dataRecords = new byte[dataRecordCount][];

            for (int i = 0; i < dataRecordCount; ++i)
            {
                short blobSize = stream.readShort();
                dataRecords[i] = new byte[blobSize];
                stream.read(dataRecords[i], 0, blobSize);
            }

            closeResource(stream);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Runs one frame of the current event script: it closes a curtain over the world, runs the
     * live records whose step allows it, and when all records are spent marks the event done and
     * returns to gameplay. Record bytes: 0 is the kind (0 moves the camera), 1 the step, 2 the
     * repeats left, 3 and 4 the target and argument.
     */
    private static final void runLevelEvents()
    {
        // Input is cleared so sprites see no keys while the script runs.
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysJustReleased = 0;

        if (eventScript == null)
        {
            if (dataRecords == null || currentEvent == null)
            {
                return;
            }

            // Each event type selects its own script; commands are 8 bytes long.
            eventScript = dataRecords[currentEvent.typeId - 9];
            scriptCursor = 0;
            loadProgress = 0;
            stageStartTime = currentTime;
        }

        int recordOffset;

        // Records whose count reached 0 are finished, and scriptCursor moves past them so later
        // frames start at the first live record.
        for (recordOffset = scriptCursor * 8; recordOffset < eventScript.length && eventScript[recordOffset + 2] == 0; recordOffset += 8)
        {
            scriptCursor++;
        }

        // An event whose unlock flag is set skips straight to its end handling.
        if (levelUnlockFlags[currentEvent.slotIndex] != 0)
        {
            recordOffset = eventScript.length;
        }
        else if (loadProgress == 0)
        {
            // First frame: the hero is reset. Types above 14 start with the curtain closed (5 * 4
            // = 20 >= 19), so their commands run at once.
            heroSprite.reset();

            if (currentEvent.typeId > 14)
            {
                loadProgress = 5;
            }
        }

        if (recordOffset >= eventScript.length)
        {
            levelCompletedFlags[currentEvent.slotIndex] = 1;

            // Spawn follow-up actor/effect for this event
            if (currentEvent.typeId == 12)
            {
                heroSprite.spawn(16, 0, 0);
            }
            else
            {
                Sprite lc;

                if (currentEvent.typeId == 15 && (lc = Sprite.create(18, 0, 8)) != null)
                {
                    lc.posX = heroSprite.posX;
                }
            }

            pauseRequested = false;
            cameraTargetIndex = -1;
            eventScript = null;
            // The event's phase becomes the HUD banner countdown.
            comboCounter = currentEvent.phase;
            currentState = 11;

            // Type 18 ends in state 22, which frees the level and rolls the scrolling text.
            if (currentEvent.typeId == 18)
            {
                phaseCounter = -1;
                currentState = 22;
            }

            currentEvent.active = false;
            currentEvent = null;
            hudFlags = 175;
            // Script time is left out of the clock.
            elapsedTimeStart += currentTime - stageStartTime;
            return;
        }

        // Runs the first live record if its step byte is 0 or negative, then following records
        // only while theirs is negative, and only once the curtain is closed (loadProgress at
        // least 5).
        for (int direction = 0; recordOffset < eventScript.length && (eventScript[recordOffset + 1] == direction || eventScript[recordOffset + 1] <= -1)
             && 4 * loadProgress >= 19; direction = -1, recordOffset += 8)
        {
            // Apply one event script command if its target step is current and the curtain is fully closed.
            byte targetIndex;

            if (eventScript[recordOffset] == 0)
            {
                // Camera record: bytes 3 and 4 give the target in 8-pixel units, and -1 returns
                // the camera to cameraSprite.
                if (eventScript[recordOffset + 3] != -1)
                {
                    cameraTargetIndex = eventScript[recordOffset + 3] * 8;
                    cameraTargetY = eventScript[recordOffset + 4] * 8;
                }
                else
                {
                    cameraTargetIndex = -1;
                }
            }
            else
            {
                targetIndex = eventScript[recordOffset + 3];

                // Byte 1 becomes -2 after the first run, so a sprite animation starts once while
                // later runs only count repeats down. Records run each frame until their repeats
                // reach 0.
                if (eventScript[recordOffset + 1] > -2 && sprites[targetIndex] != null)
                {
                    // While skipping, sprites of kind 0x11 are not started.
                    if (!pauseRequested || sprites[targetIndex].kind != 0x11)
                    {
                        sprites[targetIndex].play(eventScript[recordOffset + 4]);

                        // For kind 8 type 11 the sprite keeps its current y in counter.
                        if (sprites[targetIndex].kind == 8 && sprites[targetIndex].typeId == 11)
                        {
                            sprites[targetIndex].counter = sprites[targetIndex].posY;
                        }
                    }
                }
            }

            // Each executed record consumes one of its repeats.
            --eventScript[recordOffset + 2];
            // Marks the record as started, for the > -2 test above.
            eventScript[recordOffset + 1] = -2;
        }

        renderWorld();
        drawFadeTransition(true);
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 128, 116);
        // Curtain: black bars 4 * loadProgress pixels tall at top and bottom, growing 4 pixels a
        // frame to 20.
        screenGraphics.fillRect(0, 0, 128, 4 * loadProgress);
        screenGraphics.fillRect(0, 116 - 4 * loadProgress, 128, 4 * loadProgress);
        drawSoftKeys(strings[145], null);

        // While the curtain grows, scriptCursor rewinds, so the first frame with a closed curtain
        // rescans from the first record.
        if (4 * loadProgress < 19)
        {
            loadProgress++;
            scriptCursor = 0;
        }
    }

    /**
     * Loads a stage over frames 0 to 6 of state 10 while drawing its title and progress, then
     * enters gameplay in state 11.
     */
    private static final void updateLoading()
    {
        // Main level-load pipeline: art, sprite defs, events, then hand control to gameplay.
        if (phaseCounter == 0)
        {
            currentDialog = null;
            titleImage = null;
            followPlayerOverride = 0;
            comboCounter = 0;
            bonusTicks = 0;
            comboStartTime = 0L;
            lastActionTime = -1L;
            bonusMultiplier = 0;
            flashFrames = 0;
            hintTimer = 0;
            godModeTimer = 0;
            Sprite.loadStep = 0;

            // A retry keeps the clock running from the first attempt.
            if (!levelRetried)
            {
                elapsedTimeStart = currentTime;
                stageStartTime = currentTime;
            }

            for (int i = 0; i < 8; ++i)
            {
                scoreCounters[i] = 0;
                if (!levelRetried)
                {
                    scoreCounters[i + 8] = 0;
                }
            }

            levelRetried = false;
            loadProgress = 10;
            bonusTimerActive = false;
            showBonusPrompt = false;

            // In mode 2 the stage decides the bonus rule. Stages 5 and up use kind 2 (prompt and
            // countdown), odd stages below 5 kind 0 (prompt only), and even ones kind 1 (countdown
            // only); stage 3 gives kind 0 and stage 2 kind 1.
            if (gameMode == 2)
            {
                if (stageIndex >= 5)
                {
                    showBonusPrompt = true;
                    bonusTimerActive = true;
                    bonusKind = 2;
                }
                else if (stageIndex != 7 && (stageIndex & 1) != 0)
                {
                    showBonusPrompt = true;
                    bonusKind = 0;
                }
                else
                {
                    bonusTimerActive = true;
                    bonusKind = 1;
                }
            }

            Sprite.loadStep = 0;
        }

        if (phaseCounter == 1)
        {
            // The header loads only on the first pass, since phase 1 repeats while images remain.
            if (Sprite.loadStep == 0)
            {
                loadLevelHeader();
            }

            if (!loadSpriteImages())
            {
                // phaseCounter-- cancels paint's increment, so phase 1 repeats until
                // loadSpriteImages returns true.
                loadProgress += 2;
                phaseCounter--;
            }

            Sprite.loadStep++;
        }

        // The second call finds both sheets loaded and only adds progress.
        if (phaseCounter == 2 || phaseCounter == 3)
        {
            loadImages();
            loadProgress += 20;
        }

        if (phaseCounter == 4)
        {
            loadSpriteData();
            loadProgress = 75;
        }

        // loadMap parses the spriteData read in phase 4, so these two phases must stay in this
        // order.
        if (phaseCounter == 5)
        {
            loadMap();
            loadProgress = 85;
        }

        if (phaseCounter == 6)
        {
            // Scripts and the level start come last, after all the data they use.
            loadLevelData();
            initLevel();
            loadProgress = 100;

            if (!continueAvailable)
            {
                bonusCollected = 0;

                for (int i = 0; i < 96; ++i)
                {
                    levelUnlockFlags[i] = 0;
                    levelCompletedFlags[i] = 0;
                }
            }

            phaseCounter = -1;
            hudFlags = 175;
            comboLength = 0;
            screenDirty = false;
            // The completed flags begin each attempt equal to the unlock flags.
            System.arraycopy(levelUnlockFlags, 0, levelCompletedFlags, 0, 96);
            currentState = 11;
        }

        if (screenDirty)
        {
            clearScreen();
            drawText(strings[173 + stageIndex], 0, 15, 128, 2);

            if (gameMode == 2 && stageIndex < 7)
            {
                drawText(strings[181 + bonusKind], 0, 64, 128, 2);
            }

            screenDirty = false;
        }

        drawProgressBar();
        System.gc();
    }

    /**
     * Draws one gameplay frame in a fixed order: camera update, sprite paging, map, sprite updates
     * and draws, debug lines, projectile preview, HUD and hint.
     */
    private static final void renderWorld()
    {
        int spriteTypeCount = sprites.length;
        // Alternates 1 and 0 each frame while shaking, otherwise 0. The HUD is drawn after the
        // shift is undone.
        shakeOffset = Sprite.screenShake ? 1 - shakeOffset : 0;
        screenGraphics.translate(0, shakeOffset);

        if (shakeOffset != 0)
        {
            hudFlags = 175;
        }

        updateCamera(false);

        if (cameraMoved || phaseCounter == 0)
        {
            // Page sprite containers in and out as the viewport crosses their bounds.
            for (int i = 0; i < spriteCount; ++i)
            {
                // Records with bit 8 of byte 4 get a sprite when their box comes into view. A live
                // sprite is unloaded when it is inactive or its box leaves the view.
                if (sprites[i] == null && isSpriteVisible(cameraX, cameraY, i) &&
                    (spriteData[spriteDataOffsets[i] + 4] & 8) != 0)
                {
                    sprites[i] = new Sprite(i);
                    sprites[i].load(spriteData, spriteDataOffsets[i]);
                }
                else if (sprites[i] != null && (!sprites[i].active || !isSpriteVisible(cameraX, cameraY, i)))
                {
                    sprites[i].unload(spriteData, spriteDataOffsets[i]);

                    if (i == selectedSpriteIndex)
                    {
                        selectedSpriteIndex = -1;
                    }

                    sprites[i].deactivate();
                }
            }
        }

        // The map is not drawn while an event is being skipped.
        if (!pauseRequested)
        {
            renderMap(screenGraphics, cameraX, cameraY);
        }

        // Advance the hero, then the map-linked sprites, then advance or retire the pooled ones.
        heroSprite.advance();

        for (int i = 0; i < spriteCount; ++i)
        {
            if (sprites[i] != null && sprites[i] != heroSprite && sprites[i].active)
            {
                sprites[i].advance();
            }
        }

        // Pool slots past spriteCount are advanced while active and deactivated otherwise.
        for (int i = spriteCount; i < spriteTypeCount; ++i)
        {
            if (sprites[i] != null)
            {
                if (sprites[i].active)
                {
                    sprites[i].advance();
                }
                else
                {
                    sprites[i].deactivate();
                }
            }
        }

        // On stages 3 and 4 overlay sprites are drawn first, below all others.
        if (stageIndex >= 3 && stageIndex <= 4)
        {
            // Overlay-style sprites are drawn in a separate pass before the normal actors.
            for (int i = 0; i < spriteTypeCount; ++i)
            {
                if (sprites[i] != null && sprites[i].active && sprites[i].overlay)
                {
                    sprites[i].draw(cameraX, cameraY);
                }
            }
        }

        // When the hero is attached to a kind-9 sprite, that sprite is drawn right after the hero
        // instead of at its own slot. A hero of type 0x11 is drawn after all other sprites.
        int groupedDraw = heroSprite.attached == null ||
                          heroSprite.attached.kind != 9 ? 0 : 1;

        for (int i = 0; i < spriteTypeCount; ++i)
        {
            if (sprites[i] != null && sprites[i].active && !sprites[i].overlay &&
                (sprites[i] != heroSprite || heroSprite.typeId != 0x11) &&
                (groupedDraw == 0 || sprites[i] != heroSprite.attached))
            {
                sprites[i].draw(cameraX, cameraY);

                if (groupedDraw != 0 && sprites[i] == heroSprite)
                {
                    heroSprite.attached.draw(cameraX, cameraY);
                }
            }
        }

        if (heroSprite.typeId == 0x11)
        {
            heroSprite.draw(cameraX, cameraY);
        }

        if (Sprite.effectSprite != null)
        {
            Sprite.effectSprite.advance();
            Sprite.effectSprite.draw(cameraX, cameraY);
        }

        screenGraphics.setClip(0, 0, 128, 97);
        int debugIndex;

        // Draw and drain the queued debug lines.
        while (debugLineCount > 0)
        {
            // Lines are taken newest first, and the loop empties the queue.
            debugIndex = --debugLineCount;
            screenGraphics.setColor(debugLines[debugIndex * 5]);
            screenGraphics.drawLine(debugLines[debugIndex * 5 + 1], debugLines[debugIndex * 5 + 2],
                                    debugLines[debugIndex * 5 + 3], debugLines[debugIndex * 5 + 4]);
        }

        // Preview the path of a spawned projectile by stepping it ahead.
        if (Sprite.weaponMode != 0 && (heroSprite.typeId == 0 || heroSprite.typeId == 6 ||
                                       heroSprite.typeId == 0x21 || heroSprite.typeId == 0x2D))
        {
            // A probe projectile is spawned as if the hero were in its firing type and frame, then
            // the hero is restored.
            int savedType = heroSprite.typeId;
            int savedFrame = heroSprite.animFrame;
            heroSprite.typeId = heroSprite.typeId >= 0x2D ? 0x34 : 0x23;
            heroSprite.animFrame = heroSprite.typeTable.frameTable[heroSprite.typeId][2];
            Sprite lc = heroSprite.spawn(13, 1, 0);
            heroSprite.typeId = savedType;
            heroSprite.animFrame = savedFrame;

            if (lc != null)
            {
                lc.counter = -1;
                screenGraphics.setClip(0, 0, 128, 98);
                screenGraphics.setColor(0xFF00);

                // The probe is stepped up to ten times. Marks are drawn at steps sparkIndex to
                // sparkIndex + 4, a window that slides each frame.
                for (int frame = 0; frame < 10 && frame <= sparkIndex + 4; ++frame)
                {
                    lc.advance();

                    if (frame >= sparkIndex)
                    {
                        int effX = (lc.posX >> 8) - cameraX;
                        int effY = (lc.posY >> 8) - cameraY;
                        screenGraphics.drawLine(effX, effY, lc.velocityX > 0 ? effX - 2 : effX + 2, effY);
                        screenGraphics.drawLine(effX, effY, effX, lc.velocityY > 0 ? effY - 2 : effY + 2);
                    }
                }

                sparkIndex = (sparkIndex + 1) % 10;
                // The probe is discarded once the preview is drawn.
                lc.active = false;

                // The label above the hero shows on two frames out of four.
                if (phaseCounter % 4 < 2)
                {
                    drawText(strings[172], (heroSprite.posX >> 8) + heroSprite.anchorOffsets[0] - cameraX,
                             (heroSprite.posY >> 8) + heroSprite.anchorOffsets[1] - cameraY - 0xA, 20, 2);
                }
            }
        }

        // Undoes the shake so the HUD stays still.
        screenGraphics.translate(0, -shakeOffset);

        // The HUD is drawn only in gameplay and in the failure fade.
        if (currentState == 11 || currentState == 13)
        {
            drawHud();
        }

        if (hintIndex >= 0 && hintTimer > 0 && hintsEnabled)
        {
            hintTimer--;
            screenGraphics.setClip(0, 0, 128, 98);
            drawShadowedText(strings[hintIndex], 2, 2, 100, 1);
        }
    }

    /**
     * Draws intro frame 0 to 52 (two colour bands under the picture) and returns true at 52,
     * freeing the picture. Calling it with 52, as states 1 and 2 do, reloads the picture, draws
     * the final frame and frees it again.
     */
    private static final boolean drawIntroFade(int frame)
    {
        if (loadingImage == null)
        {
            try
            {
                loadingImage = Image.createImage("/game.png");
            }
            catch (IOException ignored)
            {
            }
        }

        screenGraphics.setClip(0, 0, 128, 116);

        // The full clear happens on the first frame or when requested, so later frames only
        // repaint the band area.
        if (frame == 0 || screenDirty)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 116);
        }

        // Any key press skips the intro.
        if (hasTapInput()) frame = 52;

        // Frames 0 to 25 shrink the upper band from 27 to 2 pixels, and frames 26 to 51 grow it
        // from 0 to 25: frame 10 gives 17, frame 30 gives 4.
        int waveHeight = frame % 26;

        if (frame < 26)
        {
            waveHeight = 27 - frame;
        }

        screenGraphics.setColor(-8455042);
        screenGraphics.fillRect(11, 44, 105, waveHeight);
        screenGraphics.setColor(462343);
        screenGraphics.fillRect(11, 44 + waveHeight, 105, 27 - waveHeight);
        screenGraphics.drawImage(loadingImage, 11, 44, 20);

        if (frame >= 52)
        {
            loadingImage = null;
            return true;
        }

        return false;
    }

    /**
     * Resets the clip and fills the whole 128x116 screen with black.
     */
    public static final void clearScreen()
    {
        screenGraphics.setClip(0, 0, 128, 116);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 128, 116);
    }

    public static final void drawProgressBar()
    {
        // loadProgress is on a 0..100 scale.
        screenGraphics.setClip(0, 0, 128, 116);
        screenGraphics.setColor(4161087);
        // The fill is loadProgress / 2 pixels of the 50-pixel frame, so 70 gives 35.
        screenGraphics.fillRect(39, 91, loadProgress * 50 / 100, 6);
        screenGraphics.setColor(8322174);
        screenGraphics.drawRect(39, 91, 50, 6);
    }

    /**
     * Shows the stage result one line per frame: frame 8 clears, 9 draws the titles, 10 to 17 the
     * eight rows, 18 the total and 19 a closing line. The total is computed on every call and the
     * stage best is updated.
     */
    static final void drawScoreTable()
    {
        int totalScore = 0;

        if (phaseCounter == 8)
        {
            clearScreen();
            screenGraphics.setColor(4358214);
            screenGraphics.drawLine(0, 24, 128, 24);
            screenGraphics.drawLine(0, 93, 128, 93);
        }

        if (phaseCounter == 9)
        {
            drawText(stageIndex <= 6 ? strings[150] : strings[151], 0, 5, 128, 2);
            drawText(strings[152], 0, 13, 128, 2);
        }

        int rowY = 0x1A;
        int i;

        for (i = 0; i < 8; ++i)
        {
            // Row value = total count times the row's weight; 3 in slot 13 at -15 gives -45.
            int weighted = scoreCounters[i + 8] * scoreWeights[i];

            if (i == 0)
            {
                // Row 0 (seconds) starts from 1500, so 200 seconds score 1300, and it never drops
                // below -90.
                weighted += 0x5DC;

                if (weighted < -scoreBarMax)
                {
                    weighted = -scoreBarMax;
                }
            }

            // No row counts less than -1500.
            if (weighted < -1500)
            {
                weighted = -1500;
            }

            totalScore += weighted;

            if (phaseCounter == 8 + i + 2)
            {
                drawText(strings[153 + i], 2, rowY, 100, 1);
                drawText("" + scoreCounters[i + 8], 83, rowY, 15, 3);
                drawText("" + weighted, 113, rowY, 15, 3);
            }

            rowY += 8;
        }

        if (phaseCounter == 8 + i + 3)
        {
            drawText(strings[162], 2, 95, 100, 1);
        }

        if (totalScore < 0)
        {
            totalScore = 0;
        }

        // stageIndex was already advanced by state 14, so stageIndex - 1 is the stage just played.
        if (bestScores[stageIndex - 1] < totalScore)
        {
            bestScores[stageIndex - 1] = totalScore;
        }

        if (phaseCounter == 8 + i + 2)
        {
            drawText(strings[161], 83, 95, 15, 3);
            drawText("" + totalScore, 113, 95, 15, 3);
        }
    }

    /**
     * Reveals one stage row per frame, then the rule, the label, the sum and the soft key. Rows
     * are centred: with 7 stages the first sits at y 15, with 3 at y 35.
     */
    public static final void drawHighScoreTable()
    {
        if (phaseCounter == 0)
        {
            clearScreen();
        }

        int level = 0;
        int score = 0;
        screenGraphics.setClip(0, 0, 128, 116);
        drawText(strings[127], 0, 5, 128, 2);
        int rowOffset = 5 + (7 - unlockedStageCount + 2) * 10 / 2;

        for (int i = 0; i < unlockedStageCount; ++i)
        {
            if (phaseCounter == i)
            {
                drawText(strings[135] + ' ' + (i + 1), 8, rowOffset, 128, 1);

                // Negative bests are stored back as 0.
                if (bestScores[i] < 0)
                {
                    bestScores[i] = 0;
                }

                drawText("" + bestScores[i], 83, rowOffset, 40, 3);
            }

            rowOffset += 10;
            score += bestScores[i];
        }

        screenGraphics.setColor(4358214);

        if (phaseCounter == unlockedStageCount + 1)
        {
            screenGraphics.drawLine(0, 85, 128, 85);
        }

        if (phaseCounter == unlockedStageCount + 2)
        {
            drawText(strings[163], 8, 90, 128, 1);
        }

        if (phaseCounter == unlockedStageCount + 3)
        {
            drawText("" + score, 83, 90, 40, 3);
        }

        if (phaseCounter == unlockedStageCount + 4)
        {
            drawSoftKeys(strings[143], "");
        }
    }

    /**
     * Dialog frame: two boxes that grow or shrink with menuAnimStep, portraits from
     * spriteDefs[17], and the current page of text revealed line by line.
     */
    public static final void drawStatusScreen()
    {
        if (screenDirty)
        {
            clearScreen();
            screenGraphics.setColor(4358214);
            screenGraphics.drawLine(2, 6, 126, 6);
            screenGraphics.drawLine(2, 50, 126, 50);
            screenGraphics.drawLine(2, 60, 126, 60);
            screenGraphics.drawLine(2, 0x68, 126, 0x68);
            screenGraphics.drawLine(6, 2, 6, 0x34);
            screenGraphics.drawLine(122, 2, 122, 0x34);
            screenGraphics.drawLine(6, 0x38, 6, 0x6a);
            screenGraphics.drawLine(122, 0x38, 122, 0x6a);
            screenGraphics.drawRect(103, 8, 15, 18);
            screenGraphics.drawRect(10, 62, 15, 18);
            screenGraphics.drawRect(9, 8, 90 * menuAnimStep / 5, 40 * menuAnimStep / 5);
            screenGraphics.drawRect(29, 62, 90 * menuAnimStep / 5, 40 * menuAnimStep / 5);
            spriteDefs[17].draw(0, 105, 10, false, false);
            spriteDefs[17].draw(1, 12, 64, false, false);
            screenDirty = false;
        }

        screenGraphics.setClip(0, 0, 128, 116);

        String line;
        String drawText;

        if (currentDialog.phase == 3)
        {
            // The string's first two characters are kept as a prefix, and the text after them
            // starts at letterIndex. A leading 'L' puts it in the upper box; anything else goes in
            // the lower one.
            line = strings[currentDialog.counter];
            drawText = line.substring(0, 2) + line.substring(2 + letterIndex);
            // textMode 3 reveals one line every third frame.
            textMode = 3;

            if (drawText.charAt(0) == 'L')
            {
                drawText(drawText.substring(2), 11, 9, 85, 1);
            }
            else
            {
                drawText(drawText.substring(2), 31, 63, 85, 1);
            }

            textMode = 0;
        }

        if (currentDialog.phase <= 2)
        {
            // Opening: when the step reaches 4 the text begins, and the step still rises to 5,
            // full size.
            if (menuAnimStep == 4)
            {
                currentDialog.phase = 3;
                textLockState = 0;
            }

            ++menuAnimStep;
            screenDirty = true;
        }

        if (currentDialog.phase == 4)
        {
            // Closing: when the step is back to 0 the dialog ends, which state 19 reads through
            // active.
            if (menuAnimStep == 0)
            {
                currentDialog.active = false;
            }

            --menuAnimStep;
            screenDirty = true;
        }
    }

    /**
     * Shows string stringIndex over the world for 50 frames if hints are enabled.
     */
    static final void showHint(int stringIndex)
    {
        hintIndex = stringIndex;
        hintTimer = 50;
        strings[stringIndex].length();
    }

    /**
     * Draws s with fontImages[4] one pixel down-right, then in the current font on top.
     */
    public static final void drawShadowedText(String s, int x, int y, int maxWidth, int align)
    {
        Image fontImageSave = fontImage;
        fontImage = fontImages[4];
        drawText(s, x + 1, y + 1, maxWidth, align);
        fontImage = fontImageSave;
        drawText(s, x, y, maxWidth, align);
    }

    /**
     * Draws text wrapped to maxWidth from (x, y), 8 pixels per line; align 1 is left, 2 centred, 3
     * right. It returns (y below the last line) << 16 | (last line's x - 3) & 0xFFFF, returns y
     * unchanged for null text or while skipping, and returns 0 after five lines in the dialog
     * state.
     */
    public static final int drawText(String text, int x, int y, int maxWidth, int align)
    {
        if (text == null || pauseRequested)
        {
            return y;
        }

        int lineX;
        int lineIndex;
        int glyph;

        if (textLockState == 0 && textMode > 0)
        {
            // The first call of a timed text records the start frame.
            textLockState = phaseCounter;
        }

        lineX = x;
        lineIndex = 0;

        int textLen = text.length();

        int breakAt = 0;
        int lineStart = 0;

        // The caller's clip is saved, because glyphs are drawn through per-glyph clips; the clip
        // is restored at the end.
        int savedClipX = screenGraphics.getClipX();
        int savedClipY = screenGraphics.getClipY();
        int savedClipW = screenGraphics.getClipWidth();
        int savedClipH = screenGraphics.getClipHeight();

        while (lineStart < textLen)
        {
            int totalW = 0;
            int lastSpaceEnd = -1;
            int widthAtLastSpace = 0;

            // Find where this line ends: at '^', or at the last space that still fits.
            for (breakAt = lineStart; breakAt < textLen; )
            {
                int cp;

                if ((cp = text.charAt(breakAt)) == '^')
                {
                    ++breakAt;
                    break;
                }

                // Measurement uses the width at code - 32; codes 134 and above count as 3 pixels.
                glyph = cp < 134 ? glyphWidths[cp - 32] : 3;

                // A character is accepted if it fits or if no space has been seen yet, so a first
                // word longer than maxWidth stays on one line.
                if (totalW + glyph + 1 <= maxWidth || lastSpaceEnd < 0)
                {
                    totalW += glyph + 1;

                    if (cp == 32)
                    {
                        lastSpaceEnd = breakAt;
                        widthAtLastSpace = totalW;
                    }

                    ++breakAt;
                }
                else
                {
                    // Breaks after the last space, which stays on the ending line: that line's
                    // width is the width up to and including the space.
                    breakAt = lastSpaceEnd;

                    if (lastSpaceEnd > 0)
                    {
                        breakAt = lastSpaceEnd + 1;
                    }

                    totalW = widthAtLastSpace;
                    break;
                }
            }

            // A line is drawn only near the screen and, in timed mode, only on frame textLockState
            // + textMode * lineIndex. Nothing clears it later, so each line stays once drawn; with
            // textMode 3 the third line appears 6 frames after the first.
            if (y >= -7 && y <= 123 &&
                (textMode == 0 || textMode > 0 && textLockState + textMode * lineIndex == phaseCounter))
            {
                int drawX = x;

                if (align == 3)
                {
                    drawX += maxWidth - totalW;
                }
                else if (align == 2)
                {
                    drawX += (maxWidth - totalW) / 2;
                }

                // x - 3 of the last drawn line is returned in the low 16 bits; drawOptionMenu puts
                // its cursor there.
                lineX = drawX - 3;

                for (int charPos = lineStart; charPos < breakAt; ++charPos)
                {
                    if ((glyph = text.charAt(charPos)) < 128)
                    {
                        if (glyph == '^')
                        {
                            break;
                        }

                        // ASCII to glyph index: '%' is glyph 95, 'P' and above subtract 29, and
                        // the rest subtract 32, so 'A' is 33 and 'a' 68.
                        if (glyph == '%')
                        {
                            glyph = 95;
                        }
                        else if (glyph > 79)
                        {
                            glyph -= 29;
                        }
                        else
                        {
                            glyph -= 32;
                        }
                    }
                    else
                    {
                        // Accented letters map to fixed glyphs. Any other code of 128 or more
                        // leaves a 4-pixel gap.
                        switch (glyph)
                        {
                            case 196:
                                glyph = 48;
                                break;
                            case 214:
                                glyph = 49;
                                break;
                            case 220:
                                glyph = 50;
                                break;
                            case 211:
                                glyph = 47;
                                break;
                            case 205:
                                glyph = 41;
                                break;
                            case 193:
                                glyph = 33;
                                break;
                            case 218:
                                glyph = 56;
                                break;
                            case 201:
                                glyph = 37;
                                break;
                            case 242:
                            case 243:
                            case 244:
                                glyph = 82;
                                break;
                            case 191:
                                glyph = 96;
                                break;
                            case 241:
                                glyph = 81;
                                break;
                            case 249:
                            case 250:
                            case 251:
                                glyph = 88;
                                break;
                            case 339:
                                glyph = 94;
                                break;
                            case 233:
                            case 234:
                            case 232:
                                glyph = 72;
                                break;
                            case 252:
                                glyph = 101;
                                break;
                            case 236:
                            case 237:
                                glyph = 76;
                                break;
                            case 231:
                                glyph = 70;
                                break;
                            case 223:
                                glyph = 98;
                                break;
                            case 161:
                                glyph = 97;
                                break;
                            case 246:
                                glyph = 100;
                                break;
                            case 228:
                                glyph = 99;
                                break;
                            case 224:
                            case 225:
                            case 226:
                                glyph = 68;
                                break;
                            default:
                                drawX += 4;
                                continue;
                        }
                    }

                    // A glyph is drawn only when its left edge lies inside the saved clip
                    // horizontally and its 7 rows fit inside it vertically.
                    if (drawX >= savedClipX && drawX <= savedClipX + savedClipW &&
                        y >= savedClipY && y + 7 <= savedClipY + savedClipH)
                    {
                        screenGraphics.setClip(drawX, y, glyphWidths[glyph], 7);
                        // The font strip holds 51 glyphs per 6-pixel column, each 7 rows tall.
                        // Glyph 68 is at column 1, row 17, so the strip is drawn shifted by (6,
                        // 119).
                        screenGraphics.drawImage(fontImage, drawX - 6 * (glyph / 51), y - glyph % 51 * 7, 20);
                    }

                    drawX += glyphWidths[glyph] + 1;
                }
            }

            lineStart = breakAt;

            if (breakAt < textLen)
            {
                ++lineIndex;
            }

            // In the dialog state a page holds five lines: the offset of the next page is stored
            // and drawing stops.
            if (currentState == 19 && lineIndex >= 5)
            {
                lastLetterIndex = letterIndex + lineStart;
                return 0;
            }

            y += 8;
        }

        screenGraphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        // One line drawn at y 20 returns 28 in the high half.
        return y << 16 | lineX & 0xFFFF;
    }

    /**
     * The main menu draws the title, the arrows and an outlined selected row directly. Other menus
     * blit their cached rows from offscreenImage, redraw the selected row in font 0 and move
     * crossing cursor lines onto it.
     */
    private static final void drawOptionMenu(int startY, int itemCount, int nameBase, int centerX)
    {
        // Menu screens are rendered once into an offscreen buffer, then redrawn from that cache.
        if (screenDirty)
        {
            // Menu rows overwrite the shared tile cache, so the map must be rebuilt afterwards.
            tileCacheDirty = true;

            if (currentState == 5)
            {
                menuSelection = savedMenuSelection;
                // The frame count restarts, so the main menu's tune request at frame 2 runs again.
                phaseCounter = 0;

                if (titleImage == null)
                {
                    titleImage = loadImageSet("/b1.bin", 19, 1, false)[0];
                }
            }
            else
            {
                // Settings keep the cursor across redraws; every other menu starts on row 0.
                if (currentState != 8)
                {
                    menuSelection = 0;
                }

                // Rows are drawn into offscreenImage in font 1 by swapping screenGraphics for a
                // moment.
                Graphics realGraphics = screenGraphics;
                screenGraphics = offscreenGraphics;

                clearScreen();

                for (int i = 0; i < itemCount; ++i)
                {
                    drawMenuItem(startY + i * 0xA, nameBase, i, centerX, 1);
                }

                screenGraphics = realGraphics;
            }

            fontImage = fontImages[0];
        }

        clearScreen();

        if (currentState == 5)
        {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 0, 43);
            screenGraphics.fillRect(0, 43, 64, 66);
            screenGraphics.fillRect(0, 109, 39, 73);

            if (titleImage != null)
            {
                screenGraphics.drawImage(titleImage, 0, 0, 20);
            }

            // The arrows move 0 to 2 pixels apart on a three-frame cycle.
            arrowOffsetX = phaseCounter % 3;

            // Passes 0 to 3 draw the row shifted one pixel left, right, up and down; pass 4 draws
            // it unshifted in fontImages[4] on top, giving an outline.
            for (int i = 0; i < 5; ++i)
            {
                cursorX = 0;
                cursorY = 0;

                if (i == 0)
                {
                    cursorX = -1;
                }
                else if (i == 1)
                {
                    cursorX = 1;
                }
                else if (i == 2)
                {
                    cursorY = -1;
                }
                else if (i == 3)
                {
                    cursorY = 1;
                }
                else if (i == 4)
                {
                    fontImage = fontImages[4];
                }

                drawText("<", cursorX + arrowOffsetX - 45, 0x5E + cursorY, 128, 2);
                drawText(">", cursorX - arrowOffsetX + 45, 0x5E + cursorY, 128, 2);
                drawText(strings[nameBase + menuSelection], cursorX, 0x5E + cursorY, 128, 2);
            }

            fontImage = fontImages[0];
            screenDirty = false;
            return;
        }

        screenGraphics.drawImage(offscreenImage, 0, 0, 20);
        int selectionY = startY + menuSelection * 10;
        highlightY = selectionY;
        // The low half of drawText's result is the row's x - 3.
        arrowOffsetX = drawMenuItem(selectionY, nameBase, menuSelection, centerX, 0) & 0xFFFF;

        // Ease the cursor lines toward the selected item.

        if (screenDirty)
        {
            // On a fresh draw the cursor jumps to the row without easing.
            screenDirty = false;
            cursorX = arrowOffsetX;
            cursorY = highlightY + 7;
        }

        // Velocity 0 gives plain easing: half the distance, at most 16 and at least 1.
        cursorX += computeCameraStep(arrowOffsetX - cursorX, 0);
        cursorY += computeCameraStep(highlightY + 7 - cursorY, 0);
        screenGraphics.setClip(0, 0, 128, 116);
        // Dividing by 1 or 2 darkens the lines on odd frames.
        screenGraphics.setColor(4358214 / (phaseCounter % 2 + 1));
        screenGraphics.drawLine(cursorX, 0, cursorX, bufferHeight);
        screenGraphics.drawLine(0, cursorY, 128, cursorY);

        // Animated dashes running along the cursor lines.

        arrowOffsetX = phaseCounter % 32 * 4;
        // The dashes cycle every 32 frames across and every 34 frames (136 / 4) down.
        highlightY = phaseCounter % (bufferHeight / 4) * 4;
        screenGraphics.setColor(4358214);
        screenGraphics.drawLine(cursorX, highlightY - 8, cursorX, highlightY + 1);
        screenGraphics.drawLine(arrowOffsetX - 8, cursorY, arrowOffsetX + 1, cursorY);
        screenGraphics.setColor(6537065);
        screenGraphics.drawLine(cursorX, highlightY - 5, cursorX, highlightY + 1);
        screenGraphics.drawLine(arrowOffsetX - 5, cursorY, arrowOffsetX + 1, cursorY);
        screenGraphics.setColor(8715916);
        screenGraphics.drawLine(cursorX, highlightY - 2, cursorX, highlightY);
        screenGraphics.drawLine(arrowOffsetX - 2, cursorY, arrowOffsetX, cursorY);
    }

    /**
     * Draws one menu row in font fontIndex and returns drawText's packed result. Stage select uses
     * strings[135] plus the stage number, and settings append the on or off word.
     */
    static final int drawMenuItem(int y, int nameBase, int index, int width, int fontIndex)
    {
        fontImage = fontImages[fontIndex];

        if (currentState == 17)
        {
            String s = strings[135] + (index + 1);
            return drawText(s, 40, y, width, 1);
        }

        String s = strings[nameBase + index];

        if (currentState == 8)
        {
            if (index == 0)
            {
                s = s + ' ' + (musicEnabled ? strings[139] : strings[140]);
            }
            else if (index == 1)
            {
                s = s + ' ' + (sfxEnabled ? strings[139] : strings[140]);
            }
            else if (index == 2)
            {
                s = s + ' ' + (hintsEnabled ? strings[139] : strings[140]);
            }
        }

        return drawText(s, 0, y, width, 2);
    }

    /**
     * A null label leaves that side untouched.
     */
    private static final void drawSoftKeys(String s1, String s2)
    {
        // Left/right soft-key labels are drawn in the bottom 9-pixel strip.
        screenGraphics.setClip(0, 107, 128, 9);

        if (s1 != null)
        {
            drawText(s1, 2, 109, 128, 1);
        }

        if (s2 != null)
        {
            drawText(s2, 0, 109, 128, 3);
        }
    }

    public static final void drawStateSoftKeys()
    {
        // Simple state-to-label mapping; most menu screens use the same two strings.
        switch (currentState)
        {
            case 5:
                drawSoftKeys("", strings[142]);
                return;
            case 6:
            case 15:
            case 23:
                drawSoftKeys(strings[143], "");
                return;
            case 8:
                drawSoftKeys(strings[143], strings[144]);
                return;
            case 9:
            case 24:
            case 25:
            case 30:
                drawSoftKeys(strings[4], strings[5]);
                return;
            // Gameplay shows no labels, because the HUD uses the strip.
            case 11:
                return;
            case 12:
            case 17:
            case 21:
                drawSoftKeys(strings[141], strings[142]);
                return;
            case 13:
                // The failure screen shows its labels only once its text appears at frame 8.
                if (phaseCounter >= 8)
                {
                    drawSoftKeys(strings[148], strings[149]);
                    return;
                }
                break;
            case 19:
                drawSoftKeys(strings[145], strings[146]);
                return;
            case 20:
                drawSoftKeys(strings[145], "");
                break;
            default:
                break;
        }
    }

    /**
     * Draws HUD pieces from hudImage below the 98-pixel play area, plus overlays on it, then
     * clears hudFlags so that only newly requested pieces are redrawn next frame. The timer and
     * collect counter are drawn over the world.
     */
    public static final void drawHud()
    {
        // Gameplay HUD is redrawn as independent pieces depending on dirty flags.
        hudDrawing = true;
        screenGraphics.setClip(0, 0, 128, 116);

        if ((hudFlags & 0x80) != 0)
        {
            drawClippedImage(screenGraphics, hudImage, 0, 0, 128, 18, 0, 0, 98, 20);
        }

        if ((hudFlags & 0x20) != 0 || (hudFlags & 0x40) != 0 || flashFrames > 0)
        {
            // A 0x40 request starts a 12-frame flash; frames whose count & 3 is 3 (11, 7, 3) show
            // the flash picture.
            if ((hudFlags & 0x40) != 0)
            {
                flashFrames = 12;
            }

            if (flashFrames > 0)
            {
                flashFrames--;
            }

            if (flashFrames > 0 && (flashFrames & 3) > 2)
            {
                drawClippedImage(screenGraphics, hudImage, 13, 18, 13, 16, 0, 3, 99, 20);
            }
            else if (!heroSprite.triggered)
            {
                drawClippedImage(screenGraphics, hudImage, 3, 1, 13, 16, 0, 3, 99, 20);
            }
            else
            {
                drawClippedImage(screenGraphics, hudImage, 0, 18, 13, 16, 0, 3, 99, 20);
            }
        }

        if (comboCounter > 1)
        {
            // Countdown banner with a flashing screen border.
            if (phaseCounter % 4 >= 2 && (hudFlags & 0x80) == 0)
            {
                // On alternating 2-frame spans the banner bar shrinks with the countdown: 50 of
                // 100 frames left gives 17 of 34 pixels.
                drawClippedImage(screenGraphics, hudImage, 26, 26, 34 * comboCounter / (gameMode >= 1 ? 150 : 100), 8, 0, 18, 107, 20);
            }
            else
            {
                drawClippedImage(screenGraphics, hudImage, 26, 18, 34, 8, 0, 18, 107, 20);
            }

            // The border switches colour every 3 frames.
            screenGraphics.setColor((phaseCounter / 3 & 1) == 0 ? 9043968 : 16711680);
            screenGraphics.setClip(0, 0, 128, 98);
            screenGraphics.drawRect(0, 0, 127, 97);
            screenGraphics.drawRect(1, 1, 125, 95);
            comboCounter--;
        }

        // The last frame draws the banner's end picture and stops.
        if (comboCounter == 1)
        {
            comboCounter = 0;
            drawClippedImage(screenGraphics, hudImage, 18, 9, 34, 8, 0, 18, 107, 20);
        }

        if ((hudFlags & 2) != 0 && !Sprite.altBarMode)
        {
            // Energy gauge.
            drawClippedImage(screenGraphics, hudImage, 19, 4, 32, 3, 0, 19, 102, 20);

            if (heroSprite.energy != 0)
            {
                // Energy fills 32 * energy / 9 pixels, so 6 gives 21.
                drawClippedImage(screenGraphics, hudImage, 60, 21, 32 * heroSprite.energy / 9, 3, 0, 19, 102, 20);
            }
        }

        if ((hudFlags & 0x10) != 0 && Sprite.altBarMode)
        {
            drawClippedImage(screenGraphics, hudImage, 19, 4, 32, 3, 0, 19, 102, 20);
            // The alternate bar fills meterB pixels out of 32.
            drawClippedImage(screenGraphics, hudImage, 60, 18, 32 * Sprite.meterB / 32, 3, 0, 19, 102, 20);
        }

        if ((hudFlags & 1) != 0)
        {
            // Indicator strip: static label plus the bars of the current mode.
            drawClippedImage(screenGraphics, hudImage, 100, 3, 23, 10, 0, 100, 101, 20);

            if (Sprite.weaponMode == 0 && heroSprite.canFire)
            {
                drawClippedImage(screenGraphics, hudImage, 67, 30, 23, 10, 0, 100, 101, 20);
                // Each round is 2 pixels; the spare count is a 3-pixel digit taken from atlas x
                // spareClips * 3.
                drawClippedImage(screenGraphics, hudImage, 101, 36, 2 * Sprite.clipRounds, 3, 0, 109, 106, 20);
                drawClippedImage(screenGraphics, hudImage, Sprite.spareClips * 3, 35, 3, 5, 0, 124, 104, 20);
            }
            else if (Sprite.weaponMode == 1)
            {
                drawClippedImage(screenGraphics, hudImage, 90, 30, 9, 10, 0, 100, 101, 20);
                drawClippedImage(screenGraphics, hudImage, Sprite.gadgetCount * 3, 35, 3, 5, 0, 124, 104, 20);
            }
            else
            {
                // Other weapon modes blank the digit cell.
                screenGraphics.setClip(124, 104, 3, 5);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(124, 104, 3, 5);
            }
        }

        if (comboLength > 0)
        {
            // Bottom-right combo meter.
            int fillWidth;

            // The combo meter fills one step per frame since comboStartTime and is hidden again
            // after 4 frames.
            if ((fillWidth = (int) (phaseCounter - comboStartTime)) > comboLength)
            {
                fillWidth = 0;
            }

            drawClippedImage(screenGraphics, hudImage, 82, 3 + (4 - comboLength) * 3, 4 * comboLength, 3 * comboLength, 0, 82,
                             101 + (4 - comboLength) * 3, 20);
            drawClippedImage(screenGraphics, hudImage, 99, 24 + (4 - fillWidth) * 3, 4 * comboLength - 1, 3 * fillWidth, 0, 82,
                             101 + (4 - fillWidth) * 3, 20);

            if (phaseCounter - comboStartTime > 4L)
            {
                comboLength = 0;
            }
        }

        int elapsedSeconds = (int) ((currentTime - elapsedTimeStart) / 1000L);

        // The clock redraws on a full HUD request or when the second changes.
        if (hudFlags == 0xAF || lastSecondsShown != elapsedSeconds)
        {
            // Elapsed-time mini clock, capped at 99:59.
            lastSecondsShown = elapsedSeconds;

            // 5999 seconds is 99:59, the most four digits can show.
            if (elapsedSeconds > 0x176F)
            {
                elapsedSeconds = 0x176F;
            }

            int mins = elapsedSeconds / 60 % 100;
            int secs = elapsedSeconds % 60;

            // Digits are 3x6 cells at atlas x 98 + digit * 3, so 754 seconds show 12:34.
            drawClippedImage(screenGraphics, hudImage, 98 + mins / 10 * 3, 18, 3, 6, 0, 60, 103, 20);
            drawClippedImage(screenGraphics, hudImage, 98 + mins % 10 * 3, 18, 3, 6, 0, 64, 103, 20);
            drawClippedImage(screenGraphics, hudImage, 98 + secs / 10 * 3, 18, 3, 6, 0, 70, 103, 20);
            drawClippedImage(screenGraphics, hudImage, 98 + secs % 10 * 3, 18, 3, 6, 0, 74, 103, 20);
        }

        screenGraphics.setClip(0, 0, 128, 98);

        if (lastActionTime >= 0L)
        {
            int remaining;

            // Below 30 remaining seconds the countdown blinks three frames on, three off. It is
            // shown as m:ss, so 95 reads 1:35.
            if ((remaining = (int) (lastActionTime - elapsedSeconds)) >= 0x1E || phaseCounter % 6 < 3)
            {
                fontImage = fontImages[2];
                drawText(remaining / 0x3C + ":" + remaining % 0x3C / 10 + remaining % 0x3C % 10, 0x6C, 6, 64, 1);
                fontImage = fontImages[0];
            }

            // Reaching exactly 0 ends the attempt in state 13.
            if (remaining == 0)
            {
                currentState = 13;
                phaseCounter = -1;
            }
        }
        else if (stageIndex == 4 || stageIndex == 6)
        {
            // Display progress as '[collected]/[total]'.
            int total = stageIndex == 4 ? 6 : 2;
            drawShadowedText(Sprite.collectedCount + "/" + total, 0x6C, 6, 0x40, 1);
            spriteDefs[2].draw(stageIndex == 4 ? 0x10 : 0x1C, 100, 12, false, false);
        }

        // Cleared so that only pieces flagged during the next frame are redrawn.
        hudFlags = 0;
        hudDrawing = false;
    }

    /**
     * Draws a fixed picture of every HUD piece at y 48 to 60, with six labels and green lines
     * pointing to the pieces.
     */
    public static final void drawResultScreen()
    {
        // HUD legend page of the help screen, using the same hudImage atlas as gameplay.
        drawClippedImage(screenGraphics, hudImage, 0, 0, 128, 18, 0, 0, 48, 20);
        drawClippedImage(screenGraphics, hudImage, 26, 26, 34, 8, 0, 18, 57, 20);
        drawClippedImage(screenGraphics, hudImage, 60, 21, 32, 3, 0, 19, 52, 20);
        drawClippedImage(screenGraphics, hudImage, 67, 30, 23, 10, 0, 100, 51, 20);
        drawClippedImage(screenGraphics, hudImage, 0x65, 0x24, 14, 3, 0, 109, 56, 20);
        drawClippedImage(screenGraphics, hudImage, 0x24, 0x23, 3, 5, 0, 124, 54, 20);
        drawClippedImage(screenGraphics, hudImage, 99, 24, 16, 12, 0, 82, 51, 20);
        drawClippedImage(screenGraphics, hudImage, 98, 18, 3, 6, 0, 60, 53, 20);
        drawClippedImage(screenGraphics, hudImage, 98, 18, 3, 6, 0, 64, 53, 20);
        drawClippedImage(screenGraphics, hudImage, 98, 18, 3, 6, 0, 70, 53, 20);
        drawClippedImage(screenGraphics, hudImage, 98, 18, 3, 6, 0, 74, 53, 20);
        screenGraphics.setClip(0, 0, 128, 116);
        drawText(strings[118], 0, 34, 128, 1);
        drawText(strings[0x77], 40, 34, 128, 1);
        drawText(strings[120], 90, 34, 128, 1);
        drawText(strings[0x79], 15, 73, 128, 1);
        drawText(strings[0x7A], 50, 73, 128, 1);
        drawText(strings[0x7B], 85, 73, 128, 1);
        screenGraphics.setClip(0, 0, 128, 116);
        screenGraphics.setColor(65280);
        screenGraphics.drawLine(10, 42, 10, 47);
        screenGraphics.drawLine(45, 42, 45, 47);
        screenGraphics.drawLine(105, 42, 105, 47);
        screenGraphics.drawLine(35, 67, 35, 72);
        screenGraphics.drawLine(65, 67, 65, 72);
        screenGraphics.drawLine(90, 67, 90, 72);
    }

    /**
     * Builds entries of spriteImages from resourceTable, one image per call. Bits 24-30 give the
     * slot (also its /b1.bin entry), bits 8-15 the frame count and bits 16-18 which of frames 0-2
     * to build; a low byte of 255 marks boot images (state 2), other values are a mask of stages.
     * Callers add one to Sprite.loadStep per call.
     */
    private static final boolean loadSpriteImages()
    {
        // Loads at most one image per call from the blocks listed in resourceTable; true once all are done.
        int frames = 0;

        try
        {
            // Step 0 only reads the image block. The stream is closed directly, so resourceOffsets
            // stays available for the offsets below.
            if (Sprite.loadStep == 0)
            {
                DataInputStream b1Stream = openResource("/b1.bin", 0);
                levelData = new byte[0xF000];
                b1Stream.read(levelData, 0, 0xF000);
                b1Stream.close();
                return false;
            }

            for (int resIndex = 0; resIndex < resourceTable.length; ++resIndex)
            {
                int entry = resourceTable[resIndex];
                boolean needLoad = false;
                int resolvedIndex = entry >> 24 & 0x7F;

                if (spriteImages[resolvedIndex] == null)
                {
                    // A missing slot array is created even when nothing is loaded for it.
                    spriteImages[resolvedIndex] = new Image[entry >> 8 & 255];
                }

                if (currentState == 2 && (entry & 255) == 255)
                {
                    needLoad = true;
                }
                else if (currentState != 2 && (entry & 255) != 255 && (entry & 1 << stageIndex) != 0)
                {
                    needLoad = true;
                }

                if (!needLoad)
                {
                    continue;
                }

                int blockOffset = 0;

                if (resolvedIndex > 0)
                {
                    // The block start is the end of the previous /b1.bin entry, so slot entries
                    // must lie within the first 0xF000 bytes of data.
                    blockOffset = readBigEndian(resourceOffsets, (resolvedIndex - 1) * 4, 4, true);
                }

                int imageIndex = 0;

                while (imageIndex < 3)
                {
                    if ((entry & 1 << imageIndex + 16) != 0 && spriteImages[resolvedIndex][imageIndex] == null)
                    {
                        spriteImages[resolvedIndex][imageIndex] = createFrameImage(levelData, blockOffset, imageIndex);
                        // One image per call; returning false keeps the caller's phase repeating.
                        return false;
                    }

                    ++imageIndex;
                }
            }
        }
        catch (Exception ignored)
        {
        }

        // With nothing left to build, true comes only once loadStep has passed the table length
        // (19), so loading takes at least 21 calls.
        if (Sprite.loadStep <= resourceTable.length)
        {
            return false;
        }

        levelData = null;
        // The HUD atlas is frame 0 of slot 3.
        hudImage = spriteImages[3][0];
        return true;
    }

    /**
     * Reads a whole entry of resName and builds imageCount frames from it, each from the same
     * record with a different palette. Returns null if anything fails.
     */
    public static final Image[] loadImageSet(String resName, int resIndex, int imageCount, boolean unused)
    {
        // Image resources pack several frames sharing pixel data; each frame differs only by its palette.
        Image[] result = new Image[imageCount];

        try
        {
            DataInputStream stream = openResource(resName, resIndex);
            byte[] imageResource = new byte[getResourceSize(resIndex)];
            stream.read(imageResource);
            closeResource(stream);

            for (int frameIndex = 0; frameIndex < imageCount; ++frameIndex)
            {
                result[frameIndex] = createFrameImage(imageResource, 0, frameIndex);
            }

            return result;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Indexes the records in spriteData: offsets, pixel boxes and per-type counts. It creates the
     * hero from the type-8 record and the cache image for a qualifying type-2 record; other
     * sprites are created later by renderWorld.
     */
    public static final void loadMap()
    {
        // Parses the live sprite/event container already copied into spriteData.
        spriteCount = readBigEndian(spriteData, 0, 2, true);
        spriteBounds = new short[spriteCount][];
        // The 15 extra slots form the pool for sprites that are not map records.
        sprites = new Sprite[spriteCount + 0xF];
        spriteDataOffsets = new int[spriteCount];
        int recordPos = 2;
        int dirtyIndexCount = spriteIndexTable.length;

        for (int i = 0; i < dirtyIndexCount; ++i)
        {
            spriteIndexTable[i] = 0;
        }

        for (int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex)
        {
            spriteDataOffsets[spriteIndex] = recordPos;
            // Counts per type are stored at type + 1, so the prefix sum below gives, for each
            // type, how many records have a smaller type.
            spriteIndexTable[spriteData[recordPos + 2] + 1]++;

            if (spriteData[recordPos + 2] == 8)
            {
                heroSprite = new Sprite();
                heroSprite.slotIndex = (byte) spriteIndex;
                sprites[spriteIndex] = heroSprite;
                cameraSprite = heroSprite;
            }

            spriteBounds[spriteIndex] = new short[4];
            // Byte 6 holds the top four bits of x (low nibble) and y (high nibble), and bytes 7
            // and 8 the low eight, giving 12-bit coordinates. Bytes 9 to 12 are signed offsets in
            // 4-pixel units: byte 6 0x21, byte 7 0x10 and byte 9 -4 give base x 272 and left edge
            // 256.
            int baseX = ((spriteData[recordPos + 6] & 15) << 8) + (spriteData[recordPos + 6 + 1] & 255);
            int baseY = ((spriteData[recordPos + 6] >> 4 & 15) << 8) + (spriteData[recordPos + 6 + 2] & 255);
            spriteBounds[spriteIndex][0] = (short) (baseX + spriteData[recordPos + 6 + 3] * 4);
            spriteBounds[spriteIndex][1] = (short) (baseY + spriteData[recordPos + 6 + 4] * 4);
            spriteBounds[spriteIndex][2] = (short) (baseX + spriteData[recordPos + 6 + 5] * 4);
            spriteBounds[spriteIndex][3] = (short) (baseY + spriteData[recordPos + 6 + 6] * 4);

            if (spriteData[recordPos + 2] == 2 && spriteData[recordPos + 3] <= 2 && spriteData[recordPos + 13] > 0)
            {
                mapCacheImage = Image.createImage(spriteBounds[spriteIndex][2] - spriteBounds[spriteIndex][0],
                                                  spriteBounds[spriteIndex][3] - spriteBounds[spriteIndex][1]);
            }

            // Each record is its 2-byte length plus that many bytes.
            recordPos += 2 + readBigEndian(spriteData, recordPos, 2, true);
        }

        // With 2 records of type 0 and 3 of type 1, the table reads 0, 2, 5 for types 0, 1, 2.
        for (int i = 1; i < dirtyIndexCount; ++i)
        {
            spriteIndexTable[i] += spriteIndexTable[i - 1];
        }
    }

    /**
     * Reads /a.bin: a count, then for each definition a 2-byte value that is skipped and the data
     * Dialog.read consumes. It also sizes spriteIndexTable to one more than the count.
     */
    private static final void loadSpriteDefs()
    {
        try
        {
            DataInputStream stream = new DataInputStream(SC3.midlet.getClass().getResourceAsStream("/a.bin"));
            spriteDefs = new Dialog[stream.readUnsignedShort()];
            spriteIndexTable = new byte[spriteDefs.length + 1];

            for (int dialogIndex = 0; dialogIndex < spriteDefs.length; ++dialogIndex)
            {
                stream.readUnsignedShort();
                Dialog dialog = new Dialog();
                spriteDefs[dialogIndex] = dialog;
                dialog.read(stream);
            }

            stream.close();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Reads the stage's whole /c.bin entry into spriteData.
     */
    private static final void loadSpriteData()
    {
        try
        {
            DataInputStream stream = openResource("/c.bin", stageIndex);
            spriteData = new byte[getResourceSize(stageIndex)];
            stream.readFully(spriteData, 0, spriteData.length);
            closeResource(stream);
        }
        catch (Exception ignored)
        {
        }
    }


    /**
     * Reads /s.bin: a count and that many readUTF strings.
     */
    static final void loadStrings()
    {
        try
        {
            DataInputStream stream = new DataInputStream(SC3.midlet.getClass().getResourceAsStream("/s.bin"));
            strings = new String[stream.readUnsignedShort()];

            for (int i = 0; i < strings.length; ++i)
            {
                strings[i] = stream.readUTF();
            }

            stream.close();

            // The '|' in string 113 is replaced by the application version.
            int pipeIndex = strings[113].indexOf("|");
            // Without a '|' the substring call throws; the exception is swallowed and string 113
            // stays as read.
            strings[113] = strings[113].substring(0, pipeIndex) + SC3.midlet.getAppProperty("MIDlet-Version") + strings[113].substring(pipeIndex + 1);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Resets all definitions, loads the sprites loadMap created, snaps the camera and starts the
     * stage tune: 8 for stages 0 to 2, 9 for 3 and 4, 10 for 5 and 6. Stage 7 has no tune.
     */
    public static final void initLevel()
    {
        try
        {
            for (int i = 0; i < spriteDefs.length; ++i)
            {
                spriteDefs[i].reset();
            }

            for (int staticSpriteIndex = 0; staticSpriteIndex < spriteCount; ++staticSpriteIndex)
            {
                if (sprites[staticSpriteIndex] != null)
                {
                    sprites[staticSpriteIndex].load(spriteData, spriteDataOffsets[staticSpriteIndex]);
                }
            }

            updateCamera(true);
            tileCacheEnabled = true;

            if (stageIndex < 7)
            {
                playSound(8 + (stageIndex == 0 ? 0 : (stageIndex - 1) / 2));
            }
        }
        catch (Exception ignored)
        {
        }
    }

    public static final void unloadLevel()
    {
        // Releases the whole active level state so the next load starts from a clean heap.
        for (int slot = 0; slot < sprites.length; ++slot)
        {
            if (sprites[slot] != null)
            {
                sprites[slot].deactivate();
            }

            if (slot < spriteCount)
            {
                spriteBounds[slot] = null;
            }
        }

        // Clearing heroSprite also tells states 8, 13 and 22 that no level is loaded.
        sprites = null;
        spriteBounds = null;
        spriteDataOffsets = null;
        heroSprite = null;
        cameraSprite = null;
        spriteData = null;
        mapBounds = null;
        Sprite.collisionMask = null;
        Sprite.effectSprite = null;
        Sprite.cachedSpriteData = null;

        for (int j = 0; j < spriteDefs.length; ++j)
        {
            spriteDefs[j].cache = null;
        }

        currentEvent = null;
        pauseRequested = false;
        eventScript = null;
        currentDialog = null;
        cameraTargetIndex = -1;
        mapAttrData = null;
        mapTileData = null;
        mapBounds = null;
        mapCacheImage = null;
        selectedSpriteIndex = -1;
        cachedSpriteIndex = -1;
        tileSheetA = null;
        tileSheetB = null;

        // Stage-dependent image slots are dropped; loadSpriteImages recreates missing arrays and
        // frames on the next load.
        spriteImages[18] = null;
        spriteImages[15] = null;
        spriteImages[12] = null;
        spriteImages[13] = null;
        spriteImages[4] = null;
        spriteImages[9] = null;
        spriteImages[14] = null;
        spriteImages[11][2] = null;
        spriteImages[10][2] = null;
    }

    /**
     * Tests whether record spriteIndex's box overlaps the 128x128 page containing (playerX,
     * playerY), or the 128-pixel square at that exact point with followPlayerOverride or in state
     * 20. Bit 4 of byte 4 makes a record always visible. A camera at (300, 50) is tested against
     * 256..384 by 0..128.
     */
    private static final boolean isSpriteVisible(int playerX, int playerY, int spriteIndex)
    {
        if ((spriteData[spriteDataOffsets[spriteIndex] + 4] & 4) != 0)
        {
            return true;
        }

        int spriteMinX = playerX;
        int spriteMinY = playerY;
        playerX -= playerX % 0x80;
        playerY -= playerY % 0x80;

        if (followPlayerOverride == 1 || currentState == 0x14)
        {
            playerX = spriteMinX;
            playerY = spriteMinY;
        }

        if (playerX > spriteBounds[spriteIndex][2] || playerY > spriteBounds[spriteIndex][3] ||
            playerX + 0x80 < spriteBounds[spriteIndex][0] ||
            playerY + 0x80 < spriteBounds[spriteIndex][1])
        {
            return false;
        }

        return true;
    }

    /**
     * Redraws after the canvas is shown again. The score and high-score screens restart their
     * reveal, a paused dialog restarts its line reveal, and paused is cleared last so the loop
     * resumes.
     */
    public final void showNotify()
    {
        screenDirty = true;

        if (currentState == 18)
        {
            phaseCounter = 8;
        }

        if (currentState == 23)
        {
            phaseCounter = 0;
        }

        if (stateBeforePause == 19)
        {
            textLockState = 0;
        }

        paused = false;
    }

    /**
     * Pauses the loop, drops input, and moves gameplay, event and dialog states to the pause menu,
     * saving the state and frame. In gameplay the pause time is noted for the clock.
     */
    public final void hideNotify()
    {
        paused = true;
        keysDown = 0;
        keysPressed = 0;
        keysJustReleased = 0;
        keysReleased = 0;
        tapCounter = 0;
        lastTapKey = 0;

        if (currentState == 11 || currentState == 20 || currentState == 19)
        {
            if (currentState == 11)
            {
                stageStartTime = currentTime;
            }

            stateBeforePause = currentState;
            currentState = 12;
            savedPhase = phaseCounter;
        }
    }

    /**
     * Reads record 1 of the record store (creating the store if needed) into saveBuffer and
     * restores the bests, the unlocked count and gameMode. An empty store leaves the defaults.
     */
    private static final void loadSaveData()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("SC3CT", true);

            if (store.getNumRecords() == 0)
            {
                store.closeRecordStore();
                return;
            }

            store.getRecord(1, saveBuffer, 0);
            store.closeRecordStore();

            for (int i = 0; i < 7; ++i)
            {
                // Low byte first: bytes 0xE8, 0x03 give 1000.
                bestScores[i] = ((saveBuffer[(i << 1) + 1] & 0xFF) << 8) + (saveBuffer[i << 1] & 0xFF);
            }

            unlockedStageCount = saveBuffer[14];
            gameMode = saveBuffer[15];
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Packs the bests (low 16 bits each), the unlocked count and gameMode into saveBuffer and
     * writes all 800 bytes as record 1, adding the record on the first save.
     */
    public static final void writeSaveData()
    {
        for (int i = 0; i < 7; ++i)
        {
            saveBuffer[i << 1] = (byte) bestScores[i];
            saveBuffer[(i << 1) + 1] = (byte) ((bestScores[i] & 0xFF00) >> 8);
        }

        saveBuffer[14] = (byte) unlockedStageCount;
        saveBuffer[15] = (byte) gameMode;

        if (stageIndex == 7)
        {
            saveBuffer[16] = 1;
        }

        try
        {
            RecordStore store = RecordStore.openRecordStore("SC3CT", true);

            if (store.getNumRecords() == 0)
            {
                store.addRecord(saveBuffer, 0, 800);
            }
            else
            {
                store.setRecord(1, saveBuffer, 0, 800);
            }

            store.closeRecordStore();
        }
        catch (Exception ignored)
        {
        }
    }

    static final int readBigEndian(byte[] data, int offset, int length, boolean unused)
    {
        // Read a big-endian integer of length bytes from a byte[].
        int value = 0;

        for (int i = 0; i < length; ++i)
        {
            value <<= 8;
            // Bytes 0x01, 0x02 give 258; four bytes with the top bit set give a negative int.
            value |= data[offset + i] & 255;
        }

        return value;
    }

    /**
     * Runs at the start of each paint: turns keysDown into this frame's presses and releases, and
     * detects double taps.
     */
    private static final void updateKeyEdges()
    {
        tapCounter++;
        // keysReleased set by keyReleased is replaced here, so only changes visible between two
        // frames count.
        keysPressed = keysDown & ~previousKeys;
        keysReleased = previousKeys & ~keysDown;
        previousKeys = keysDown;

        if (keysPressed != 0)
        {
            // The same key pressed twice within 4 frames counts as a double tap.
            if (lastTapKey != 0 && tapCounter < 4 && lastTapKey == keysPressed)
            {
                keysJustReleased = keysPressed;
                lastTapKey = 0;
                return;
            }

            tapCounter = 0;
            keysJustReleased = 0;
            lastTapKey = keysPressed;
        }
        else
        {
            // A double tap lasts one frame.
            if (keysJustReleased != 0)
            {
                keysJustReleased = 0;
            }
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // Replaces keysDown with the new key's bit, so a key still held is forgotten.
        keysDown = mapKeyCode(keyCode);
    }

    protected final void keyRepeated(int keyCode)
    {
        keysDown = mapKeyCode(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        // Clears only this key's bit from keysDown.
        keysDown &= ~mapKeyCode(keyCode);
        keysReleased |= mapKeyCode(keyCode);
    }

    static final boolean hasTapInput()
    {
        return keysPressed != 0;
    }

    static final boolean isKeyHeld(int mask)
    {
        return (keysDown & mask) != 0;
    }

    static final boolean isKeyJustReleased(int mask)
    {
        return (keysJustReleased & mask) != 0;
    }

    static final boolean isKeyPressedNow(int mask)
    {
        return (keysPressed & mask) != 0;
    }

    /**
     * Codes 48 to 57, 35 and 42 are the standard number, '#' and '*' keys; several codes share one
     * bit, so either key works.
     */
    private static final int mapKeyCode(int keyCode)
    {
        int k;

        // Maps device key codes to input bits.
        switch (keyCode)
        {
            case -22:
            case 22:
                k = 131072;
                break;
            case -21:
            case 21:
                k = 65536;
                break;
            case -20:
            case 20:
            case 53:
                k = 1048576;
                break;
            case -6:
            case 6:
            case 56:
                k = 2;
                break;
            case -5:
            case 5:
            case 54:
                k = 8;
                break;
            case -2:
            case 2:
            case 52:
                k = 4;
                break;
            case -1:
            case 1:
            case 50:
                k = 1;
                break;
            case 23:
                k = 262144;
                break;
            case 35:
                k = 32768;
                break;
            case 42:
                k = 16384;
                break;
            case 48:
                k = 16;
                break;
            case 49:
                k = 32;
                break;
            case 51:
                k = 128;
                break;
            case 55:
                k = 2048;
                break;
            case 57:
                k = 8192;
                break;
            default:
                k = 0;
                break;
        }

        return k;
    }

    /**
     * Counts godModeTimer down each gameplay frame and shows the godMode label while the timer is
     * not negative.
     */
    private static final void drawGodModeLabel()
    {
        godModeTimer--;

        if (godModeTimer >= 0)
        {
            screenGraphics.setClip(0, 0, 128, 116);
            drawText("GOD " + (godMode ? "ON" : "OFF"), 10, 20, 128, 1);
        }
    }

    /**
     * Starts or restarts the banner countdown (150 frames in modes 1 and up, otherwise 100),
     * counting only the first hit of a run in scoreCounters[5]. If idle, it arms the 20-frame
     * bonusTicks countdown, which ends the attempt when bonusTimerActive is set.
     */
    static final void addBonus()
    {
        if (comboCounter == 0)
        {
            scoreCounters[5]++;
        }

        comboCounter = gameMode >= 1 ? 150 : 100;

        if (bonusTicks == 0)
        {
            bonusTicks = 20;
        }
    }

    /**
     * Queues a line for the next renderWorld; once five lines are queued, new ones are dropped.
     */
    public static final void addDebugLine(int color, int x1, int y1, int x2, int y2)
    {
        if (debugLineCount < 5)
        {
            debugLines[debugLineCount * 5] = color;
            debugLines[debugLineCount * 5 + 1] = x1;
            debugLines[debugLineCount * 5 + 2] = y1;
            debugLines[debugLineCount * 5 + 3] = x2;
            debugLines[debugLineCount * 5 + 4] = y2;

            debugLineCount++;
        }
    }

    /**
     * Opens a packed file, keeps its end-offset table in resourceOffsets and skips to the start of
     * entry resId. Entry i spans from the end of entry i - 1 (0 for entry 0) to its own end,
     * counted after the table.
     */
    static final DataInputStream openResource(String resName, int resId) throws Exception
    {
        // Packed resources start with an entry count and a table of 4-byte end offsets.
        DataInputStream stream;
        resourceCount = (stream = new DataInputStream(resName.getClass().getResourceAsStream(resName)))
                .readUnsignedShort();
        resourceOffsets = new byte[4 * resourceCount];
        stream.readFully(resourceOffsets, 0, 4 * resourceCount);

        int skip = 0;

        if (resId > 0)
        {
            skip = readBigEndian(resourceOffsets, 4 * (resId - 1), 4, true);
        }

        stream.skip(skip);
        return stream;
    }

    /**
     * Size of entry resId from the table of the last openResource: ends of 100 and 250 give entry
     * 1 a size of 150. It must be called before closeResource.
     */
    static final int getResourceSize(int resId)
    {
        int start = 0;

        if (resId > 0)
        {
            start = readBigEndian(resourceOffsets, 4 * (resId - 1), 4, true);
        }

        return readBigEndian(resourceOffsets, 4 * resId, 4, true) - start;
    }

    /**
     * Clears the offset table, so a reader that still needs it after reading closes the stream
     * directly instead, as loadSpriteImages does.
     */
    static final void closeResource(DataInputStream inputStream) throws Exception
    {
        inputStream.close();
        resourceOffsets = null;
        System.gc();
    }

    /**
     * Reads all twelve entries of sound.bin in order from one stream and realizes a player per
     * entry: WAV for 1, 3 and 4, MIDI for the rest. Sizes come from the table, so closeResource
     * waits until the end.
     */
    static final void loadSounds()
    {
        // Sound resources are stored as a packed sound.bin, one byte[] per index.
        try
        {
            DataInputStream soundStream = openResource("/sound.bin", 0);

            if (soundPlayers == null)
            {
                soundPlayers = new Player[12];
            }

            for (int soundIndex = 0; soundIndex < 12; ++soundIndex)
            {
                byte[] soundData = new byte[getResourceSize(soundIndex)];
                soundStream.readFully(soundData);

                ByteArrayInputStream soundInput = new ByteArrayInputStream(soundData);

                if (soundIndex == 1 || soundIndex == 3 || soundIndex == 4)
                {
                    soundPlayers[soundIndex] = Manager.createPlayer(soundInput, "audio/x-wav");
                    soundPlayers[soundIndex].realize();
                }
                else
                {
                    soundPlayers[soundIndex] = Manager.createPlayer(soundInput, "audio/midi");
                    soundPlayers[soundIndex].realize();
                }
            }

            closeResource(soundStream);
            System.gc();
        }
        catch (Exception ex)
        {
        }
    }

    static final void playSound(int soundIndex)
    {
        // Small wrapper around MMAPI players, with music/sfx toggles applied centrally.
        if (soundIndex >= 6 && !musicEnabled || soundIndex < 6 && !sfxEnabled)
        {
            return;
        }

        // 400 is Player.STARTED, so a sound already playing is left alone rather than restarted.
        if (soundPlayers == null || soundPlayers[soundIndex] == null || soundPlayers[soundIndex].getState() == 400)
        {
            return;
        }

        // All other players are stopped and released first, so only one sound plays at a time.
        releaseSoundPlayers();

        try
        {
            soundPlayers[soundIndex].start();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Stops started players and deallocates prefetched ones (300 is Player.PREFETCHED), returning
     * them to the realized state for the next start.
     */
    static final void releaseSoundPlayers()
    {
        try
        {
            for (int i = 0; i < 12; ++i)
            {
                if (soundPlayers[i] != null)
                {
                    if (soundPlayers[i].getState() == 400)
                    {
                        soundPlayers[i].stop();
                    }

                    if (soundPlayers[i].getState() == 300)
                    {
                        soundPlayers[i].deallocate();
                    }
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    static final void stopSound(int soundIndex, boolean unused)
    {
        // Both arguments are ignored; every player is stopped.
        try
        {
            for (int i = 0; i < 12; ++i)
            {
                if (soundPlayers[i] != null)
                {
                    if (soundPlayers[i].getState() == 400)
                    {
                        soundPlayers[i].stop();
                    }

                    if (soundPlayers[i].getState() == 300)
                    {
                        soundPlayers[i].deallocate();
                    }
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Sheets come in pairs: /mp.bin entries 0 and 1 for stages 0 to 2 and 7, 2 and 3 for stages 3
     * and 4, 4 and 5 for stages 5 and 6. A sheet that is still loaded is kept.
     */
    public static final void loadImages()
    {
        // Loads current stage tileset sheets based on stageIndex.
        try
        {
            int sheetIndex = 0;

            if (stageIndex == 3 || stageIndex == 4)
            {
                sheetIndex = 2;
            }

            if (stageIndex == 5 || stageIndex == 6)
            {
                sheetIndex = 4;
            }

            if (tileSheetA == null)
            {
                tileSheetA = loadImageSet("/mp.bin", sheetIndex, 1, true)[0];
                tileSheetAColumns = tileSheetA.getWidth() / 8;
            }

            if (tileSheetB == null)
            {
                tileSheetB = loadImageSet("/mp.bin", sheetIndex + 1, 1, true)[0];
                tileSheetBColumns = tileSheetB.getWidth() / 8;
            }

            tileCacheDirty = true;
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Reads /p.bin entry stage: three unsigned shorts and a byte (7 bytes), then tile data for the
     * rest of the entry. The byte names a later entry that holds the tile attributes.
     */
    public static final void loadLevelHeader()
    {
        // Loads the current stage header plus its tile attribute block.
        try
        {
            int stage = stageIndex;
            DataInputStream stream = openResource("/p.bin", stage);
            int sizeOfMapBank = getResourceSize(stage) - 7;
            levelTypeCount = stream.readUnsignedShort();
            mapWidth = stream.readUnsignedShort();
            mapHeight = stream.readUnsignedShort();
            byte attrIndex = stream.readByte();
            mapTileData = new byte[sizeOfMapBank];
            stream.readFully(mapTileData, 0, sizeOfMapBank);
            // After reading entry stage, the stream sits at its end, so skipping to the end of
            // entry attrIndex - 1 lands on the start of entry attrIndex. This needs attrIndex >
            // stage.
            stream.skip(readBigEndian(resourceOffsets, (attrIndex - 1) * 4, 4, true) - readBigEndian(resourceOffsets, stage * 4, 4, true));
            int sizeOfLevel = readBigEndian(resourceOffsets, attrIndex * 4, 4, true) - readBigEndian(resourceOffsets, (attrIndex - 1) * 4, 4, true);
            mapAttrData = new byte[sizeOfLevel];
            stream.readFully(mapAttrData, 0, sizeOfLevel);
            closeResource(stream);
        }
        catch (Exception ignored)
        {
        }
    }

    public static final void createBackBuffer()
    {
        // Creates the reusable 136x136 tile/background cache buffer.
        bufferWidth = 136;
        bufferHeight = 136;
        offscreenImage = Image.createImage(bufferWidth, bufferHeight);
        offscreenGraphics = offscreenImage.getGraphics();
    }

    /**
     * Draws the 128x98 view whose top-left is (viewX, viewY) from the tile cache. It first
     * refreshes only the tile columns and rows that scrolling exposed, then copies the cache with
     * up to four blits because the cache wraps.
     */
    static final void renderMap(Graphics graphics, int viewX, int viewY)
    {
        // Renders the map from a 17x17 tile cache, with special-case caching
        // for the currently selected map-linked sprite.
        if (tileCacheEnabled && cachedSpriteIndex >= 0 && cachedSpriteIndex == selectedSpriteIndex &&
            graphics == screenGraphics && mapCacheImage != null && currentState == 0xB)
        {
            // The nested call draws the map with tileCacheEnabled false, so tiles cached during it
            // leave out back-layer tiles inside mapBounds. mapCacheImage then goes on top at the
            // sprite's position, cut off at the 98-pixel bottom of the play area.
            int cacheHeight;
            tileCacheEnabled = false;
            renderMap(graphics, viewX, viewY);
            tileCacheEnabled = true;
            int cacheOffsetX = spriteBounds[selectedSpriteIndex][0] - cameraX;
            int cacheOffsetY = spriteBounds[selectedSpriteIndex][1] - cameraY;

            if ((cacheHeight = mapBounds[3] - mapBounds[1]) + cacheOffsetY > 98)
            {
                cacheHeight = 98 - cacheOffsetY;
            }

            graphics.setClip(cacheOffsetX, cacheOffsetY, mapBounds[2] - mapBounds[0], cacheHeight);
            graphics.drawImage(mapCacheImage, cacheOffsetX, cacheOffsetY, 20);
            return;
        }

        int tileStartX;
        // The cache covers 17 tiles in each direction, starting at the view's top-left tile.
        int tileCacheOffsetX = (tileStartX = viewX / 8) + 16;
        int tileStartY;
        int tileCacheOffsetY = (tileStartY = viewY / 8) + 16;

        if (tileCacheDirty)
        {
            tileCacheDirty = false;
            updateTileCache(tileStartX, tileStartY, tileCacheOffsetX, tileCacheOffsetY);
            cacheMinX = tileStartX;
            cacheMinY = tileStartY;
            cacheMaxX = tileCacheOffsetX;
            cacheMaxY = tileCacheOffsetY;
        }

        if (cacheMinX != tileStartX)
        {
            // Refresh the newly exposed columns.
            int fromTile;
            int toTile;

            // Scrolling right fills from the old last column + 1 to the new last column; scrolling
            // left fills from the new first column to the old first - 1.
            if (cacheMinX < tileStartX)
            {
                fromTile = cacheMaxX + 1;
                toTile = tileCacheOffsetX;
            }
            else
            {
                fromTile = tileStartX;
                toTile = cacheMinX - 1;
            }

            updateTileCache(fromTile, tileStartY, toTile, tileCacheOffsetY);
            cacheMinX = tileStartX;
            cacheMaxX = tileCacheOffsetX;
        }

        if (cacheMinY != tileStartY || cacheMaxY != tileCacheOffsetY)
        {
            // Refresh the newly exposed rows.
            int fromTile;
            int toTile;

            if (cacheMinY < tileStartY)
            {
                fromTile = cacheMaxY + 1;
                toTile = tileCacheOffsetY;
            }
            else
            {
                fromTile = tileStartY;
                toTile = cacheMinY - 1;
            }

            updateTileCache(tileStartX, fromTile, tileCacheOffsetX, toTile);
            cacheMinY = tileStartY;
            cacheMaxY = tileCacheOffsetY;
        }

        // The cache wraps around, so the view may need up to four blits.
        int startBufferOffsetX = viewX % bufferWidth;
        int startBufferOffsetY = viewY % bufferHeight;
        int endBufferOffsetX = (viewX + 128) % bufferWidth;
        int cachedScreenBottom = (viewY + 98) % bufferHeight;

        // viewX 100 gives start 100 and end 92, so the span wraps: 36 pixels come from buffer x
        // 100, then 92 from buffer x 0.
        if (endBufferOffsetX > startBufferOffsetX)
        {
            if (cachedScreenBottom > startBufferOffsetY)
            {
                blitBuffer(graphics, startBufferOffsetX, startBufferOffsetY, 128, 98, 0, 0);
            }
            else
            {
                blitBuffer(graphics, startBufferOffsetX, startBufferOffsetY, 128, 98 - cachedScreenBottom, 0, 0);
                blitBuffer(graphics, startBufferOffsetX, 0, 128, cachedScreenBottom, 0, 98 - cachedScreenBottom);
            }
        }
        else if (cachedScreenBottom > startBufferOffsetY)
        {
            blitBuffer(graphics, startBufferOffsetX, startBufferOffsetY, 128 - endBufferOffsetX, 98, 0, 0);
            blitBuffer(graphics, 0, startBufferOffsetY, endBufferOffsetX, 98, 128 - endBufferOffsetX, 0);
        }
        else
        {
            blitBuffer(graphics, startBufferOffsetX, startBufferOffsetY, 128 - endBufferOffsetX, 98 - cachedScreenBottom, 0, 0);
            blitBuffer(graphics, startBufferOffsetX, 0, 128 - endBufferOffsetX, cachedScreenBottom, 0, 98 - cachedScreenBottom);
            blitBuffer(graphics, 0, startBufferOffsetY, endBufferOffsetX, 98 - cachedScreenBottom, 128 - endBufferOffsetX, 0);
            blitBuffer(graphics, 0, 0, endBufferOffsetX, cachedScreenBottom, 128 - endBufferOffsetX, 98 - cachedScreenBottom);
        }
    }

    /**
     * Redraws tiles startTileX..endTileX by startTileY..endTileY into the wrapping cache, each at
     * (tile * 8) mod 136 and clipped to its 8x8 cell.
     */
    private static final void updateTileCache(int startTileX, int startTileY, int endTileX, int endTileY)
    {
        int bufferY = startTileY * 8 % bufferHeight;

        for (int tileY = startTileY; tileY <= endTileY; ++tileY)
        {
            int tileX = 8 * startTileX % bufferWidth;

            for (int tileXIndex = startTileX; tileXIndex <= endTileX; ++tileXIndex)
            {
                int dataIndex = getTileIndex(tileXIndex, tileY);
                offscreenGraphics.setClip(tileX, bufferY, 8, 8);

                if (dataIndex >= 0)
                {
                    // Front layer (1) first, then the back layer (0).
                    for (byte layerIndex = 1; layerIndex >= 0; --layerIndex)
                    {
                        int tileValue;

                        // 0x7F is empty, and the high bit mirrors the tile (transform 2).
                        if ((tileValue = mapTileData[dataIndex + layerIndex] & 0x7F) != 0x7F)
                        {
                            int sheetColumns = layerIndex == 1 ? tileSheetAColumns : tileSheetBColumns;
                            int tilePixelY = tileValue / sheetColumns * 8;
                            int tilePixelX = tileValue % sheetColumns * 8;
                            int transform = 0;

                            if ((mapTileData[dataIndex + layerIndex] & 0x80) != 0)
                            {
                                transform = 2;
                            }

                            if (layerIndex > 0)
                            {
                                int overlay = mapTileData[dataIndex + layerIndex] & 0x7F;

                                // Front tiles 2 to 6 in the upper 8 rows of each 16-row band get
                                // an underlay from spriteImages[18][0], using row tileY % 8 of it.
                                if (spriteImages[18][0] != null && overlay > 1 && overlay < 7 && tileY % 16 < 8)
                                {
                                    offscreenGraphics.drawRegion(spriteImages[18][0], 0, tileY % 8 * 8, 8, 8, 0, tileX, bufferY, 20);
                                }

                                offscreenGraphics.drawRegion(tileSheetA, tilePixelX, tilePixelY, 8, 8, transform, tileX, bufferY, 20);
                            }
                            else if (!isInsideMapBounds(tileXIndex * 8, tileY * 8) || tileCacheEnabled)
                            {
                                offscreenGraphics.drawRegion(tileSheetB, tilePixelX, tilePixelY, 8, 8, transform, tileX, bufferY, 20);
                            }
                        }
                    }
                }

                tileX += 8;

                if (tileX >= bufferWidth)
                {
                    tileX -= bufferWidth;
                }
            }

            bufferY += 8;

            if (bufferY >= bufferHeight)
            {
                bufferY -= bufferHeight;
            }
        }
    }

    /**
     * Copies a width x height part of offscreenImage, starting at buffer point
     * (startBufferOffsetX, startBufferOffsetY), to (offsetX, offsetY) by clipping and drawing the
     * whole buffer shifted.
     */
    private static final void blitBuffer(Graphics graphics, int startBufferOffsetX, int startBufferOffsetY,
                             int width, int height, int offsetX, int offsetY)
    {
        graphics.setClip(offsetX, offsetY, width, height);
        graphics.drawImage(offscreenImage, offsetX - startBufferOffsetX, offsetY - startBufferOffsetY, 20);
    }

    /**
     * The test is strict, so points on the edges count as outside; without mapBounds it returns
     * false.
     */
    private static final boolean isInsideMapBounds(int px, int py)
    {
        if (mapBounds != null && px > mapBounds[0] && py > mapBounds[1] && px < mapBounds[2] &&
            py < mapBounds[3])
        {
            return true;
        }

        return false;
    }

    public static final boolean isActorOnScreen(Sprite sprite)
    {
        // Checks the sprite's anchor point against the collision mask, then against
        // the solid shape of the back-layer tile under it.
        if (Sprite.collisionMask != null && sprite.collidesWith(Sprite.collisionMask))
        {
            // A mask hit by the camera's sprite also counts a bonus.
            if (sprite == cameraSprite)
            {
                addBonus();
            }

            return true;
        }

        int spritePosX = (sprite.posX >> 8) + sprite.anchorOffsets[4];
        int spritePosY = (sprite.posY >> 8) + sprite.anchorOffsets[5];
        int spriteTileX = spritePosX / 8;
        int spriteTileY = spritePosY / 8;
        int startDrawX;

        if ((startDrawX = getTileIndex(spriteTileX, spriteTileY)) < 0)
        {
            return false;
        }

        byte tileValue;

        // Reads the back layer (even byte); -1 and 0x7F are empty.
        if ((tileValue = mapTileData[startDrawX]) == -1 || tileValue == 0x7F)
        {
            return false;
        }

        int pixelOffsetX = spritePosX % 8;

        // Mirrored tiles flip the x offset to 8 - x.
        if ((tileValue & 0x80) != 0)
        {
            pixelOffsetX = 8 - pixelOffsetX;
        }

        int pixelOffsetY = spritePosY % 8;
        int shape = mapAttrData[tileValue & 0x7F] >> 4 & 0xF;
        int hit = 0;

        // Shapes: 0 is solid, 2 the lower half, 3 the upper half, 4 to 7 diagonal halves; other
        // values never hit. An offset of (3, 5) misses on shape 4 and hits on shape 5.
        switch (shape)
        {
            case 0: {
                hit = 1;
                break;
            }

            case 2: {
                if (pixelOffsetY >= 4)
                {
                    hit = 1;
                }

                break;
            }

            case 3: {
                if (pixelOffsetY <= 4)
                {
                    hit = 1;
                }

                break;
            }

            case 4: {
                if (pixelOffsetY <= pixelOffsetX)
                {
                    hit = 1;
                }

                break;
            }

            case 5: {
                if (pixelOffsetY >= pixelOffsetX)
                {
                    hit = 1;
                }

                break;
            }

            case 6: {
                if (pixelOffsetY >= 8 - pixelOffsetX)
                {
                    hit = 1;
                }

                break;
            }

            case 7: {
                if (pixelOffsetY <= 8 - pixelOffsetX)
                {
                    hit = 1;
                }

                break;
            }
        }

        // Hits inside mapBounds are ignored while tileCacheEnabled is false, matching the tiles
        // the cache leaves out.
        if (hit != 0 && (!isInsideMapBounds(spriteTileX * 8, spriteTileY * 8) || tileCacheEnabled))
        {
            return true;
        }

        return false;
    }

    public static final int getTileCost(int x, int y)
    {
        // Returns the low attribute nibble of the front-layer tile; 1 when there is no tile, 0 for nibble 15.
        int tileIndex;

        if ((tileIndex = getTileIndex(x, y)) < 0)
        {
            return 1;
        }

        byte tileValue;

        // -1 has the empty tile number and the mirror bit, and counts as no tile.
        if ((tileValue = mapTileData[tileIndex + 1]) == -1)
        {
            return 1;
        }

        int value;

        if ((value = mapAttrData[tileValue & 0x7F] & 0xF) == 15)
        {
            return 0;
        }

        return value;
    }

    public static final int getTileIndex(int x, int y)
    {
        // Converts tile coordinates to Y*Map_Width+X. *2 for 2 bytes per tile
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
        {
            // With width 40, tile (3, 2) gives (2 * 40 + 3) << 1 = 166.
            return y * mapWidth + x << 1;
        }

        // Callers treat -1 as no tile.
        return -1;
    }

    /**
     * Output bytes assembled by encodePng and handed to Image.createImage.
     */
    private static byte[] pngBuffer = null;

    /**
     * Converts one compact image record at offset into a complete file in pngBuffer and decodes it
     * with Image.createImage. Returns null on failure.
     */
    public static final Image createImageFromData(byte[] imageData, int offset)
    {
        try
        {
            pngBuffer = null;
            encodePng(imageData, offset);
            Image image = Image.createImage(pngBuffer, 0, pngBuffer.length);
            // Dropped after decoding so the buffer can be collected.
            pngBuffer = null;
            return image;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    public static final Image createFrameImage(byte[] imageData, int offset, int frameIndex)
      throws Exception
    {
        // Frames share their pixel data; frame N temporarily swaps its own palette into the record.
        if (frameIndex <= 0)
        {
            return createImageFromData(imageData, offset);
        }

        readPngHeader(imageData, offset);
        int rowBytes;
        int pixelBytes = ((rowBytes = (imageWidthPx * bitDepth + 7) / 8) + 1) * imageHeightPx;
        byte[] savedPalette = new byte[dataSize];
        System.arraycopy(imageData, offset + 4, savedPalette, 0, dataSize);

        System.arraycopy(imageData, offset + 4 + pixelBytes + 16 + dataSize * frameIndex, imageData, offset + 4, dataSize);
        Image image = createImageFromData(imageData, offset);
        System.arraycopy(savedPalette, 0, imageData, offset + 4, dataSize);

        return image;
    }

    private static final void writeBytes(int value, int length)
    {
        for (; length > 0; --length)
        {
            pngBuffer[writePos++] = (byte) (value >> (length - 1) * 8);
        }
    }

    private static int writePos;

    private static int[] crcTable;

    private static final void initCrcTable()
    {
        if (crcTable != null)
        {
            return;
        }

        crcTable = new int[256];
        int polynomial = -306674912;

        for (int i = 0; i < 256; ++i)
        {
            int crc = i;

            for (int bit = 0; bit < 8; ++bit)
            {
                if ((crc & 1) != 0)
                {
                    crc = polynomial ^ (crc >> 1 >= 0 ? crc >> 1 : crc >> 1 ^ -2147483648);
                }
                else
                {
                    crc = crc >> 1 >= 0 ? crc >> 1 : crc >> 1 ^ -2147483648;
                }
            }

            crcTable[i] = crc;
        }
    }

    private static final int computeCrc(int initialCrc, byte[] data, int offset, int length)
    {
        int crc = initialCrc;
        initCrcTable();

        for (int index = 0; index < length; ++index)
        {
            int step;

            // Unsigned shift written with signed arithmetic.
            if (crc >= 0)
            {
                step = crc >> 8;
            }
            else
            {
                step = (crc ^ -2147483648) >> 8 | 8388608;
            }

            int tableIndex = (crc ^ data[offset + index]) & 255;
            crc = crcTable[tableIndex] ^ step;
        }

        return ~crc;
    }

    private static final void writeTextChunk(int textLength)
    {
        writeBytes(textLength, 4);
        int chunkStart = writePos;
        writeBytes(1951551059, 4);

        for (int i = 0; i < textLength - 1; ++i)
        {
            writeBytes(255, 1);
        }

        writeBytes(0, 1);
        int crc;
        writeBytes(crc = computeCrc(-1, pngBuffer, chunkStart, textLength + 4), 4);
    }

    private static int imageWidthPx = 0;

    private static int imageHeightPx = 0;

    private static int bitDepth = 0;

    private static int dataSize = 0;

    private static int interlaceFlag = 0;

    private static int idatSize = 0;

    private static int paletteSize = 0;

    private static int pngBufferSize = 0;

    private static final void readPngHeader(byte[] data, int offset)
    {
        int header;
        interlaceFlag = (header = readBigEndian(data, offset, 4, true)) >> 30 & 1;
        bitDepth = header >> 26 & 15;
        dataSize = ((header & 255) + 1) * 3;
        imageHeightPx = header >> 8 & 511;
        imageWidthPx = header >> 17 & 511;
    }

    private static int iendOffset = 0;

    private static final int computeChunkSizes(int imageWidth, int imageHeight, int bitDepth, int dataSize, int paletteFlag)
    {
        int rowBytes = (imageWidth * bitDepth + 7) / 8;
        paletteSize = paletteFlag == 0 ? 0 : 13;
        idatSize = (rowBytes + 1) * imageHeight;
        pngBufferSize = 33 + (dataSize + 12) + paletteSize + (idatSize + 11 + 12) + 12;
        iendOffset = 33 + dataSize + 12 + paletteSize + 4;
        return rowBytes;
    }

    private static final void writeChunkHeaders(byte[] data, int width, int height, int bitDepth, int dataSize,
                                    int paletteOffset, int paletteFlag, int paletteSizeVal)
    {
        pngBuffer = new byte[pngBufferSize];
        writePos = 0;
        writeBytes(-1991225785, 4);
        writeBytes(218765834, 4);
        writeBytes(13, 4);
        writeBytes(1229472850, 4);
        writeBytes(width, 4);
        writeBytes(height, 4);
        writeBytes(bitDepth, 1);
        writeBytes(50331648, 4);
        int headerCrc;
        writeBytes(headerCrc = computeCrc(-1, pngBuffer, 12, 17), 4);
        writeBytes(dataSize, 4);
        writeBytes(1347179589, 4);
        System.arraycopy(data, paletteOffset, pngBuffer, writePos, dataSize);
        writePos += dataSize;
        int paletteCrc;
        writeBytes(paletteCrc = computeCrc(-1, pngBuffer, 37, dataSize + 4), 4);
        if (paletteFlag != 0)
        {
            writeTextChunk(1);
        }
        writeBytes(11 + paletteSizeVal, 4);
        writeBytes(1229209940, 4);
        writeBytes(7904257, 3);
        int blockLength;
        writeBytes(blockLength = (paletteSizeVal << 8 | paletteSizeVal >> 8 & 255) & 65535, 2);
        writeBytes(~blockLength, 2);
    }

    private static final void writeChunkTrailer(int unused, int chunkSize, byte[] data, int offset)
    {
        int trailingWord = readBigEndian(data, offset, 4, true);
        writePos += chunkSize;
        writeBytes(trailingWord, 4);
        int chunkCrc;
        writeBytes(chunkCrc = readBigEndian(data, offset + 4, 4, true), 4);
        writeBytes(0, 4);
        writeBytes(1229278788, 4);
        writeBytes(-1371381630, 4);
    }

    private static final void encodePng(byte[] data, int offset)
    {
        int pos = offset;
        readPngHeader(data, pos);
        int width = imageWidthPx;
        int height = imageHeightPx;
        computeChunkSizes(width, height, bitDepth, dataSize, interlaceFlag);
        pos += 4;
        writeChunkHeaders(data, width, height, bitDepth, dataSize, pos, interlaceFlag, idatSize);
        int idatOffset = pos + dataSize;
        System.arraycopy(data, idatOffset, pngBuffer, writePos, idatSize);
        writeChunkTrailer(iendOffset, idatSize, data, idatOffset + idatSize);
    }


}
