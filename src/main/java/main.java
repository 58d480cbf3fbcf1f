/*
 * Builds one SnowGameCanvas on first start and shows it; destroying the MIDlet cancels the shared
 * static game timer and closes the canvas's music player.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* The MIDlet: starts the game canvas and closes the game */
public class main extends MIDlet
{
	/* The one game canvas */
	SnowGameCanvas canvas;

	public void startApp()
	{
		if(canvas == null) canvas = new SnowGameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	/* The canvas pauses play itself when it is hidden */
	public void pauseApp() {}

	public void destroyApp(boolean unconditional)
	{
		SnowGameCanvas.gameTimer.cancel();
		try {
			// Errors from closing are swallowed, and so is a canvas that was never built.
			canvas.musicPlayer.close();
		} catch(Exception e) {}
	}

	/* Leave the game */
	public void exitGame()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
