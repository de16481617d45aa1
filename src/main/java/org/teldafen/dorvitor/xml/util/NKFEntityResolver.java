/*
 * Resolves each external entity for a SAX parser by fetching its system identifier as a readable
 * byte stream through the kernel context, with no catalog lookup; the public identifier plays no
 * part.
 */
package org.teldafen.dorvitor.xml.util;

import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;

import java.io.IOException;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.NKFException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NKFEntityResolver implements EntityResolver
{
	private INKFConvenienceHelper mContext;

	public NKFEntityResolver(INKFConvenienceHelper aContext)
	{
		mContext = aContext;
	}

	/**
	 * resolveEntity dereferences the context, so it must not run after this.
	 */
	public void cleanup()
	{
		mContext = null;
	}

	public InputSource resolveEntity(String aPublicId, String systemId) throws SAXException, IOException
	{
		InputSource res = null;
		try
		{
			IAspectReadableBinaryStream aspect = (IAspectReadableBinaryStream) mContext.sourceAspect(systemId, 
																			IAspectReadableBinaryStream.class);
			// The parser gets the bytes and detects the encoding itself.
			res = new InputSource(aspect.getInputStream());
		}
		catch (NKFException e)
		{
			// The kernel error is kept as the cause, inside the IOException the interface
			// declares.
			IOException e2 = new IOException("Resource " + systemId + " could not be resolved");
			e2.initCause(e);
			throw e2;
		}
		return res;
	}
}
