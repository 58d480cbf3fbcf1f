/* Stand-in for the SMS network, a billing service that is not rebuilt here.
 * MicroEmulator's Connector.open("sms://...") looks this class up. Every send
 * is refused as unpaid, unless a test's own call has set it to accept. */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	private static boolean accepting = false;

	/* For tests only: lets payments go through */
	public static void setAccepting(boolean accept)
	{
		accepting = accept;
	}

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		return this;
	}

	public Message newMessage(String type)
	{
		return new TextMessage() {
			// The text is dropped here, while a JSR 120 TextMessage keeps it for getPayloadText.
			public void setPayloadText(String data) {}
		};
	}

	public void send(Message msg) throws IOException
	{
		if(!accepting) throw new IOException("unpaid");
	}

	public void close() {}
}
