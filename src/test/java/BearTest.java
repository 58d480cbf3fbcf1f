/*
 * Checks lid throws at the small bear: one stun adds 150 points, and a bear holding a stolen star
 * drops it when stunned so the player can walk over it. Each test starts a new game in the one
 * shared MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BearTest
{
	/* Throws lids until one hits, with the bear put just ahead of the player before each throw: it cannot run off, and a star it drops lands a few columns ahead */
	static void hitBear(int bear) throws Exception
	{
		// Tries at most 30 throws, 300 ms apart; sprite field 7 reading 520 is what the final
		// assert takes as stunned.
		for(int throwCount = 0; throwCount < 30 && SnowGameCanvas.sprites[bear][7] != 520; throwCount++) {
			// Positions are in thousandths of a pixel: 56000 puts the bear 56 pixels, three and a
			// half columns, right of the player.
			SnowGameCanvas.sprites[bear][8] = SnowGameCanvas.playerX + 56000;
			Phone.press("RIGHT", 10);
			if(SnowGameCanvas.dialogId != 0) Phone.tap("5");
			Phone.tap("SELECT");
			Thread.sleep(300);
		}
		assertEquals("the bear is stunned", 520, SnowGameCanvas.sprites[bear][7]);
	}

	@Test
	public void lidStunsBearForPoints() throws Exception
	{
		Phone.newGame(0);
		int bear = SnowGameCanvas.bearSmallSprite;
		int score = SnowGameCanvas.score;
		hitBear(bear);
		assertEquals(score + 150, SnowGameCanvas.score);
	}

	@Test
	public void bearStealsStarAndDropsItWhenHit() throws Exception
	{
		Phone.newGame(0);
		/* JUnit's default order runs lidStunsBearForPoints first, which scores */
		assertEquals("a new game starts at score 0", 0, SnowGameCanvas.score);
		int bear = SnowGameCanvas.bearSmallSprite;
		// 168000 is the middle of column 10, the column where DeliveryTest walks to pick up the
		// first star.
		SnowGameCanvas.sprites[bear][8] = 10 * 16000 + 8000;
		Phone.waitFor("the theft", 3000, () -> SnowGameCanvas.dialogId == 100);
		assertEquals(1, SnowGameCanvas.bearState[9]);
		Phone.tap("5");
		Phone.walkTo(7);
		Phone.tap("5");
		/* The bear may take the star back before the player reaches it */
		for(int attempt = 0; attempt < 5 && SnowGameCanvas.starsHeld == 0; attempt++) {
			if(SnowGameCanvas.dialogId == 100) Phone.tap("5");
			hitBear(bear);
			assertEquals("the star is dropped", 0, SnowGameCanvas.bearState[9]);
			int star = SnowGameCanvas.droppedStarSprite;
			Phone.waitFor("the star to land", 3000, () -> SnowGameCanvas.flyVelocity >= 4500);
			/* The star lies ahead: a walk to the column whose middle is at or past it passes over it */
			int column = (SnowGameCanvas.sprites[star][2] + 8) / 16;
			Phone.walkTo(column);
			/* A sign on the way stops the walk: close it and walk on */
			while(SnowGameCanvas.dialogId != 0 && SnowGameCanvas.dialogId != 100) {
				Phone.tap("5");
				Phone.walkTo(column);
			}
			Phone.waitFor("the star picked up", 6000, () -> SnowGameCanvas.starsHeld == 1 || SnowGameCanvas.bearState[9] == 1);
		}
		assertEquals(1, SnowGameCanvas.starsHeld);
	}
}
