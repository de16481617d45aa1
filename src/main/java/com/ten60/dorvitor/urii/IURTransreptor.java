package com.ten60.dorvitor.urii;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

/**
 * Converts a representation into one holding the requested aspect class. The request carries the
 * representation to convert as its URI_SYSTEM argument and the wanted class as its aspect class.
 */
public interface IURTransreptor {
   void init(ModuleDefinition aModule, Container aContainer);

   boolean supports(IURRepresentation aFrom, Class aTo);

   IURRepresentation transrepresent(URRequest aRequest) throws DorviTorException;
}
