package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestResponseFields;

/**
 * The response an endpoint is building. Expiry: EXPIRY_ALWAYS (0), EXPIRY_NEVER (1) or
 * EXPIRY_FUNCTION (6) with a function.
 */
public interface INKFResponse extends INKFResponseReadOnly {
   int EXPIRY_ALWAYS = 0;
   int EXPIRY_NEVER = 1;
   int EXPIRY_FUNCTION = 6;

   void setMimeType(String aMimeType);

   void setHeader(String aName, Object aValue);

   void setHeaders(IRequestResponseFields aHeaders);

   void setExpiry(int aType);

   void setExpiry(int aType, INKFExpiryFunction aFunction);
}
