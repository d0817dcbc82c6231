import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the canvas and starts its game loop; a later startApp,
 * after a pause, only shows it again.
 */
public final class SC3
  extends MIDlet
{

  static SC3 midlet;

  private GameCanvas canvas;

  public SC3()
  {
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
    else
    {
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  protected final void pauseApp()
  {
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
