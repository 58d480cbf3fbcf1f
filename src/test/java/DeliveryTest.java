/*
 * Plays level index 0 with the bears hidden and SMS sends accepted, so the payment dialog passes
 * with SOFT1. Picking up a star scores 25, carrying it into a house with ASTERISK scores 250 more
 * (275 in all), and each of two coins scores 75. The last house is reached over a roof, and
 * delivering there starts level index 1 with three houses and no star held.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DeliveryTest
{
	/**
	 * Fails unless the expected dialog is the one open, then closes it with 5.
	 */
	static void closeDialog(int id) throws Exception
	{
		assertEquals(id, SnowGameCanvas.dialogId);
		Phone.tap("5");
	}

	@Test
	public void starsCarriedIntoEveryHouseEndTheLevel() throws Exception
	{
		org.microemu.cldc.sms.Connection.setAccepting(true);
		Phone.newGame(0);
		Phone.hideBears();
		int score = SnowGameCanvas.score;
		Phone.walkTo(10);
		closeDialog(11);
		Phone.walkTo(10);
		assertEquals(1, SnowGameCanvas.starsHeld);
		assertEquals(score + 25, SnowGameCanvas.score);
		Phone.walkTo(17);
		closeDialog(12);
		Phone.walkTo(17);
		Phone.tap("ASTERISK");
		assertEquals(score + 275, SnowGameCanvas.score);
		assertEquals(1, SnowGameCanvas.housesLeft);
		closeDialog(50);
		closeDialog(51);
		assertEquals(52, SnowGameCanvas.dialogId);
		Phone.tap("SOFT1");
		assertEquals(0, SnowGameCanvas.dialogId);

		Phone.walkTo(21);
		closeDialog(13);
		Phone.walkTo(35);
		closeDialog(14);
		Phone.hideBears();
		Phone.walkTo(37);
		assertEquals("two coins", score + 425, SnowGameCanvas.score);
		Phone.press("UP", 350);
		Phone.press("RIGHT", 250);
		Phone.waitFor("the roof", 2000, () -> SnowGameCanvas.playerY == 103000);
		Phone.walkTo(40);
		Phone.tap("DOWN");
		Phone.waitFor("the floor below", 2000, () -> SnowGameCanvas.playerY == 167000);
		Phone.walkTo(44);
		// With no star held yet, ASTERISK is held here until noStarTimer starts.
		Phone.pressUntil("ASTERISK", "你身上没有星星", () -> SnowGameCanvas.noStarTimer > 0);
		Phone.press("UP", 400);
		Phone.waitFor("the roof", 2000, () -> SnowGameCanvas.playerY == 103000);
		Phone.walkTo(42);
		assertEquals(1, SnowGameCanvas.starsHeld);
		Phone.walkTo(44);
		Phone.tap("DOWN");
		Phone.waitFor("the floor below", 2000, () -> SnowGameCanvas.playerY == 167000);
		Phone.tap("ASTERISK");
		Phone.waitFor("level 2 and its three houses", 5000, () -> SnowGameCanvas.levelIndex == 1 && SnowGameCanvas.housesLeft == 3);
		assertEquals(0, SnowGameCanvas.starsHeld);
	}
}
