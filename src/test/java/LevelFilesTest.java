/*
 * Loads each level index from 0 to 9 directly, with the game timer cancelled so no tick runs
 * between the reset and the checks. Each level must have height 13, a start, a house, at least as
 * many stars as houses, and both bears.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelFilesTest
{
	@Test
	public void everyLevelHasStartEnoughStarsAndBothBears() throws Exception
	{
		Phone.start();
		SnowGameCanvas.gameTimer.cancel();
		SnowGameCanvas canvas = Phone.midlet.canvas;
		for(int level = 0; level < 10; level++) {
			canvas.resetGame();
			// These are set to -1 first so the asserts prove that loadStage itself set them.
			SnowGameCanvas.playerX = -1;
			SnowGameCanvas.bearBigSprite = SnowGameCanvas.bearSmallSprite = -1;
			SnowGameCanvas.levelIndex = level;
			canvas.loadStage(level);
			String name = "level" + (level + 1);
			assertEquals(name, 13, SnowGameCanvas.mapHeight);
			assertTrue(name + " has no start", SnowGameCanvas.playerX >= 0);
			assertTrue(name + " has no house", SnowGameCanvas.housesLeft > 0);
			assertTrue(name + " has fewer stars than houses", SnowGameCanvas.starsOnMap >= SnowGameCanvas.housesLeft);
			assertTrue(name + " lacks a bear", SnowGameCanvas.bearBigSprite >= 0 && SnowGameCanvas.bearSmallSprite >= 0);
		}
	}
}
