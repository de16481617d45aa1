/*
 * Base class for a transreptor whose conversion needs only the source representation. It pulls the
 * argument named by INKFRequestReadOnly.URI_SYSTEM from the request and passes it to the
 * subclass's transrepresent(IURRepresentation).
 */
package org.teldafen.dorvitor.layer1.transrepresentation;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.IURTransreptor;
import com.ten60.dorvitor.urii.URIdentifier;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;

/**
 * A transreptor that converts one representation into another without issuing requests.
 */
public abstract class SimpleTransreptorImpl implements IURTransreptor {
   /**
    * Keeps no module or container, because no requests are issued.
    */
   public void init(ModuleDefinition aModule, Container aContainer) {
   }

   public abstract boolean supports(IURRepresentation aFrom, Class aTo);

   public abstract IURRepresentation transrepresent(IURRepresentation aFrom) throws DorviTorException;

   public IURRepresentation transrepresent(URRequest aRequest) throws DorviTorException {
      // The request is used only to fetch this one argument; the subclass never sees the request
      // itself.
      return transrepresent(aRequest.getArg(new URIdentifier(INKFRequestReadOnly.URI_SYSTEM)));
   }
}
