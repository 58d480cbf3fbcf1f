/*
 * From level index 9, the last of the ten, paying and then forcing housesLeft to 0 leads to state
 * 14. SELECT gives state 13, which holds with levelIndex 10, and a second SELECT reaches the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EndingTest
{
	@Test
	public void lastLevelLeadsToClosingScoreAndMenu() throws Exception
	{
		org.microemu.cldc.sms.Connection.setAccepting(true);
		Phone.newGame(9);
		Phone.waitFor("the payment dialog", 2000, () -> SnowGameCanvas.dialogId == 52);
		Phone.tap("SOFT1");
		SnowGameCanvas.housesLeft = 0;
		Phone.waitFor("the closing screen", 5000, () -> SnowGameCanvas.state == 14);
		Phone.tap("SELECT");
		assertEquals(13, SnowGameCanvas.state);
		Thread.sleep(500);
		assertEquals("the score screen stays", 13, SnowGameCanvas.nextState);
		assertEquals(10, SnowGameCanvas.levelIndex);
		Phone.tap("SELECT");
		Phone.waitFor("the menu", 5000, () -> SnowGameCanvas.state == 10);
	}
}
