package org.teldafen.dorvitor.xml.xahelper;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

import java.net.URI;
import java.util.Map;

/**
 * More of XAHelper: the kernel request, and requests that carry representations by value.
 */
public interface XAHelperExtra extends XAHelper {
   URRequest getRequest();

   /** sources aURI with aValues (URI to representation) passed by value */
   IURRepresentation requestResourceWithValues(URI aURI, Class aAspectClass, Map aValues) throws DorviTorException;
}
