import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ObrFT extends MIDlet
{
  // Fields.
  public GameCanvas canvas = null;

  // Application instance.
  public static ObrFT instance = null;
  public DataFont font = null;

  // Constructor.
  public ObrFT()
  {
    // Set our application instance field.
    ObrFT.instance = this;
  }

  // Start the MIDlet.
  protected final void startApp()
  {
    // Initialize the canvas if we haven't already.
    if (this.canvas == null)
    {
      // Initialize the canvas.
      this.canvas = new GameCanvas();

      // Load the current game state.
      GameState.loadGame();

      // Set last save time.
      this.canvas.lastSaveTime = System.currentTimeMillis();

      // Start the canvas.
      this.canvas.start();
    }

    // Activate the canvas.
    Display.getDisplay(this).setCurrent(this.canvas);
  }

  // Pause the MIDlet.
  protected final void pauseApp()
  {
    this.canvas.hideNotify();
  }

  // Destroy the MIDlet.
  protected final void destroyApp(boolean unconditional)
  {
    // Release the audio resources.
    TitleScreen.audio.release();

    // Release the game screen resources.
    this.canvas.gameScreen.release();

    // Save the current game state.
    GameState.saveGame();

    // Notify the platform that the application has been destroyed.
    ObrFT.instance.notifyDestroyed();
  }

  // Exit the MIDlet.
  public final void exit()
  {
    this.destroyApp(false);
  }
}
