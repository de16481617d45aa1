package org.dorvitor.layer0.nkf;

/**
 * The request an endpoint is answering. Verbs: 1 source, 2 sink, 4 exists, 8 delete, 256 meta.
 */
public interface INKFRequestReadOnly {
   int getVerb();

   String getIdentifier();

   /** the URI given for the named argument, or null */
   String getArgumentValue(String aName);

   boolean argumentExists(String aName);

   /** the representation sunk by a sink request, or the one a transreptor converts */
   INKFResponseReadOnly getPrimaryAsResponse();
}
