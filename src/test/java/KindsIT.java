/*
 * Integration tests that run a stage through the Game helper and check how sprites behave by
 * reading and writing game fields reflectively. Each test goes from the main menu into a stage and
 * places the hero with moveHero. It then waits on a field or a state number with a timeout rather
 * than counting frames, so each wait bounds how long a broken rule takes to show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KindsIT
{

  /**
   * A guard who sees the hero shoots: a bullet costs one energy, none in god mode, and the last
   * one fails the attempt.
   */
  @Test
  public void guardBulletsCostEnergy() throws Exception
  {
    Game game = Game.atMenu().playStage(0);
    // The left soft key moves on into play, as the alarm test shows by waiting for state 11 right
    // after it.
    game.press(Game.LEFT_SOFT);
    final Object hero = game.moveHero(160, 111, false);
    // Waiting for exactly 8 proves at least one bullet landed and pins a known energy before god
    // mode is checked.
    game.waitUntil(() -> Game.intOf(hero, "energy") == 8, 4000);
    game.set("GameCanvas", "godMode", true);
    // Two and a half seconds gives the guard time to fire again; with god mode on, the energy must
    // still read 8.
    Thread.sleep(2500);
    assertEquals(8, Game.intOf(hero, "energy"));
    game.set("GameCanvas", "godMode", false);
    // With one energy left the next bullet empties it, and state 13 is the failed attempt the doc
    // comment describes.
    Game.put(hero, "energy", 1);
    game.waitState(13, 4000);
    assertEquals(0, Game.intOf(hero, "energy"));
  }

  /**
   * In the third mode stage 0 fails on an alarm; the alarm row counts it once.
   */
  @Test
  public void alarmFailsTheGhostMode() throws Exception
  {
    Game game = Game.atMenu().newGame(2);
    game.press(Game.LEFT_SOFT);
    // Play state 11 is reached before the hero is moved, so the alarm is raised in play and not
    // during loading.
    game.waitState(11, 3000);
    game.moveHero(160, 111, false);
    game.waitState(13, 5000);
    // The alarm may be counted in row 5 or row 13; a sum of 1 checks it was counted once and not
    // in both.
    assertEquals(1, game.getInt("GameCanvas", "scoreCounters[5]") + game.getInt("GameCanvas", "scoreCounters[13]"));
  }

  /**
   * The hero's bullet knocks the guard down and counts it.
   */
  @Test
  public void heroBulletKnocksAGuardDown() throws Exception
  {
    Game game = Game.atMenu().playStage(0);
    game.press(Game.LEFT_SOFT);
    game.moveHero(148, 111, false);
    Object guard = game.sprite(0);
    Thread.sleep(800);
    game.press(Game.SELECT);
    // Row 10 of the score counters counts downed guards; the blast test checks the same row.
    game.waitUntil(() -> game.getInt("GameCanvas", "scoreCounters[10]") == 1, 4000);
    // A downed guard reads typeId 3; the blast test contrasts it with 1 for a guard left standing.
    assertEquals(3, Game.intOf(guard, "typeId"));
    game.waitUntil(() -> !(Boolean) Game.of(guard, "active"), 2000);
  }

  /**
   * The aim preview changes nothing; a blast knocks down a guard within 32 px and not one further.
   */
  @Test
  public void gadgetBlastReachesNearGuardsOnly() throws Exception
  {
    Game game = Game.atMenu().playStage(0);
    game.press(Game.LEFT_SOFT);
    game.moveHero(140, 111, false);
    Object guard = game.sprite(0);
    game.press(Game.POUND);
    Thread.sleep(1000);
    // Aiming with POUND must leave the three gadgets and create no effect sprite.
    assertEquals(3, game.getInt("Sprite", "gadgetCount"));
    assertNull(game.get("Sprite", "effectSprite"));
    // Positions keep eight fraction bits: 232 << 8 = 59392 is pixel 232, far from the hero at 140,
    // so the first blast cannot reach it.
    Game.put(guard, "posX", 232 << 8);
    game.press(Game.SELECT);
    game.waitUntil(() -> game.get("Sprite", "effectSprite") != null, 3000);
    int blastX = Game.intOf(game.get("Sprite", "effectSprite"), "posX") >> 8;
    assertEquals(1, Game.intOf(guard, "typeId"));
    Thread.sleep(1000);
    // Addition binds tighter than the shift, so this is (blastX + 8) << 8; a blast at pixel 200
    // puts the guard at 208 << 8 = 53248, 8 px away and inside the 32 px reach.
    Game.put(guard, "posX", blastX + 8 << 8);
    game.press(Game.SELECT);
    game.waitUntil(() -> Game.intOf(guard, "typeId") == 3, 3000);
    // Only the second, near blast is counted, so the row reads 1.
    assertEquals(1, game.getInt("GameCanvas", "scoreCounters[10]"));
  }

  /**
   * While on the laser blocks the hero and raises the alarm; while off the hero walks through.
   */
  @Test
  public void laserBlocksWhileOn() throws Exception
  {
    Game game = Game.atMenu().playStage(2);
    Object hero = game.moveHero(150, 111, false);
    // Waiting for the mask to clear and then return catches the start of an on phase, so the laser
    // stays on through the hold that follows.
    game.waitUntil(() -> game.get("Sprite", "collisionMask") == null, 4000);
    game.waitUntil(() -> game.get("Sprite", "collisionMask") != null, 4000);
    game.hold(Game.RIGHT, 600);
    // A blocked hero stays left of pixel 160.
    assertTrue(Game.intOf(hero, "posX") >> 8 < 160);
    assertEquals(1, game.getInt("GameCanvas", "scoreCounters[5]") + game.getInt("GameCanvas", "scoreCounters[13]"));
    game.waitUntil(() -> game.get("Sprite", "collisionMask") == null, 4000);
    game.hold(Game.RIGHT, 600);
    // Past pixel 166 means the hero walked through while the laser was off.
    assertTrue(Game.intOf(hero, "posX") >> 8 > 166);
  }

  /**
   * The hero standing on the lift rides it up.
   */
  @Test
  public void heroRidesTheLift() throws Exception
  {
    Game game = Game.atMenu().playStage(1);
    Object hero = game.moveHero(180, 100, false);
    Object lift = game.sprite(9);
    game.waitUntil(() -> Game.of(hero, "attached") == lift, 3000);
    // The lift carries the hero up until the lift's y reaches pixel 48.
    game.waitUntil(() -> Game.intOf(lift, "posY") >> 8 == 48, 8000);
    // The short sleep lets a further update move the hero with the lift before its y is read.
    Thread.sleep(100);
    assertEquals(47, Game.intOf(hero, "posY") >> 8);
    assertNotNull(Game.of(hero, "attached"));
  }
}
