package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

/**
 * One level of the scope a request was made in: the space at that level and the level above.
 * A durable level stands for the kernel's own resolution, not a module.
 */
public interface IRequestScopeLevel {
   ISpace getSpace();

   IRequestScopeLevel getParent();

   boolean isDurable();
}
