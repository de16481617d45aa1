package org.teldafen.dorvitor.xforms.connector;

import java.util.Map;

import org.chiba.xml.xforms.connector.URIResolver;
import org.chiba.xml.xforms.exception.XFormsLinkException;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.xml.representation.IXAspect;
import org.teldafen.dorvitor.xml.util.XMLUtils;

/**
 * Resolver that reads mURI through DorviTor rather than fetching it directly.
 */
public class NKURIResolver implements URIResolver {
   private String mURI;
   private Map mContext;

   public NKURIResolver() {

   }

   /**
    * The NKF helper must be in the context under "org.teldafen.dorvitor.nkf.helper". Any failure,
    * including a null context or helper, is rethrown as XFormsLinkException naming mURI.
    */
   public Object resolve() throws XFormsLinkException {
      try {
         INKFConvenienceHelper context = (INKFConvenienceHelper)mContext.get("org.teldafen.dorvitor.nkf.helper");
         IXAspect xaa = (IXAspect)context.sourceAspect(mURI, IXAspect.class);
         // it's read only immutable so we have to clone
         return XMLUtils.getInstance().safeDeepClone(xaa.getReadOnlyDocument());
      } catch (Exception e) {
         throw new XFormsLinkException(mURI, e, null, null);
      }
   }

   public void setURI(String aURI) {
      mURI = aURI;
   }

   public String getURI() {
      return mURI;
   }

   public Map getContext() {
      return mContext;
   }

   public void setContext(Map aContext) {
      mContext = aContext;
   }
}
