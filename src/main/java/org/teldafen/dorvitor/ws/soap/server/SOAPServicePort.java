package org.teldafen.dorvitor.ws.soap.server;

/**
 * Mutable holder for one port's configuration, filled through setters by the SOAPServiceMap
 * transreptor and read by SOAPServer when it dispatches a request.
 */
public class SOAPServicePort {
	
	/**
	 * Defaults to document mode, so a port is served by SOAPServer's document path unless its
	 * configuration sets type rpc.
	 */
	private boolean mSOAPDocumentMode = true;
	private String mEndpoint;
	/**
	 * Empty rather than null, so a port configured without an action holds the same value
	 * SOAPServer uses when a request has no action.
	 */
	private String mAction = "";
	/**
	 * Base URI of the internal service that SOAPServer calls for document-mode ports; the
	 * transreptor rejects a port without it.
	 */
	private String mInternal;
	private MessageStruct mMessageIn;
	private MessageStruct mMessageOut;
	private String mClassname;
	private String mDoc;
	private String mName;

	public String getEndpoint() {
		return mEndpoint;
	}
	public void setEndpoint(String aEndpoint) {
		mEndpoint = aEndpoint;
	}
	public String getAction() {
		return mAction;
	}
	public void setAction(String aAction) {
		mAction = aAction;
	}
	public String getInternal() {
		return mInternal;
	}
	public void setInternal(String aInternal) {
		mInternal = aInternal;
	}
	public MessageStruct getMessageIn() {
		return mMessageIn;
	}
	public void setMessageIn(MessageStruct aMessageIn) {
		mMessageIn = aMessageIn;
	}
	public MessageStruct getMessageOut() {
		return mMessageOut;
	}
	public void setMessageOut(MessageStruct aMessageOut) {
		mMessageOut = aMessageOut;
	}
	public String getClassname() {
		return mClassname;
	}
	public void setClassname(String aClassname) {
		mClassname = aClassname;
	}
	public String getDoc() {
		return mDoc;
	}
	public void setDoc(String aDoc) {
		mDoc = aDoc;
	}
	public String getName() {
		return mName;
	}
	public void setName(String aName) {
		mName = aName;
	}
	public boolean isDocMode() {
		return mSOAPDocumentMode;
	}
	public void setDocMode(boolean aBoolean) {
		mSOAPDocumentMode = aBoolean;
	}
	
}
