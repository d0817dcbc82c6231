/*
 * Drives the packaged game through Game to check stage events, dialogs, hints, pickups,
 * checkpoints and the ending. It presses keys and reads or writes the game's static fields between
 * waits on the state number. Each test starts a fresh game process from the main menu, so no test
 * depends on another. The game reaches each state some frames after a key, so sleeps and waits sit
 * between presses. Hero positions are shifted right by 8 because they are kept in 1/256 px, the
 * scale Game.moveHero writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventsIT
{

  /**
   * Stage 0's start event pans the camera, opens the briefing from its script, returns to the
   * event after it and then to play; skipped, it leaves play going on.
   */
  @Test
  public void startEventRunsItsScript() throws Exception
  {
    Game game = Game.atMenu().newGame(0);
    // The camera must have panned to at least x 200 before the dialog state is awaited, so the pan
    // is seen to happen first.
    game.waitUntil(() -> game.getInt("GameCanvas", "cameraX") >= 200, 4000);
    game.waitState(19, 4000);
    assertEquals(17, Game.intOf(game.get("GameCanvas", "currentDialog"), "kind"));

    // Three presses, each half a second after the last, page through the briefing so each press
    // lands on a settled page.
    for (int i = 0; i < 3; ++i)
    {
      Thread.sleep(500);
      game.press(Game.SELECT);
    }

    // The order matters: the event state 20 must come back before play (11), proving the event
    // resumes after its script.
    game.waitState(20, 3000);
    game.waitState(11, 4000);
    assertEquals(0, game.getInt("GameCanvas", "cameraX"));

    // The finished event's trigger does not come back: the agent walks out and back over it.
    Object hero = game.hero();
    // Holding left longer than right brings the agent back past where he started. Example: 24 px
    // or less means he crossed the trigger again, yet the state stays 11.
    game.hold(Game.RIGHT, 1000);
    game.hold(Game.LEFT, 1500);
    assertEquals(11, game.state());
    assertTrue(Game.intOf(hero, "posX") >> 8 < 24);

    // Skipped after a restart, the event never plays the briefing: touching its speaker opens
    // nothing.
    game.pauseMenuYes(3, 20);
    game.press(Game.LEFT_SOFT);
    game.waitState(11, 3000);
    // Standing at x 300 by the speaker for 600 ms must leave the state at 11, so no dialog opened.
    hero = game.moveHero(300, 111, false);
    Thread.sleep(600);
    assertEquals(11, game.state());
    // Walking right for half a second must carry him past x 305, so the speaker no longer stops
    // him.
    game.hold(Game.RIGHT, 500);
    assertTrue(Game.intOf(hero, "posX") >> 8 > 305);
  }

  /**
   * The exit speaker's dialog pages through its two lines and completes the stage into the score
   * table; its best score is kept.
   */
  @Test
  public void exitDialogCompletesTheStage() throws Exception
  {
    Game game = Game.atMenu().playStage(0);
    game.press(Game.LEFT_SOFT);
    game.waitState(11, 3000);
    game.moveHero(358, 111, false);
    game.waitState(19, 3000);
    // Each select press raises the dialog's counter by one (9 to 10); the press after the last
    // line ends the dialog and the stage.
    assertEquals(9, Game.intOf(game.get("GameCanvas", "currentDialog"), "counter"));
    Thread.sleep(500);
    game.press(Game.SELECT);
    assertEquals(10, Game.intOf(game.get("GameCanvas", "currentDialog"), "counter"));
    Thread.sleep(500);
    game.press(Game.SELECT);
    game.waitState(18, 4000);
    // The pause gives the score table time before the test reads best score 0.
    Thread.sleep(1500);
    assertTrue(((int[]) game.get("GameCanvas", "bestScores"))[0] > 0);
  }

  /**
   * Entering a hint zone shows its hint while hints are on; with hints off it is not drawn.
   */
  @Test
  public void hintShowsOnlyWhenHintsAreOn() throws Exception
  {
    Game game = Game.atMenu().playStage(0);
    game.press(Game.LEFT_SOFT);
    game.moveHero(64, 111, false);
    game.waitUntil(() -> game.getInt("GameCanvas", "hintIndex") == 11, 2000);
    Thread.sleep(500);
    assertTrue(game.getInt("GameCanvas", "hintTimer") < 45);
    // Stepping back to x 20 first leaves the zone, so re-entering at x 64 counts as a new entry
    // once hints are off.
    game.moveHero(20, 111, false);
    game.set("GameCanvas", "hintsEnabled", false);
    Thread.sleep(500);
    game.moveHero(64, 111, false);
    // With hints off the timer is expected to reach 50 and stay there, where with hints on it fell
    // below 45 within half a second.
    game.waitUntil(() -> game.getInt("GameCanvas", "hintTimer") == 50, 2000);
    Thread.sleep(500);
    assertEquals(50, game.getInt("GameCanvas", "hintTimer"));
  }

  /**
   * Stage 4's exit speaker opens only once the six documents are taken.
   */
  @Test
  public void archiveExitNeedsSixDocuments() throws Exception
  {
    Game game = Game.atMenu().playStage(4);
    // Before any document is taken, standing on the exit at x 366 for a second leaves the state at
    // 11.
    game.moveHero(366, 111, false);
    Thread.sleep(1000);
    assertEquals(11, game.state());

    // Each x is visited for 400 ms so the pickup there registers before the hero jumps to the next
    // one.
    for (int x : new int[] { 50, 110, 170, 230, 290, 330 })
    {
      game.moveHero(x, 111, false);
      Thread.sleep(400);
    }

    assertEquals(6, game.getInt("Sprite", "collectedCount"));
    game.moveHero(366, 111, false);
    game.waitState(19, 2000);
  }

  /**
   * The timer pickup sets a deadline; reaching it ends the attempt.
   */
  @Test
  public void timerDeadlineEndsTheAttempt() throws Exception
  {
    Game game = Game.atMenu().playStage(5);
    game.moveHero(40, 111, false);
    // The pickup stores its deadline in lastActionTime as seconds, at least 90.
    game.waitUntil(() -> ((Long) game.get("GameCanvas", "lastActionTime")) >= 90, 2000);
    long deadline = (Long) game.get("GameCanvas", "lastActionTime");
    // Backdating the start by the deadline plus 300 ms puts the elapsed time just past it.
    // Example: a deadline of 90 sets the start 90.3 s ago.
    game.set("GameCanvas", "elapsedTimeStart", System.currentTimeMillis() - deadline * 1000 - 300);
    game.waitState(13, 3000);
  }

  /**
   * Event 12 drops the crate (two clips, two gadgets); after the checkpoint a retry keeps the
   * event: its script is skipped and the crate comes at once.
   */
  @Test
  public void checkpointKeepsEventsAcrossARetry() throws Exception
  {
    Game game = Game.atMenu().playStage(1);
    game.moveHero(144, 111, false);
    game.waitState(20, 2000);
    long eventStart = System.currentTimeMillis();
    game.waitState(11, 3000);
    // The first run of the event plays its script, so it lasts more than half a second.
    assertTrue(System.currentTimeMillis() - eventStart > 500);
    game.waitUntil(() -> game.getInt("Sprite", "spareClips") == 4, 3000);
    assertEquals(5, game.getInt("Sprite", "gadgetCount"));
    // Reaching x 156 takes the checkpoint, seen as bonusCollected becoming 1.
    game.moveHero(156, 111, false);
    game.waitUntil(() -> game.getInt("GameCanvas", "bonusCollected") == 1, 2000);
    // Energy 1 and one hit end the attempt (state 13) without waiting for an enemy.
    Game.put(game.hero(), "energy", 1);
    Game.call(game.hero(), "hit");
    game.waitState(13, 2000);
    Thread.sleep(1000);
    game.press(Game.RIGHT_SOFT);
    game.waitState(11, 8000);
    assertEquals(1, game.getInt("GameCanvas", "scoreCounters[14]"));
    Thread.sleep(800);
    // Re-entering the trigger after the retry gives the crate again without the event state, seen
    // as spare clips back at 4.
    game.moveHero(144, 111, false);
    game.waitUntil(() -> game.getInt("Sprite", "spareClips") == 4, 3000);
  }

  /**
   * Event 15 calls the extraction, which completes the stage once it reaches the hero.
   */
  @Test
  public void extractionCompletesTheStage() throws Exception
  {
    Game game = Game.atMenu().playStage(1);
    game.moveHero(360, 111, false);
    game.waitState(20, 2000);
    // A sprite of kind 18 must appear before the stage completes (state 18), up to ten seconds
    // later.
    game.waitUntil(() -> game.sprite(18) != null, 3000);
    game.waitState(18, 10000);
  }

  /**
   * Completing stage 6 (two devices taken) plays stage 7, whose event leads into the ending; the
   * ending returns to the main menu.
   */
  @Test
  public void lastStageLeadsToTheEnding() throws Exception
  {
    Game game = Game.atMenu().playStage(6);
    // Setting the count to 2 stands for taking the two devices.
    game.set("Sprite", "collectedCount", 2);
    game.moveHero(366, 111, false);
    game.waitState(19, 3000);
    Thread.sleep(500);
    game.press(Game.SELECT);
    Thread.sleep(500);
    game.press(Game.SELECT);
    game.waitState(18, 4000);
    Thread.sleep(1500);
    // This press leaves the score table; stage 7 then starts with stageIndex 7 and runs its event
    // into states 6 and then 5, the main menu.
    game.press(Game.SELECT);
    game.waitState(10, 2000);
    assertEquals(7, game.getInt("GameCanvas", "stageIndex"));
    game.waitState(6, 8000);
    game.waitState(5, 30000);
  }
}
