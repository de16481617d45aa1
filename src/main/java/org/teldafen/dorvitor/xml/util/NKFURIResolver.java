/*
 * Lets an XSLT processor load stylesheets and documents through the kernel context. resolve makes
 * the href absolute where it can and fetches the resource. It returns a DOM source when one
 * exists, then a readable stream, then an in-memory copy of a writable stream, and finally a
 * stream the kernel converts to on request.
 */
package org.teldafen.dorvitor.xml.util;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.NKFException;
import org.teldafen.dorvitor.xml.representation.IAspectDOM;

public class NKFURIResolver implements URIResolver
{
	private INKFConvenienceHelper mContext;

	public NKFURIResolver(INKFConvenienceHelper aContext)
	{
		mContext = aContext;
	}

	public void cleanup()
	{
		mContext = null;
	}

	public Source resolve(String aHref, String aBase) throws TransformerException
	{
		try
		{
			//resolve a relative URI against the current working URI, if there is one
			URI resource = URI.create(aHref);
			// For example, "style.xsl" with a context URI of "file:/a/b/main.xsl" becomes
			// "file:/a/b/style.xsl"; without a context URI the href is passed on unchanged.
			if (!resource.isAbsolute())
			{
				if (mContext.getCWU() != null)
				{
					resource = URI.create(mContext.getCWU()).resolve(resource);
				}
			}
			IURRepresentation resourceRep = mContext.source(resource.toString());

			Source result;
			// Reusing the DOM aspect means the resource is not parsed again.
			if (resourceRep.hasAspect(IAspectDOM.class))
			{
				IAspectDOM doma = (IAspectDOM) resourceRep.getAspect(IAspectDOM.class);
				result = new DOMSource(doma.getReadOnlyDocument());
			}
			else if (resourceRep.hasAspect(IAspectReadableBinaryStream.class))
			{
				IAspectReadableBinaryStream rbs = (IAspectReadableBinaryStream) resourceRep.getAspect(IAspectReadableBinaryStream.class);
				result = new StreamSource(rbs.getInputStream());
			}
			else if (resourceRep.hasAspect(IAspectBinaryStream.class))
			{
				// This aspect can only write into a stream, so the whole content is buffered in
				// memory; the 2048-byte buffer grows as needed.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
				IAspectBinaryStream bs = (IAspectBinaryStream) resourceRep.getAspect(IAspectBinaryStream.class);
				bs.write(baos);
				result = new StreamSource(new ByteArrayInputStream(baos.toByteArray()));
			}
			else
			{
				// As a last resort, ask the kernel to convert the resolved URI into a readable
				// stream.
				IAspectReadableBinaryStream rbs = (IAspectReadableBinaryStream) mContext.sourceAspect(resource.toString(), IAspectReadableBinaryStream.class);
				result = new StreamSource(rbs.getInputStream());
			}
			return result;
		}
		catch (NKFException e)
		{
			// Kernel and I/O failures are rethrown as TransformerException with the cause kept. A
			// malformed href makes URI.create throw an unchecked exception that is not wrapped
			// here.
			TransformerException e2 = new TransformerException("Resource " + aHref + " could not be resolved");
			e2.initCause(e);
			throw e2;
		}
		catch (IOException e)
		{
			TransformerException e2 = new TransformerException("Resource " + aHref + " could not be resolved");
			e2.initCause(e);
			throw e2;
		}
	}
}
