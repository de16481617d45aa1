package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestResponseFields;

/**
 * A response: its representation object and its headers.
 */
public interface INKFResponseReadOnly {
   Object getRepresentation();

   IRequestResponseFields getHeaders();
}
