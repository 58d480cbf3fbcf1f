/*
 * Checks the main menu: the snow sprites move behind it, UP and DOWN wrap over items 1 to 5, and
 * item 2 opens settings in state 800, where SOFT1 flips musicOn and SOFT2 goes back. Items 3 and 4
 * open pages that SOFT2 closes.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest
{
	/**
	 * Each test starts from the menu; start() launches the MIDlet only the first time.
	 */
	@Before
	public void toMenu() throws Exception
	{
		Phone.start();
	}

	@Test
	public void splashLeadsToMenuOverFallingSnow() throws Exception
	{
		Phone.waitFor("menu box", 2000, () -> Phone.pixel(100, 180) == 0x1720fb);
		int flake = SnowGameCanvas.snowSprites[0];
		int y = SnowGameCanvas.sprites[flake][3];
		Phone.waitFor("snow to fall", 2000, () -> SnowGameCanvas.sprites[flake][3] != y);
		assertEquals(1, SnowGameCanvas.sprites[flake][0]);
	}

	@Test
	public void upAndDownMoveTheHighlight() throws Exception
	{
		// From 1, DOWN gives 2, two UPs wrap past 1 to 5, and DOWN from 5 wraps back to 1.
		SnowGameCanvas.menuIndex = 1;
		Phone.tap("DOWN");
		assertEquals(2, SnowGameCanvas.menuIndex);
		Phone.tap("UP");
		Phone.tap("UP");
		assertEquals(5, SnowGameCanvas.menuIndex);
		Phone.tap("DOWN");
		assertEquals(1, SnowGameCanvas.menuIndex);
	}

	@Test
	public void settingsSwitchMusicAndGoBack() throws Exception
	{
		Phone.choose(2);
		assertEquals(800, SnowGameCanvas.state);
		boolean music = Phone.midlet.canvas.musicOn;
		Phone.tap("SOFT1");
		assertEquals(!music, Phone.midlet.canvas.musicOn);
		Phone.tap("SOFT2");
		assertEquals(10, SnowGameCanvas.state);
	}

	@Test
	public void helpAndAboutPagesGoBack() throws Exception
	{
		Phone.choose(3);
		assertEquals(806, SnowGameCanvas.nextState);
		Phone.tap("SOFT2");
		assertEquals(10, SnowGameCanvas.state);
		while(SnowGameCanvas.menuIndex != 4) Phone.tap("DOWN");
		Phone.tap("5");
		assertEquals(802, SnowGameCanvas.nextState);
		Phone.tap("SOFT2");
		assertEquals(10, SnowGameCanvas.nextState);
	}
}
