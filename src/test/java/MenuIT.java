/*
 * Drives the menus of one shared, started game through Game. The setup reuses the static game
 * while it sits in state 5, the main menu, and relaunches otherwise, so a test ending elsewhere
 * costs the next one a fresh start. Each test picks rows with choose, waits on state numbers with
 * timeouts and reads canvas fields to check the result. Tests that enter a stage leave through
 * quitToMenu. Test order is not fixed, so the setup resets unlockedStageCount before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The menu and pause jobs on one started game: each test begins and ends in the main menu.
 */
public class MenuIT
{

  /**
   * Static so the game survives between tests, because JUnit makes a new instance for each test
   * method.
   */
  private static Game game;

  @Before
  public void inMainMenu() throws Exception
  {
    if (game == null || game.state() != 5)
    {
      game = Game.atMenu();
    }

    // With no stage unlocked, Continue at row 1 is skipped and New game asks no question.
    game.set("GameCanvas", "unlockedStageCount", 0);
  }

  /**
   * Moves the carousel down to a row and selects it.
   */
  private void choose(int row) throws Exception
  {
    // Row 1 can be reached only while unlockedStageCount is above zero, so callers choosing it set
    // the count first.
    while (game.getInt("GameCanvas", "menuSelection") != row)
    {
      game.press(Game.DOWN);
    }

    game.press(Game.SELECT);
  }

  private int selection() throws Exception
  {
    return game.getInt("GameCanvas", "menuSelection");
  }

  /**
   * From the pause menu, the main menu row and its question.
   */
  private void quitToMenu() throws Exception
  {
    // Row 4 leads back to main menu state 5; pauseMenu uses row 3 and play state 11 for restart.
    game.pauseMenuYes(4, 5);
    assertNull(game.hero());
  }

  @Test
  public void carouselWrapsAndSkipsContinue() throws Exception
  {
    while (selection() != 0)
    {
      game.press(Game.DOWN);
    }

    // Up from row 0 wraps to row 6, the exit row. Two downs then go to 0 and on to 2, skipping
    // Continue while no stage is unlocked.
    game.press(Game.UP);
    assertEquals(6, selection());
    game.press(Game.DOWN, 2);
    assertEquals(2, selection());
    game.press(Game.UP);
    assertEquals(0, selection());
    // Once a stage is unlocked, one down from 0 lands on Continue.
    game.set("GameCanvas", "unlockedStageCount", 1);
    game.press(Game.DOWN);
    assertEquals(1, selection());
  }

  @Test
  public void newGameAsksWhileStagesAreUnlocked() throws Exception
  {
    game.set("GameCanvas", "unlockedStageCount", 2);
    choose(0);
    game.waitState(30, 2000);
    // With stages unlocked, New game first asks question 184.
    assertEquals(184, game.getInt("GameCanvas", "messageId"));
    game.press(Game.LEFT_SOFT);
    game.waitState(5, 2000);
    // Answering no keeps the unlocked stages.
    assertEquals(2, game.getInt("GameCanvas", "unlockedStageCount"));
    choose(0);
    game.waitState(30, 2000);
    // Yes leads to state 21, which the left soft key leaves for the main menu.
    game.press(Game.RIGHT_SOFT);
    game.waitState(21, 2000);
    game.press(Game.LEFT_SOFT);
    game.waitState(5, 2000);
  }

  /**
   * The level select lists the unlocked stages and the next one; up from the first wraps to it.
   */
  @Test
  public void continueStartsTheChosenStage() throws Exception
  {
    game.set("GameCanvas", "unlockedStageCount", 2);
    choose(1);
    game.waitState(17, 2000);
    game.press(Game.UP);
    // Level select lists rows 0 to 2 for two unlocked stages, so up from row 0 wraps to row 2, the
    // next stage.
    assertEquals(2, selection());
    game.press(Game.SELECT);
    // Loading a stage can take long, hence the 15 s timeout.
    game.waitState(11, 15000);
    assertEquals(2, game.getInt("GameCanvas", "stageIndex"));
    Thread.sleep(800);
    quitToMenu();
  }

