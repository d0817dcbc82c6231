/*
 * Checks that the sound answer given at start reaches the canvas flags: Game.atMenu answers no,
 * while a second run through Game.launch answers yes by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LaunchIT
{

  /**
   * Intro, title, the sound question answered no and then, on a second start, yes; the boot load
   * ends in the main menu.
   */
  @Test
  public void startsToTheMainMenu() throws Exception
  {
    Game game = Game.atMenu();
    assertEquals(false, game.get("GameCanvas", "sfxEnabled"));
    assertEquals(false, game.get("GameCanvas", "musicEnabled"));
    assertNotNull(game.get("GameCanvas", "hudImage"));

    game = Game.launch();
    game.waitState(30, 20000);
    // At question state 30 the right soft key answers yes, and the boot load then ends in main
    // menu state 5.
    game.press(Game.RIGHT_SOFT);
    game.waitState(5, 15000);
    assertEquals(true, game.get("GameCanvas", "sfxEnabled"));
    assertEquals(true, game.get("GameCanvas", "musicEnabled"));
  }
}
