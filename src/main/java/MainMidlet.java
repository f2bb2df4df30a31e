/*
 * Runs the application lifecycle. The first startApp builds the canvas, loads the saved game and
 * starts it, and later calls only show it again. destroyApp finishes any running supply animation,
 * stops the canvas and music, then saves before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
	public MainCanvas screen = null;
	
	//Accedido por otras clases.
	public static MainMidlet instance = null;
	
	public BitmapFont font = null;

	public MainMidlet()
	{
	    // Set in the constructor so that static access through instance works before startApp
	    // runs.
	    instance = this;
	}

	protected final void startApp()
	{
		if (screen==null)
		{
			screen = new MainCanvas();
			
			GameSave.loadSave();
			
			screen.lastAutosaveTime = System.currentTimeMillis();
			screen.start();
		}
	    Display.getDisplay(this).setCurrent(screen);
	}
	
	protected final void pauseApp()
	{
	    screen.hideNotify();
	}

	protected final void destroyApp(boolean unconditional)
	{   	
		MainScreen.supplies.finish();
		screen.gameScreen.flushAction();
		screen.stop();
		
		//Cortamos la música.
		screen.sound.stopPlayback(true);
		
		//Grabar datos del juego
		GameSave.saveGame();
		
		instance.notifyDestroyed();
	}
	
	public final void quit()
	{
		destroyApp(false);
	}
}
