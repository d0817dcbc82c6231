/*
 * Boots the game jar inside MicroEmulator's headless runner in this JVM and drives it from test
 * threads. Key events go through the emulator's display access. Game state is read and written by
 * reflection on classes loaded by the MIDlet's own class loader. Only one game is kept in current,
 * and launch stops the previous one first. Tests chain atMenu, then playStage or newGame, then
 * poll with waitState or waitUntil, since the game runs on its own thread.
 */
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Starts the packaged game as the start command does (MicroEmulator, headless, the jar through the
 * emulator's MIDlet class loader), presses its keys and reads the game's static state.
 */
final class Game
{

  /**
   * Key codes as the emulated device sends them; the arrows and soft keys use negative codes,
   * while POUND is the character code of '#'.
   */
  static final int UP = -1;

  static final int DOWN = -6;

  static final int LEFT = -2;

  static final int RIGHT = -5;

  static final int SELECT = -20;

  static final int LEFT_SOFT = -21;

  static final int RIGHT_SOFT = -22;

  static final int POUND = 35;

  /**
   * The last launched game, so the next launch can stop it first.
   */
  private static Game current;

  /**
   * Game classes are loaded through this loader; loading them by name through the test's loader
   * would give other Class objects with their own statics.
   */
  final ClassLoader loader;

  private Game(ClassLoader loader)
  {
    this.loader = loader;
  }

  /**
   * A new game process, stopped at its first frame; the last one is ended first.
   */
  static Game launch(String... extra) throws Exception
  {
    if (current != null)
    {
      // Clearing running ends the old game's loop, and the pause lets it stop before a new process
      // starts.
      current.set("GameCanvas", "running", false);
      Thread.sleep(300);
    }

    String[] args = { "--device", "sc3/device.xml", "--appclasspath", "target/sc3.jar", "--propertiesjad", "target/sc3.jad" };
    // Extra options go between the fixed arguments and the MIDlet class name, which stays last.
    // The array is sized args plus extra plus one.
    String[] all = new String[args.length + extra.length + 1];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(extra, 0, all, args.length, extra.length);
    all[all.length - 1] = "SC3";
    Headless.main(all);
    long end = System.currentTimeMillis() + 10000;

    MIDletContext context;

    // Polls every 50 ms for up to 10 s; the class name check keeps it waiting until SC3 itself is
    // the running MIDlet.
    while ((context = MIDletBridge.getMIDletContext()) == null || context.getMIDlet() == null || !context.getMIDlet().getClass().getName().equals("SC3"))
    {
      if (System.currentTimeMillis() > end)
      {
        throw new IllegalStateException("the MIDlet did not start");
      }

      Thread.sleep(50);
    }

    current = new Game(MIDletBridge.getMIDletContext().getMIDlet().getClass().getClassLoader());
    return current;
  }

  /**
   * Launches, skips the intro with a key, answers the sound question with no and waits for the main
   * menu.
   */
  static Game atMenu(String... extra) throws Exception
  {
    Game game = launch(extra);
    Thread.sleep(300);
    game.press(SELECT);
    // States follow in order: 1 after the intro key, 30 for the sound question, which the left
    // soft key answers no, then 5 at the main menu.
    game.waitState(1, 5000);
    game.waitState(30, 15000);
    game.press(LEFT_SOFT);
    game.waitState(5, 15000);
    return game;
  }

  /**
   * From the main menu: continue with every stage unlocked and start the given stage.
   */
  Game playStage(int stage) throws Exception
  {
    set("GameCanvas", "unlockedStageCount", 7);

    // Presses down until row 1 is selected, with no time limit.
    while (getInt("GameCanvas", "menuSelection") != 1)
    {
      press(DOWN);
    }

    press(SELECT);
    waitState(17, 3000);

    // Relies on the stage list opening at stage 0, so stage n takes n down presses and stage 0
    // takes none.
    press(DOWN, stage);
    press(SELECT);
    waitState(11, 15000);
    // The opening wipe drops the keys of its 8 frames.
    Thread.sleep(800);
    return this;
  }

  void keyDown(int code)
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
  }

  void keyUp(int code)
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
  }

  /**
   * Holds the key for about two frames.
   */
  void press(int code) throws Exception
  {
    // Down for 200 ms and 150 ms after release, so the game sees the press and its release on
    // separate frames.
    keyDown(code);
    Thread.sleep(200);
    keyUp(code);
    Thread.sleep(150);
  }

  /**
   * A count of zero presses nothing.
   */
  void press(int code, int times) throws Exception
  {
    for (int i = 0; i < times; ++i)
    {
      press(code);
    }
  }

  /**
   * From the main menu: a new game in the given mode, up to stage 0's start event (state 20).
   */
  Game newGame(int mode) throws Exception
  {
    press(SELECT);
    // The first select opens the mode list (state 21); the mode is chosen by that many down
    // presses.
    waitState(21, 3000);
    press(DOWN, mode);
    press(SELECT);
    waitState(20, 15000);
    return this;
  }

  /**
   * In play: a row of the pause menu (3 restart the stage, 4 main menu), yes to its question, and
   * the state it leads to.
   */
  void pauseMenuYes(int row, int state) throws Exception
  {
    // The right soft key opens the pause menu (12), and after the question (30) it answers yes,
    // where atMenu answers the sound question no with the left soft key.
    press(RIGHT_SOFT);
    waitState(12, 2000);
    press(DOWN, row);
    press(SELECT);
    waitState(30, 2000);
    press(RIGHT_SOFT);
    waitState(state, 15000);
  }

  void hold(int code, long millis) throws Exception
  {
    keyDown(code);
    Thread.sleep(millis);
    keyUp(code);
    Thread.sleep(150);
  }

  int state() throws Exception
  {
    return getInt("GameCanvas", "currentState");
  }

  void waitState(int state, long millis) throws Exception
  {
    // The end time is fixed before polling and the state is checked before any sleep, so a state
    // already reached returns at once. On timeout the error names the state seen.
    long end = System.currentTimeMillis() + millis;

    while (state() != state)
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("state " + state() + " is not " + state);
      }

      Thread.sleep(20);
    }
  }

  /**
   * A static field, or one element of a static array as "name[index]".
   */
  Object get(String className, String name) throws Exception
  {
    // Example: "scoreCounters[14]" gives bracket 13, base name "scoreCounters" and index 14. A
    // name starting with '[' is taken as a plain field name.
    int bracket = name.indexOf('[');

    if (bracket > 0)
    {
      Object array = get(className, name.substring(0, bracket));
      return java.lang.reflect.Array.get(array, Integer.parseInt(name.substring(bracket + 1, name.length() - 1)));
    }

    // Static fields take null as their object.
    return field(loader.loadClass(className), name).get(null);
  }

  int getInt(String className, String name) throws Exception
  {
    // Any numeric field type passes through Number, and long values are cut to int.
    return ((Number) get(className, name)).intValue();
  }

  void set(String className, String name, Object value) throws Exception
  {
    // The value is unboxed to the field's type, so a Boolean sets a boolean field.
    field(loader.loadClass(className), name).set(null, value);
  }

  Object hero() throws Exception
  {
    return get("GameCanvas", "heroSprite");
  }

  /**
   * Puts the hero's feet at x, y px, facing right or left.
   */
  Object moveHero(int x, int y, boolean facingLeft) throws Exception
  {
    Object hero = hero();
    put(hero, "facingLeft", facingLeft);
    // Pixels are stored times 256. Example: y 111 becomes 28416.
    put(hero, "posY", y << 8);
    put(hero, "posX", x << 8);
    return hero;
  }

  /**
   * The first live sprite of a kind, waiting up to a second for it to be created.
   */
  Object sprite(int kind) throws Exception
  {
    // Fifty scans 20 ms apart make about a second, after which null is returned; a sprite counts
    // only if its active field is true.
    for (int tries = 0; tries < 50; ++tries)
    {
      for (Object sprite : (Object[]) get("GameCanvas", "sprites"))
      {
        if (sprite != null && intOf(sprite, "kind") == kind && (Boolean) of(sprite, "active"))
        {
          return sprite;
        }
      }

      Thread.sleep(20);
    }

    return null;
  }

  interface Condition
  {
    boolean holds() throws Exception;
  }

  void waitUntil(Condition condition, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;

    // Polls every 10 ms, and on timeout the error names the current state.
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out in state " + state());
      }

      Thread.sleep(10);
    }
  }

  static Object of(Object object, String name) throws Exception
  {
    // Fields are looked up on the object's own class only, so one declared in a superclass is not
    // found.
    return field(object.getClass(), name).get(object);
  }

  static int intOf(Object object, String name) throws Exception
  {
    return ((Number) of(object, name)).intValue();
  }

  static void call(Object object, String method) throws Exception
  {
    // Only declared methods without arguments can be called.
    java.lang.reflect.Method call = object.getClass().getDeclaredMethod(method);
    call.setAccessible(true);
    call.invoke(object);
  }

  static void put(Object object, String name, Object value) throws Exception
  {
    field(object.getClass(), name).set(object, value);
  }

  private static Field field(Class<?> type, String name) throws Exception
  {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
