/*
 * Launches the MIDlet once per JVM in MicroEmulator's headless mode and keeps it in a static
 * field, so every test class shares one running game and its static SnowGameCanvas fields. Keys
 * are pressed through the device's input method by button name. waitFor polls a condition and, on
 * timeout, fails with a snapshot of the game fields; walkTo, toMenu and newGame build on these.
 */
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/* Runs the game headless in MicroEmulator, as the README's start command does in a window */
class Phone
{
	static main midlet;

	/* Starts the MIDlet once for this JVM and waits for the main menu */
	static void start() throws Exception
	{
		if(midlet == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"--device", "org/microemu/device/default/snowgame.xml", "main"});
			midlet = (main) MIDletBridge.getCurrentMIDlet();
		}
		// Besides state 10, this waits up to 30 s for the canvas's sprite draw count to pass a
		// fixed number.
		waitFor("main menu", 30000, () -> SnowGameCanvas.state == 10 && midlet.canvas.spriteDrawCount > 386);
	}

	/* The colour of a pixel of the game's back buffer */
	static int pixel(int x, int y)
	{
		// Reads the back buffer through MicroEmulator's J2SE image and masks off alpha, so tests
		// compare plain 0xRRGGBB values.
		return ((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) SnowGameCanvas.backBuffer).getImage()).getRGB(x, y) & 0xffffff;
	}

	static MIDlet current()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	static J2SEInputMethod input()
	{
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	/* A phone button by name: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 5, ASTERISK */
	static J2SEButton button(String name)
	{
		for(Object o : DeviceFactory.getDevice().getButtons()) {
			if(((J2SEButton) o).getName().equals(name)) return (J2SEButton) o;
		}
		// An unknown name throws, naming the button.
		throw new IllegalArgumentException(name);
	}

	static void press(String name, int holdMillis) throws Exception
	{
		input().buttonPressed(button(name), '\0');
		Thread.sleep(holdMillis);
		input().buttonReleased(button(name), '\0');
		// The 150 ms pause after release keeps the next press apart from this one.
		Thread.sleep(150);
	}

	/* Holds a button until the game shows what is awaited */
	static void pressUntil(String name, String what, Callable<Boolean> condition) throws Exception
	{
		// The key stays held for at most waitFor's 3 s limit.
		input().buttonPressed(button(name), '\0');
		waitFor(what, 3000, condition);
		input().buttonReleased(button(name), '\0');
		Thread.sleep(150);
	}

	/* A person's press: the key stays down for several game ticks */
	static void tap(String name) throws Exception
	{
		press(name, 200);
	}

	static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// The condition is tried before the deadline is checked, so a condition that is already
		// true returns at once. After that it is polled every 20 ms, and any exception it throws
		// propagates.
		while(!condition.call()) {
			assertTrue("timed out waiting for " + what + " (state " + SnowGameCanvas.state + ", dialog " + SnowGameCanvas.dialogId
					+ ", column " + column() + ", y " + SnowGameCanvas.playerY + ", hits left " + SnowGameCanvas.hitsLeft + ")", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static int column()
	{
		// playerX is in thousandths of a pixel, and a column is 16 pixels wide: 168000 / 16000
		// gives column 10.
		return SnowGameCanvas.playerX / 16000;
	}

	/* Walks the player to the middle of a map column, stopping at dialogs */
	static void walkTo(int col) throws Exception
	{
		// For column 10 the middle is 168 pixels; the loop ends within 5 pixels of it, or as soon
		// as any dialog opens.
		int middle = col * 16 + 8;
		while(Math.abs(SnowGameCanvas.playerX / 1000 - middle) > 5 && SnowGameCanvas.dialogId == 0) {
			String key = SnowGameCanvas.playerX / 1000 < middle ? "RIGHT" : "LEFT";
			input().buttonPressed(button(key), '\0');
			// More than 24 pixels away, the key is held until the player is within 20 pixels, so a
			// long walk is one press; nearer, 30 ms nudges close the gap. The direction is chosen
			// afresh on each pass, so an overshoot turns back.
			if(Math.abs(SnowGameCanvas.playerX / 1000 - middle) > 24) {
				waitFor("column " + col, 20000, () -> Math.abs(SnowGameCanvas.playerX / 1000 - middle) < 20 || SnowGameCanvas.dialogId != 0);
			} else Thread.sleep(30);
			input().buttonReleased(button(key), '\0');
			/* The player keeps its speed until it has stood for five ticks */
			Thread.sleep(300);
		}
	}

	/* Back to the main menu the way the game itself goes there from play */
	static void toMenu() throws Exception
	{
		if(midlet != null && SnowGameCanvas.state != 10) {
			SnowGameCanvas.paused = 0;
			SnowGameCanvas.nextState = 0;
			SnowGameCanvas.transitionProgress = 112;
			// This is done only when the game is not already on the menu; start() then waits for
			// state 10.
			SnowGameCanvas.state = 72;
		}
		start();
	}

	/* Starts a new game from the main menu and pages through the intro; level 0 is the first */
	static void newGame(int level) throws Exception
	{
		toMenu();
		SnowGameCanvas.menuIndex = 1;
		tap("SOFT1");
		waitFor("the intro", 5000, () -> SnowGameCanvas.state == 301);
		// levelIndex is set while the intro is still showing, so play starts at the chosen level
		// when the intro ends.
		SnowGameCanvas.levelIndex = level;
		while(SnowGameCanvas.state == 301) {
			Thread.sleep(400);
			tap("5");
		}
		waitFor("play", 10000, () -> SnowGameCanvas.state == 20 && SnowGameCanvas.roundBanner == 0);
	}

	/* Keeps the bears out of a test that is not about them */
	static void hideBears()
	{
		midlet.canvas.hideSprite(SnowGameCanvas.bearBigSprite);
		midlet.canvas.hideSprite(SnowGameCanvas.bearSmallSprite);
	}

	/* Moves the main menu highlight to an item and chooses it with the left soft key */
	static void choose(int item) throws Exception
	{
		while(SnowGameCanvas.menuIndex != item) tap("DOWN");
		// The menu wraps, as MenuTest shows, so DOWN alone reaches any item.
		tap("SOFT1");
	}
}
