/*
 * Calls updateGame on main's canvas at each timer run, once that canvas exists.
 */
import java.util.TimerTask;

/* One tick of the game loop */
class GameTimerTask extends TimerTask
{
	main midlet;

	public GameTimerTask(main midlet)
	{
		this.midlet = midlet;
	}

	public void run()
	{
		/* The first ticks come while the canvas is still being built */
		if(midlet.canvas != null) midlet.canvas.updateGame();
	}
}
