package org.dorvitor.xml.util;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;

/**
 * The kernel entity resolver for an endpoint of the newer API.
 */
public class NKFEntityResolver extends org.teldafen.dorvitor.xml.util.NKFEntityResolver {
   public NKFEntityResolver(INKFRequestContext aContext) throws NKFException {
      super((INKFConvenienceHelper) aContext.getKernelContext());
   }
}
