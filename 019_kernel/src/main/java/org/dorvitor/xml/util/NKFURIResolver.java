package org.dorvitor.xml.util;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;

/**
 * The kernel URI resolver for an endpoint of the newer API: relative hrefs resolve against the
 * context's current working URI.
 */
public class NKFURIResolver extends org.teldafen.dorvitor.xml.util.NKFURIResolver {
   public NKFURIResolver(INKFRequestContext aContext) throws NKFException {
      super((INKFConvenienceHelper) aContext.getKernelContext());
   }
}
