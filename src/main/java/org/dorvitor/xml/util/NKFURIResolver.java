package org.dorvitor.xml.util;

import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;

/**
 * The kernel URI resolver for an endpoint of the newer API: a relative href that comes with a base
 * resolves against that base, other relative hrefs against the context's current working URI.
 */
public class NKFURIResolver extends org.teldafen.dorvitor.xml.util.NKFURIResolver {
   public NKFURIResolver(INKFRequestContext aContext) throws NKFException {
      super((INKFConvenienceHelper) aContext.getKernelContext());
   }

   public Source resolve(String aHref, String aBase) throws TransformerException {
      boolean based = aBase != null && !URI.create(aHref).isAbsolute();
      return super.resolve(based ? NKFHelperImpl.resolve(aBase, aHref) : aHref, aBase);
   }
}
