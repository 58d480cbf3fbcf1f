/*
 * On level index 0, the clock drops by one and, once set to 0, costs a life and restarts at 50. On
 * level index 1, the player climbs onto crumbling ice at columns 38 to 40 of the floor at y
 * 103000. Every poll while the ice gives way checks that no checkpoint is saved there, and the
 * fall to the floor below saves one at 167000.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RulesTest
{
	@Test
	public void clockTicksAndTakesALifeAtZero() throws Exception
	{
		Phone.newGame(0);
		int time = SnowGameCanvas.timeLeft;
		Phone.waitFor("the clock", 3000, () -> SnowGameCanvas.timeLeft == time - 1);
		SnowGameCanvas.timeLeft = 0;
		Phone.waitFor("a life lost", 3000, () -> SnowGameCanvas.lives == 2);
		assertEquals(50, SnowGameCanvas.timeLeft);
		Phone.waitFor("the player back", 6000, () -> SnowGameCanvas.state == 20 && SnowGameCanvas.stunTimer == 0);
	}

	@Test
	public void noCheckpointOnCrumblingIce() throws Exception
	{
		SnowGameCanvas.deliveredFlag = 1;
		Phone.newGame(1);
		Phone.hideBears();
		Phone.walkTo(16);
		Phone.press("UP", 350);
		Phone.press("RIGHT", 250);
		Phone.walkTo(36);
		Phone.press("UP", 400);
		Phone.waitFor("the middle floor", 3000, () -> SnowGameCanvas.playerY == 103000);
		Phone.pressUntil("RIGHT", "the ice", () -> Phone.column() == 38);
		Phone.waitFor("the ice to crumble", 3000, () -> {
			int savedColumn = SnowGameCanvas.savedX / 16000;
			assertFalse("a checkpoint on the ice", SnowGameCanvas.savedY == 103000 && savedColumn >= 38 && savedColumn <= 40);
			return SnowGameCanvas.playerY > 103000;
		});
		Phone.waitFor("the floor below", 3000, () -> SnowGameCanvas.playerY == 167000);
		assertEquals(167000, SnowGameCanvas.savedY);
	}
}
