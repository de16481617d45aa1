package org.teldafen.dorvitor.layer1.nkf;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURRepresentation;

/**
 * The helper handed to components, with shortcuts for aspects.
 */
public interface INKFConvenienceHelper extends INKFBasicHelper {
   IURAspect sourceAspect(String aURI, Class aAspectClass) throws NKFException;

   void sinkAspect(String aURI, IURAspect aAspect) throws NKFException;

   /** converts aFrom into aAspectClass with the registered transreptors */
   IURAspect transrept(IURRepresentation aFrom, Class aAspectClass) throws NKFException;
}