  @Test
  public void settingsToggle() throws Exception
  {
    boolean music = (Boolean) game.get("GameCanvas", "musicEnabled");
    boolean hints = (Boolean) game.get("GameCanvas", "hintsEnabled");
    choose(2);
    game.waitState(8, 2000);
    // SELECT on row 0 toggles music, and two downs reach row 2, which toggles hints.
    game.press(Game.SELECT);
    game.press(Game.DOWN, 2);
    game.press(Game.SELECT);
    assertEquals(!music, game.get("GameCanvas", "musicEnabled"));
    assertEquals(!hints, game.get("GameCanvas", "hintsEnabled"));
    // Leaving settings with the left soft key also writes the record, as SaveIT relies on.
    game.press(Game.LEFT_SOFT);
    game.waitState(5, 2000);
  }

  @Test
  public void highScoresGoBack() throws Exception
  {
    game.set("GameCanvas", "unlockedStageCount", 3);
    choose(3);
    game.waitState(23, 2000);
    Thread.sleep(600);
    game.press(Game.LEFT_SOFT);
    game.waitState(5, 2000);
  }

  /**
   * Down and up cycle the three help pages.
   */
  @Test
  public void helpPagesCycle() throws Exception
  {
    choose(4);
    game.waitState(15, 2000);
    // Down from page 0 goes to 1 and 2, then wraps to 0; up from 0 then wraps to 2.
    int[] downs = { 1, 2, 0 };

    for (int i = 0; i < downs.length; ++i)
    {
      game.press(Game.DOWN);
      assertEquals(downs[i], game.getInt("GameCanvas", "menuOption"));
    }

    game.press(Game.UP);
    assertEquals(2, game.getInt("GameCanvas", "menuOption"));
    game.press(Game.LEFT_SOFT);
    game.waitState(5, 2000);
    // Leaving help resets the page to 0.
    assertEquals(0, game.getInt("GameCanvas", "menuOption"));
  }

  /**
   * The text carries the jad's version; back ends it, and left alone it ends by itself.
   */
  @Test
  public void aboutShowsTheVersionAndEnds() throws Exception
  {
    choose(5);
    game.waitState(6, 2000);
    String text = (String) game.get("GameCanvas", "strings[113]");
    // The version must appear after the start of the about text, and the text must hold no '|'
    // character.
    assertTrue(text, text.indexOf("1.0.0") > 0 && text.indexOf('|') < 0);
    game.press(Game.LEFT_SOFT);
    game.waitState(5, 2000);
    game.press(Game.SELECT);
    game.waitState(6, 2000);
    // Left alone, the about screen must return to the menu within 20 s.
    game.waitState(5, 20000);
  }

  @Test
  public void exitQuestionNoGoesBack() throws Exception
  {
    choose(6);
    game.waitState(30, 2000);
    // Message 117 is the exit question, the same one SaveIT answers yes to.
    assertEquals(117, game.getInt("GameCanvas", "messageId"));
    game.press(Game.LEFT_SOFT);
    game.waitState(5, 2000);
    assertEquals(true, game.get("GameCanvas", "running"));
  }

  /**
   * Resume keeps the clock as it was; settings, help and the exit question return to the pause
   * menu; restart reloads the stage; the main menu unloads it.
   */
  @Test
  public void pauseMenu() throws Exception
  {
    game.playStage(2);
    game.press(Game.RIGHT_SOFT);
    game.waitState(12, 2000);
    // After 3 s in the pause menu and a resume, at most one more second may show, so the paused
    // time is not counted.
    long played = game.getInt("GameCanvas", "lastSecondsShown");
    Thread.sleep(3000);
    game.press(Game.SELECT);
    game.waitState(11, 2000);
    Thread.sleep(300);
    assertTrue(game.getInt("GameCanvas", "lastSecondsShown") <= played + 1);

    // Each pair is a pause-menu row and the state it opens: settings is 8, help 15 and the exit
    // question 30. Two left soft keys then lead back to pause state 12 and on to play state 11.
    int[][] rows = { { 1, 8 }, { 2, 15 }, { 5, 30 } };

    for (int i = 0; i < rows.length; ++i)
    {
      game.press(Game.RIGHT_SOFT);
      game.waitState(12, 2000);
      game.press(Game.DOWN, rows[i][0]);
      game.press(Game.SELECT);
      game.waitState(rows[i][1], 2000);
      game.press(Game.LEFT_SOFT);
      game.waitState(12, 2000);
      game.press(Game.LEFT_SOFT);
      game.waitState(11, 2000);
    }

    // Restart builds a new hero object, so comparing references proves the stage was reloaded.
    Object hero = game.hero();
    game.pauseMenuYes(3, 11);
    assertTrue(game.hero() != hero);
    Thread.sleep(800);
    quitToMenu();
  }

