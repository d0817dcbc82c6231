/*
 * Checks that progress kept in the file-backed record store survives an exit and a restart of the
 * MIDlet. The emulator's home folder is removed first, so the first start finds no records. Fields
 * are set reflectively, written by leaving settings, and read back after a second start on the
 * same store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveIT
{

  /**
   * Deletes a folder tree depth first; listFiles gives null for a plain file, which ends the
   * recursion.
   */
  private static void delete(File file)
  {
    File[] children = file.listFiles();

    for (int i = 0; children != null && i < children.length; ++i)
    {
      delete(children[i]);
    }

    file.delete();
  }

  /**
   * Settings' back writes the record; yes to the exit question ends the MIDlet; a second start on
   * the same record store reads best scores, unlocked stages and mode back.
   */
  @Test
  public void saveSurvivesARestart() throws Exception
  {
    delete(new File(System.getProperty("user.home"), ".microemulator"));
    Game game = Game.atMenu("--rms", "file");
    java.lang.reflect.Array.setInt(game.get("GameCanvas", "bestScores"), 0, 300);
    game.set("GameCanvas", "unlockedStageCount", 2);
    game.set("GameCanvas", "gameMode", 1);
    // With two stages unlocked, Continue counts as a row, so two downs from row 0 reach settings
    // at row 2.
    game.press(Game.DOWN, 2);
    game.press(Game.SELECT);
    game.waitState(8, 2000);
    game.press(Game.LEFT_SOFT);
    game.waitState(5, 2000);

    // Four downs from row 2 reach the exit row, row 6.
    game.press(Game.DOWN, 4);

    game.press(Game.SELECT);
    game.waitState(30, 2000);
    assertEquals(117, game.getInt("GameCanvas", "messageId"));
    game.press(Game.RIGHT_SOFT);
    // The emulator shows its launcher once the MIDlet has ended.
    game.waitUntil(() -> MIDletBridge.getMIDletContext().isLauncher(), 3000);
    assertEquals(false, game.get("GameCanvas", "running"));

    game = Game.atMenu("--rms", "file");
    assertEquals(300, game.getInt("GameCanvas", "bestScores[0]"));
    assertEquals(2, game.getInt("GameCanvas", "unlockedStageCount"));
    assertEquals(1, game.getInt("GameCanvas", "gameMode"));
    // One down landing on row 1 proves the stored unlocked count was read back.
    game.press(Game.DOWN);
    assertTrue(game.getInt("GameCanvas", "menuSelection") == 1);
  }
}
