/*
 * On level index 2, icicles at columns 16 and 20 take hitsLeft from 3 to 1, and each hit is
 * followed by waiting for invulnTimer to run out. The clock is then run out three times, each
 * costing a life. The first loss puts the player back at savedX with hitsLeft 3, and the last one
 * leads to state 13, a score above 0 and then the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LifeTest
{
	/* The clock running out costs a whole life */
	static void runOutOfTime(int livesLeft) throws Exception
	{
		SnowGameCanvas.timeLeft = 0;
		SnowGameCanvas.timeTick = 0;
		Phone.waitFor("a life lost", 3000, () -> SnowGameCanvas.lives == livesLeft);
	}

	@Test
	public void threeHitsCostALifeAndNoLivesEndTheGame() throws Exception
	{
		Phone.newGame(2);
		Phone.hideBears();
		Phone.walkTo(16);
		Phone.waitFor("the icicle", 3000, () -> SnowGameCanvas.hitsLeft == 2);
		assertEquals(3, SnowGameCanvas.lives);
		Phone.waitFor("the player to recover", 6000, () -> SnowGameCanvas.invulnTimer == 0);
		Phone.walkTo(20);
		Phone.waitFor("the second icicle", 3000, () -> SnowGameCanvas.hitsLeft == 1);
		Phone.waitFor("the player to recover", 6000, () -> SnowGameCanvas.invulnTimer == 0);
		// The checkpoint is read before the life is lost, so it can be compared with where the
		// player comes back.
		int savedX = SnowGameCanvas.savedX;
		runOutOfTime(2);
		Phone.waitFor("the player back at the checkpoint", 6000, () -> SnowGameCanvas.state == 20 && SnowGameCanvas.stunTimer == 0);
		assertEquals(savedX, SnowGameCanvas.playerX);
		assertEquals(3, SnowGameCanvas.hitsLeft);
		runOutOfTime(1);
		Phone.waitFor("the player back", 6000, () -> SnowGameCanvas.state == 20 && SnowGameCanvas.stunTimer == 0);
		runOutOfTime(0);
		Phone.waitFor("the game over screen", 6000, () -> SnowGameCanvas.state == 13 && SnowGameCanvas.nextState == 13);
		assertTrue(SnowGameCanvas.score > 0);
		Thread.sleep(500);
		assertEquals("the game over screen", 0x1720fb, Phone.pixel(5, 200));
		assertEquals("the score on it", 0, Phone.pixel(88, 117));
		Phone.tap("RIGHT");
		Phone.waitFor("the menu", 5000, () -> SnowGameCanvas.state == 10);
	}
}