  /**
   * The host hiding the canvas in play (a call coming in), or pausing the MIDlet (the window
   * minimised), opens the pause menu; showing it again, or resuming, lets the game run on.
   */
  @Test
  public void hidingTheGameInPlayPauses() throws Exception
  {
    game.playStage(2);
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    Displayable canvas = display.getCurrent();
    // Showing another displayable hides the canvas, as an incoming call would.
    display.setCurrent(new Form("call"));
    Thread.sleep(300);
    assertEquals(12, game.state());
    display.setCurrent(canvas);
    Thread.sleep(300);
    // Once the canvas is shown again the paused flag is clear, yet the pause menu stays until
    // SELECT resumes play.
    assertEquals(false, game.get("GameCanvas", "paused"));
    game.press(Game.SELECT);
    game.waitState(11, 2000);

    MIDletBridge.getMIDletAccess().pauseApp();
    Thread.sleep(300);
    assertEquals(12, game.state());
    MIDletBridge.getMIDletAccess().startApp();
    Thread.sleep(300);
    assertEquals(false, game.get("GameCanvas", "paused"));
    game.press(Game.LEFT_SOFT);
    game.waitState(11, 2000);
    // A rising phase counter shows frames advance again after the resume.
    int frame = game.getInt("GameCanvas", "phaseCounter");
    Thread.sleep(300);
    assertTrue(game.getInt("GameCanvas", "phaseCounter") > frame);
    quitToMenu();
  }

  /**
   * Failing the attempt: the left soft key goes back to the main menu.
   */
  @Test
  public void failureGoesToTheMainMenu() throws Exception
  {
    game.playStage(2);
    Game.put(game.hero(), "energy", 1);
    // With one energy left, a single hit fails the attempt and reaches state 13.
    Game.call(game.hero(), "hit");
    game.waitState(13, 2000);
    Thread.sleep(1000);
    game.press(Game.LEFT_SOFT);
    game.waitState(5, 3000);
    assertNull(game.hero());
  }

  /**
   * 1, 9, 7, 3 on the main menu turn the cheat on: '9' on the level select unlocks every stage,
   * '0' in play toggles god mode, two quick '9's complete the stage.
   */
  @Test
  public void cheatSequence() throws Exception
  {
    // Characters are passed as key codes and pressed in the main menu.
    int[] keys = { '1', '9', '7', '3' };

    for (int i = 0; i < keys.length; ++i)
    {
      game.press(keys[i]);
    }

    assertEquals(true, game.get("GameCanvas", "skipRequested"));
    game.set("GameCanvas", "unlockedStageCount", 1);
    choose(1);
    game.waitState(17, 2000);
    game.press('9');
    // On the level select, '9' sets the unlocked count to 7.
    assertEquals(7, game.getInt("GameCanvas", "unlockedStageCount"));
    // The level select starts at row 0, so two downs choose stage 2.
    game.press(Game.DOWN, 2);
    game.press(Game.SELECT);
    game.waitState(11, 15000);
    Thread.sleep(800);
    assertEquals(true, game.get("GameCanvas", "godMode"));
    game.press('0');
    assertEquals(false, game.get("GameCanvas", "godMode"));
    assertTrue(game.getInt("GameCanvas", "godModeTimer") > 0);
    // The first '9' is held and released with short gaps so that the second press falls within the
    // quick window; state 18 then follows.
    game.keyDown('9');
    Thread.sleep(100);
    game.keyUp('9');
    Thread.sleep(100);
    game.press('9');
    game.waitState(18, 3000);
    game.set("GameCanvas", "skipRequested", false);
    Thread.sleep(1500);
    game.press(Game.SELECT);
    game.waitState(11, 15000);
    // Completing stage 2 moves play on to stage 3.
    assertEquals(3, game.getInt("GameCanvas", "stageIndex"));
    Thread.sleep(800);
    quitToMenu();
  }
}
