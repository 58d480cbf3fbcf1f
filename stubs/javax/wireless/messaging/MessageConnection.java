/* Stand-in for the JSR 120 (Wireless Messaging API) interface, which no registry serves. */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Only these two methods are declared, while JSR 120's MessageConnection also has receive,
 * numberOfSegments and setMessageListener.
 */
public interface MessageConnection extends Connection
{
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
