/*
 * Level indexes 9 and 4 show payment dialog 52 when a new game starts. While sends are refused,
 * each of SOFT1, SOFT2 and 5 leads back to the menu, and isPaid(3) stays false. Once sends are
 * accepted, SELECT pays, play goes on, the first byte of record 1 in the paypoint record store
 * reads 2, and a second new game at that level never shows the dialog.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class PaymentTest
{
	@Test
	public void unpaidGateReturnsToMenu() throws Exception
	{
		for(String key : new String[] {"SOFT1", "SOFT2", "5"}) {
			Phone.newGame(9);
			Phone.waitFor("the payment dialog", 2000, () -> SnowGameCanvas.dialogId == 52);
			Phone.tap(key);
			Phone.waitFor("the menu", 5000, () -> SnowGameCanvas.state == 10);
		}
		assertFalse(Phone.midlet.canvas.isPaid(3));
	}

	@Test
	public void paidLevelIsRecordedAndNotAskedAgain() throws Exception
	{
		org.microemu.cldc.sms.Connection.setAccepting(true);
		Phone.newGame(4);
		Phone.waitFor("the payment dialog", 2000, () -> SnowGameCanvas.dialogId == 52);
		Phone.tap("SELECT");
		org.microemu.cldc.sms.Connection.setAccepting(false);
		assertEquals(0, SnowGameCanvas.dialogId);
		assertEquals(20, SnowGameCanvas.state);
		assertEquals(2, RecordStore.openRecordStore("paypoint", true).getRecord(1)[0]);
		Phone.newGame(4);
		for(int tick = 0; tick < 30; tick++) {
			assertFalse("asked again", SnowGameCanvas.dialogId == 52);
			Thread.sleep(35);
		}
	}
}
