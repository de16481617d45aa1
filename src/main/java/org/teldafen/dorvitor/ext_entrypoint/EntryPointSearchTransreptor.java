/*
 * Converts a representation into an EntryPointSearchAspect: it reads the request's primary
 * representation as an XML aspect and wraps that aspect's XDA document.
 */
package org.teldafen.dorvitor.ext_entrypoint;

import com.ten60.dorvitor.urii.IURRepresentation;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.xml.representation.IXAspect;

/**
 * Turns an entry points XML document into an EntryPointSearchAspect.
 */
public class EntryPointSearchTransreptor extends NKFTransreptorImpl
{
    public boolean supports(IURRepresentation aFrom, Class aTo)
    {
        // True for EntryPointSearchAspect itself and for any class or interface it extends or
        // implements, such as IURAspect; aFrom is never looked at.
        return aTo.isAssignableFrom(EntryPointSearchAspect.class);
    }

    protected void transrepresent(INKFConvenienceHelper aContext) throws Exception
    {
        // URI_SYSTEM names the representation being converted, so this reads the input that is to
        // be turned into the aspect.
        IXAspect doc = (IXAspect) aContext.sourceAspect(INKFRequestReadOnly.URI_SYSTEM, IXAspect.class);
        aContext.createResponseFrom(new EntryPointSearchAspect(doc.getXDA()));
    }
}
