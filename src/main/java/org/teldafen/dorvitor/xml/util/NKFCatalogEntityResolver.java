/*
 * Resolves external entities for a SAX parser. It first tries an XML catalog and, when the catalog
 * has no match, fetches the system identifier as a readable byte stream through the kernel
 * context, which is held from construction until cleanup.
 */
package org.teldafen.dorvitor.xml.util;

import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;

import java.io.IOException;

import org.apache.xml.resolver.tools.CatalogResolver;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.NKFException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NKFCatalogEntityResolver implements EntityResolver
{
	private INKFConvenienceHelper mContext;
	private CatalogResolver mResolver;

	public NKFCatalogEntityResolver(INKFConvenienceHelper aContext)
	{
		mContext = aContext;
		mResolver = new CatalogResolver();
	}

	/**
	 * Drops the context. The fallback in resolveEntity dereferences it, so call this only once
	 * parsing is finished.
	 */
	public void cleanup()
	{
		mContext = null;
	}

	@Override
	public InputSource resolveEntity(String aPublicId, String systemId) throws SAXException, IOException
	{
		InputSource res = mResolver.resolveEntity(aPublicId, systemId);
		// other ways to resolve the request
		if(res == null)
		{
			try
			{
				IAspectReadableBinaryStream aspect = (IAspectReadableBinaryStream) mContext.sourceAspect(systemId, IAspectReadableBinaryStream.class);
				// The parser gets the bytes and detects the encoding itself.
				res = new InputSource(aspect.getInputStream());
			}
			catch (NKFException e)
			{
				// Kernel failures become an IOException with the original as its cause, since that
				// is the checked type EntityResolver allows.
				IOException e2 = new IOException("Resource " + systemId + " could not be resolved");
				e2.initCause(e);
				throw e2;
			}
		}
		return res;
	}
}
