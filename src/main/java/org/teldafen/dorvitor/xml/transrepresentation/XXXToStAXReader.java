/*
 * Converts any representation into a StAX reader aspect. It takes the request's system argument,
 * gets a readable byte stream from it, wraps the stream in a StAXReaderAspect and sets that as the
 * response.
 */
package org.teldafen.dorvitor.xml.transrepresentation;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;

import javax.xml.stream.XMLInputFactory;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.xml.representation.IAspectStAXReader;
import org.teldafen.dorvitor.xml.representation.StAXReaderAspect;

public class XXXToStAXReader extends NKFTransreptorImpl {
	
	/**
	 * Only the target type is checked, never the source. Any request for IAspectStAXReader or one
	 * of its supertypes is therefore accepted, so transrepresent must be able to get a byte stream
	 * from any input.
	 */
	public boolean supports(IURRepresentation aFrom, Class aTo) {
		return aTo.isAssignableFrom(IAspectStAXReader.class);
	}
	
	protected void transrepresent(INKFConvenienceHelper context) throws Exception {
		XMLInputFactory.newInstance();
		
		// Get the source representation from the request argument
		IURRepresentation old = context.getThisRequest().getArgumentValue(INKFRequestReadOnly.URI_SYSTEM);
		StAXReaderAspect result = null;
		IAspectReadableBinaryStream rbs = null;
		// A stream aspect the source already holds is reused; otherwise the kernel is asked to
		// convert the source into one.
		if(old.hasAspect(IAspectReadableBinaryStream.class))
	    {
			rbs = (IAspectReadableBinaryStream)old.getAspect(IAspectReadableBinaryStream.class);
	    }
		else
		{
			rbs = (IAspectReadableBinaryStream)context.transrept(old, IAspectReadableBinaryStream.class);
		}
		result = new StAXReaderAspect(rbs);
		INKFResponse resp = context.createResponseFrom(result);
		context.setResponse(resp);
		
	}
}
