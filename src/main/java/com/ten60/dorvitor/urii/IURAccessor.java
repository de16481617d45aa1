package com.ten60.dorvitor.urii;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

/**
 * An endpoint that answers requests for the URIs a module maps to it. A null result means the
 * endpoint answers later through Scheduler.receiveAsyncResult.
 */
public interface IURAccessor {
   void init(ModuleDefinition aModule, Container aContainer);

   IURRepresentation requestResource(URRequest aRequest) throws DorviTorException;
}
