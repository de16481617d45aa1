package org.dorvitor.urii;

/**
 * A space that is a module: its identity URI and version.
 */
public interface ISpaceWithIdentity extends ISpace {
   Object getIdentifier();

   Object getVersion();
}
