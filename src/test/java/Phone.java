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
		waitFor("main menu", 30000, () -> SnowGameCanvas.state == 10 && midlet.canvas.spriteDrawCount > 386);
	}

	static MIDlet current()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	/* Holds a phone button (UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 5, ASTERISK) */
	static void press(String name, int holdMillis) throws Exception
	{
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for(Object o : DeviceFactory.getDevice().getButtons()) {
			J2SEButton button = (J2SEButton) o;
			if(button.getName().equals(name)) {
				input.buttonPressed(button, '\0');
				Thread.sleep(holdMillis);
				input.buttonReleased(button, '\0');
				Thread.sleep(150);
				return;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/* A person's press: the key stays down for several game ticks */
	static void tap(String name) throws Exception
	{
		press(name, 200);
	}

	static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while(!condition.call()) {
			assertTrue("timed out waiting for " + what + " (state " + SnowGameCanvas.state + ")", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/* Moves the main menu highlight to an item and chooses it with the left soft key */
	static void choose(int item) throws Exception
	{
		while(SnowGameCanvas.menuIndex != item) tap("DOWN");
		tap("SOFT1");
	}
}
