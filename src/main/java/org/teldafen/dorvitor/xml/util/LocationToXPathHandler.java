/*
 * Maps parser positions in an XML document to XPath strings by replaying SAX events against an
 * already built DOM of the same document. Register line:column pairs before parsing, parse with
 * this handler, then read the paths back with getXPathForLocation. A DOM pointer moves in step
 * with element starts and ends; at each registered position, the XMLUtils path of the pointer is
 * stored.
 */
package org.teldafen.dorvitor.xml.util;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class LocationToXPathHandler implements ContentHandler {

	/**
	 * A registered position maps to "" until it is matched, then to its XPath. A lookup gives null
	 * for a position never registered and "" for one registered but never reached.
	 */
	private HashMap mHashMap;
	private Node pointer;
	private Document mDoc;

	private Locator mLocator;

	public LocationToXPathHandler(Document aDoc)
	{
		mDoc = aDoc;
		pointer = mDoc;
		mHashMap = new HashMap();
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		testLocation();
		// Moves to the next sibling element, skipping text and other nodes, or climbs to the
		// parent when none is left, so the next tag meets its own element.
		Node newpointer = pointer.getNextSibling();
		while (newpointer != null && newpointer.getNodeType() != Node.ELEMENT_NODE)
		{
			newpointer = newpointer.getNextSibling();
		}
		if(newpointer == null)
		{
			newpointer = pointer.getParentNode();
			if(newpointer == null)
			{
				newpointer = mDoc;
			}
		}
		pointer = newpointer;
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
		mLocator = locator;
	}

	public void skippedEntity(String name) throws SAXException {
	}

	public void startDocument() throws SAXException {
		pointer = mDoc.getDocumentElement();
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		testLocation();
		// Descends to the first element child. For an element with no element children the pointer
		// stays, so its end tag still records that element.
		Node newpointer = pointer.getFirstChild();
		while (newpointer != null && newpointer.getNodeType() != Node.ELEMENT_NODE)
		{
			newpointer = newpointer.getNextSibling();
		}

		if(newpointer != null)
		{
			pointer = newpointer;
		}
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	public void addLocatorTest(int aLine, int aColumn) {
		mHashMap.put(new LocatorTest(aLine, aColumn), "");
	}

	public void addLocatorTest(String location) {
		String[] s = location.split(":");
		int aLine = Integer.parseInt(s[0]);
		int aColumn = Integer.parseInt(s[1]);
		mHashMap.put(new LocatorTest(aLine, aColumn), "");
	}

	public String getXPathForLocation(int aLine, int aColumn) {
		LocatorTest lt = new LocatorTest(aLine, aColumn);
		return (String) mHashMap.get(lt);
	}

	public String getXPathForLocation(String location) {
		String[] s = location.split(":");
		int aLine = Integer.parseInt(s[0]);
		int aColumn = Integer.parseInt(s[1]);
		LocatorTest lt = new LocatorTest(aLine, aColumn);
		return (String) mHashMap.get(lt);
	}

	private void testLocation() {
		LocatorTest lt = new LocatorTest(mLocator.getLineNumber(),
				mLocator.getColumnNumber());
		// Only keys the caller registered are filled; every other position is ignored.
		if (mHashMap.get(lt) != null) {
			mHashMap.put(lt, XMLUtils.getInstance().getPathFor(pointer));
		}
	}

	private class LocatorTest {
		public int mLine;
		public int mCol;

		public LocatorTest(int aLine, int aCol) {
			mLine = aLine;
			mCol = aCol;
		}

		public boolean equals(Object aOther) {
			LocatorTest lt = (LocatorTest) aOther;
			return (lt.mCol == mCol && lt.mLine == mLine);
		}

		public int hashCode() {
			return mLine * 100 + mCol;
		}
	}

}
