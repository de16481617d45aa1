package org.dorvitor.layer0.nkf;

import com.ten60.dorvitor.util.DorviTorException;

/**
 * A failure reported to or by an endpoint of the newer API.
 */
public class NKFException extends DorviTorException {
   public NKFException(String aId) {
      super(aId);
   }

   public NKFException(String aId, String aMessage, String aLocation) {
      super(aId, aMessage, aLocation);
   }
}
