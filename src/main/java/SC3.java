import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Main MIDlet, starting and ending the application. */
public final class SC3 extends MIDlet
{
	/** running game canvas */
	private static GameCanvas canvas;
	/** pointer to current midlet instance */
	public static SC3 instance;
	/** incremented each time a midlet instance is created */
	public static long launchCount = 0;

	public SC3()
	{
		launchCount++;
		instance = this;
	}

	/** Creates the canvas if needed, shows it and starts its thread */
	public final void startApp()
	{
		// The static canvas is reused when startApp runs again after a pause.
		if(canvas == null)
			canvas = new GameCanvas();

		Display.getDisplay(this).setCurrent(canvas);

		// run it in own thread
		new Thread(canvas).start();
	}

	/** Required MIDlet's method */
	public final void pauseApp() { notifyPaused(); }

	/** Lets the canvas clean up, and terminates midlet. */
	public final void destroyApp(boolean unconditional)
	{
		// Records are saved before notifyDestroyed, after which the midlet may be ended at any
		// time.
		GameCanvas.saveRecords();
		notifyDestroyed();
	}
}
