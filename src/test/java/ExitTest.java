/*
 * Leaving through menu item 5 closes the MIDlet and cancels the game timer, which the test expects
 * scheduling to refuse with IllegalStateException.
 */
import org.junit.Test;

import static org.junit.Assert.fail;

public class ExitTest
{
	@Test
	public void leaveGameClosesTheMidletOnce() throws Exception
	{
		Phone.start();
		Phone.choose(5);
		Phone.waitFor("the MIDlet to close", 2000, () -> Phone.current() != Phone.midlet);
		try {
			SnowGameCanvas.gameTimer.schedule(new java.util.TimerTask() { public void run() {} }, 0);
			fail("the game timer goes on after the MIDlet closed");
		} catch(IllegalStateException e) {}
	}
}
