/*
 * Checks the hero's walking, jumping, firing and gadget throws in the packaged game. Each test
 * starts a fresh game at the main menu through Game, then reads and sets the hero's fields and the
 * static fields of Sprite and GameCanvas. Positions are read with >> 8 because the hero keeps them
 * in 1/256 px.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroIT
{

  /**
   * A new game loads stage 0 into play; the hero walks right, stops at the block in its way and
   * jumps.
   */
  @Test
  public void newGameWalksStopsAtAWallAndJumps() throws Exception
  {
    Game game = Game.atMenu().newGame(0);
    assertEquals(0, game.getInt("GameCanvas", "stageIndex"));
    // The left soft key skips the start event into play (11), and the pause lets the opening wipe
    // pass so the held key is not dropped.
    game.press(Game.LEFT_SOFT);
    game.waitState(11, 3000);
    Thread.sleep(800);
    Object hero = game.hero();
    game.hold(Game.RIGHT, 4500);
    // After 4.5 s of walking right the hero has stopped at x 108, short of the block, not wherever
    // the time ran out.
    assertEquals(108, Game.intOf(hero, "posX") >> 8);
    game.keyDown(Game.UP);
    Thread.sleep(300);
    // Smaller y is higher, so after 300 ms of up a y below 100 from the ground at 111 shows the
    // jump rising.
    assertTrue(Game.intOf(hero, "posY") >> 8 < 100);
    game.keyUp(Game.UP);
    Thread.sleep(1200);
    assertEquals(111, Game.intOf(hero, "posY") >> 8);
  }

  /**
   * A shot spends a round and counts; the last round of a clip reloads from the spare clips. With
   * nothing left a press fires nothing; a clip picked up then fires.
   */
  @Test
  public void firingSpendsRoundsAndReloads() throws Exception
  {
    Game game = Game.atMenu().playStage(0);
    game.press(Game.LEFT_SOFT);
    game.waitState(11, 3000);
    game.press(Game.SELECT);
    // One shot from a full clip leaves 6 rounds, a full clip being 7 (as the reload below shows),
    // and counter 9 counts the shot.
    assertEquals(6, game.getInt("Sprite", "clipRounds"));
    assertEquals(1, game.getInt("GameCanvas", "scoreCounters[9]"));
    // With one round left, the next shot spends it and reloads a clip of 7, taking one spare clip.
    game.set("Sprite", "clipRounds", 1);
    game.press(Game.SELECT);
    assertEquals(7, game.getInt("Sprite", "clipRounds"));
    assertEquals(1, game.getInt("Sprite", "spareClips"));
    assertEquals(2, game.getInt("GameCanvas", "scoreCounters[9]"));
    game.set("Sprite", "clipRounds", 1);
    game.set("Sprite", "spareClips", 0);
    // Two presses with nothing left add only one to counter 9: the first spends the last round,
    // the second fires nothing.
    game.press(Game.SELECT, 2);
    assertEquals(3, game.getInt("GameCanvas", "scoreCounters[9]"));
    // A clip lies at x 100; picking it up makes spareClips 1, and the next shot loads it and
    // spends one round, leaving 6.
    game.moveHero(100, 111, false);
    game.waitUntil(() -> game.getInt("Sprite", "spareClips") == 1, 2000);
    game.press(Game.SELECT);
    assertEquals(4, game.getInt("GameCanvas", "scoreCounters[9]"));
    assertEquals(6, game.getInt("Sprite", "clipRounds"));
  }

  /**
   * '#' switches to the gadget; a throw spends one and counts it.
   */
  @Test
  public void gadgetModeThrowsAGadget() throws Exception
  {
    Game game = Game.atMenu().playStage(2);
    game.press(Game.POUND);
    // The '#' key switches weaponMode to 1, the gadget.
    assertEquals(1, game.getInt("Sprite", "weaponMode"));
    game.press(Game.SELECT);
    assertEquals(2, game.getInt("Sprite", "gadgetCount"));
    assertEquals(1, game.getInt("GameCanvas", "scoreCounters[11]"));
  }
}
