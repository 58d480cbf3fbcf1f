/* Stand-in for the JSR 120 (Wireless Messaging API) interface, which no registry serves. */
package javax.wireless.messaging;

/**
 * JSR 120's TextMessage also declares getPayloadText, which is missing here.
 */
public interface TextMessage extends Message
{
	void setPayloadText(String data);
}
