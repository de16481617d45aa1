package org.teldafen.dorvitor.ws.soap.server;

/**
 *
 * Describes a message as a single element of a schema
 *
 */
public class MessageStruct {

	/**
	 * Schema is null when the service map gives no schema for this message.
	 */
	private final String mSchema;
	private final String mElement;

	public MessageStruct(String aSchema, String aElement) {
		mSchema = aSchema;
		mElement = aElement;
	}

	public String getSchema() {
		return mSchema;
	}

	public String getElement() {
		return mElement;
	}

}
