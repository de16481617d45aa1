/*
 * Turns a representation carrying an E4X aspect into a string aspect for requests that want a
 * binary stream. The source is fetched as IAspectE4X, its read-only XML is rendered to text, and
 * the response keeps the source's mime type.
 */
package org.teldafen.dorvitor.script.transreptor;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;
import org.teldafen.dorvitor.layer1.representation.StringAspect;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.script.representation.IAspectE4X;

/**
 * Serializes an E4X aspect into a string
 * representation with the same mime type
 */
public class E4XSerializer extends NKFTransreptorImpl
  {
    public boolean supports(IURRepresentation aFrom, Class aTo)
    {
        // Both conditions must hold: the source already has the E4X aspect, and the target is a
        // binary stream type or a subtype of one.
        return
        aFrom.hasAspect(IAspectE4X.class) && IAspectBinaryStream.class.isAssignableFrom(aTo);
    }

    protected void transrepresent(INKFConvenienceHelper context) throws Exception
    {
        IURRepresentation aFrom = context.source(INKFRequestReadOnly.URI_SYSTEM,
                IAspectE4X.class);
        IAspectE4X e4xAspect = (IAspectE4X)aFrom.getAspect(IAspectE4X.class);
        Object e4x = e4xAspect.getReadOnlyXML();
        
        // The text is whatever the XML object's toString returns.
        StringAspect sa = new StringAspect(e4x.toString());
        
        INKFResponse resp = context.createResponseFrom(sa);
        resp.setMimeType(aFrom.getMeta().getMimeType());
        context.setResponse(resp);
    }
}
