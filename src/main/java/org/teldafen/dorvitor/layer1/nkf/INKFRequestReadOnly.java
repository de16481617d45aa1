package org.teldafen.dorvitor.layer1.nkf;

import com.ten60.dorvitor.urii.IURRepresentation;

/**
 * The request a component is answering. Request types: 1 source, 2 sink, 4 exists, 8 delete.
 */
public interface INKFRequestReadOnly {
   /** names the request's primary representation: the sunk one, or the one a transreptor converts */
   String URI_SYSTEM = "this:system";

   String getURI();

   String getURIWithoutFragment();

   /** the part after '#', or null */
   String getFragment();

   /** TYPE of active:TYPE, or null */
   String getActiveType();

   /** the URI given for the named argument, or null */
   String getArgument(String aName);

   /** the by-value argument keyed by aURI, or null */
   IURRepresentation getArgumentValue(String aURI);

   /** the aspect class wanted, or null for any */
   Class getAspectClass();

   int getRequestType();
}
