/*
 * In play, SOFT2 opens the pause menu in state 804 and pauses the music player to PREFETCHED. Item
 * 2 toggles musicOn with SOFT1, and item 1 resumes play and music. On a second pause, UP reaches
 * item 3, which closes the MIDlet.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PauseTest
{
	@Test
	public void pauseMenuResumesSwitchesMusicAndLeaves() throws Exception
	{
		Phone.newGame(0);
		Player music = Phone.midlet.canvas.musicPlayer;
		Phone.waitFor("the music", 2000, () -> music.getState() == Player.STARTED);
		Phone.tap("SOFT2");
		assertEquals(804, SnowGameCanvas.state);
		assertEquals(1, SnowGameCanvas.paused);
		assertEquals(Player.PREFETCHED, music.getState());
		Phone.tap("DOWN");
		assertEquals(2, SnowGameCanvas.pauseMenuIndex);
		Phone.tap("SOFT1");
		assertEquals(false, Phone.midlet.canvas.musicOn);
		Phone.tap("SOFT1");
		assertEquals(true, Phone.midlet.canvas.musicOn);
		Phone.tap("UP");
		Phone.tap("SOFT1");
		assertEquals(20, SnowGameCanvas.state);
		Phone.waitFor("the music again", 2000, () -> music.getState() == Player.STARTED);
		Phone.tap("SOFT2");
		Phone.tap("UP");
		assertEquals(3, SnowGameCanvas.pauseMenuIndex);
		Phone.tap("SOFT1");
		Phone.waitFor("the MIDlet to close", 2000, () -> Phone.current() != Phone.midlet);
	}
}
