/*
 * Starts and stops the game: startApp builds one GameCanvas and its thread on the first call and
 * only redisplays it later, pauseApp passes pauses to the canvas, and destroyApp clears
 * GameCanvas.running before leaving.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the canvas and starts its game loop; a later startApp,
 * after a pause, shows it again.
 */
public final class SC3
  extends MIDlet
{

  static SC3 midlet;

  private GameCanvas canvas;

  public SC3()
  {
    // Stored statically so that the one instance can be reached without passing a reference.
    midlet = this;
  }

  protected final void startApp()
  {
    if (canvas == null)
    {
      canvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    }
    else if (Display.getDisplay(this).getCurrent() == canvas)
    {
      // The canvas is still current, so the host shows it again without a showNotify.
      canvas.showNotify();
    }
    else
    {
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  /**
   * The host's pause (a call, the window minimised) moves the game to its pause menu as hiding the
   * canvas does.
   */
  protected final void pauseApp()
  {
    canvas.hideNotify();
  }

  /**
   * Ends the game loop. GameCanvas.run calls this once the Exit question is answered yes.
   */
  protected final void destroyApp(boolean unconditional)
  {
    GameCanvas.running = false;
    notifyDestroyed();
  }
}
