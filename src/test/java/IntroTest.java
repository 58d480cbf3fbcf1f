/*
 * A new game pages through the intro: the first three SELECTs set introPage to 1, 2 and 3, and the
 * fourth starts level index 0. Play then starts with 3 lives and timeLeft of at least 73, and
 * fixed colours are checked at the banner and the screen corners.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IntroTest
{
	@Test
	public void fourIntroPagesLeadToLevelOneWithBannerAndCounters() throws Exception
	{
		Phone.start();
		Phone.choose(1);
		Phone.waitFor("the intro", 5000, () -> SnowGameCanvas.state == 301);
		for(int page = 1; page <= 3; page++) {
			Thread.sleep(500);
			Phone.tap("SELECT");
			assertEquals(page, SnowGameCanvas.introPage);
		}
		Thread.sleep(500);
		Phone.tap("SELECT");
		Phone.waitFor("level 1", 5000, () -> SnowGameCanvas.state == 20 && SnowGameCanvas.roundBanner < 0);
		assertEquals(0, SnowGameCanvas.levelIndex);
		Phone.waitFor("the banner", 2000, () -> SnowGameCanvas.transitionProgress == 0 && Phone.pixel(55, 112) == 0x1720fb);
		assertEquals(3, SnowGameCanvas.lives);
		assertTrue(SnowGameCanvas.timeLeft >= 73);
		assertEquals(0xe02020, Phone.pixel(3, 4));
		assertEquals(0xffffff, Phone.pixel(59, 4));
		assertEquals(0xffff40, Phone.pixel(3, 197));
		// Field 0 of the player sprite reads 1, as the snowflake's does in MenuTest.
		assertTrue(SnowGameCanvas.sprites[SnowGameCanvas.playerSprite][0] == 1);
	}
}
