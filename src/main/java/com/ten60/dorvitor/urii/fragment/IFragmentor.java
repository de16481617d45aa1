package com.ten60.dorvitor.urii.fragment;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

/**
 * Answers a request for a URI with a #fragment; its first argument is the whole resource.
 */
public interface IFragmentor {
   void init(ModuleDefinition aModule, Container aContainer);

   boolean matches(URRequest aRequest);

   IURRepresentation fragment(URRequest aRequest) throws DorviTorException;
}
