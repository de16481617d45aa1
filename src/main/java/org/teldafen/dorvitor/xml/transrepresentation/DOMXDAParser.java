/*
 * Parses a representation that can supply XML as characters or bytes, and returns a new
 * representation carrying the resulting DOM wrapped in a DOMXDAAspect. supports accepts any source
 * with a reader or binary stream aspect when the requested class can hold a DOMXDAAspect.
 * transrepresent then takes one of three input paths and parses through the shared XMLUtils
 * instance. The result's meta is built from the source, and the source's own aspects are added
 * after the parsed one, so the original forms stay available beside the DOM.
 */
package org.teldafen.dorvitor.xml.transrepresentation;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.dorvitor.urii.aspect.IAspectReader;
import com.ten60.dorvitor.util.DorviTorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;

import org.teldafen.dorvitor.layer1.meta.DependencyMeta;
import org.teldafen.dorvitor.layer1.representation.MultiRepresentationImpl;
import org.teldafen.dorvitor.layer1.transrepresentation.SimpleTransreptorImpl;
import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.w3c.dom.Document;

/**
 * Parses a reader or binary stream representation into a DOMXDAAspect
 * representation.
 * 
 */
public class DOMXDAParser extends SimpleTransreptorImpl {
   /**
    * isAssignableFrom holds when aTo is DOMXDAAspect itself or any superclass or interface of it,
    * so a request for a broader aspect type also matches.
    */
   public boolean supports(IURRepresentation aFrom, Class aTo) {
      return (aFrom.hasAspect(IAspectBinaryStream.class) || aFrom
          .hasAspect(IAspectReader.class))
          && aTo.isAssignableFrom(DOMXDAAspect.class);
   }

   /**
    * A reader aspect is preferred, then a readable binary stream, then a plain binary stream. Any
    * failure comes back as a DorviTorException with the original exception as its cause.
    */
   public IURRepresentation transrepresent(IURRepresentation aFrom) throws DorviTorException {
      Document d = null;
      try {
         if (aFrom.hasAspect(IAspectReader.class)) {
            Reader r =
                ((IAspectReader) aFrom.getAspect(IAspectReader.class)).getReader();

            // The context class loader is switched to this class's loader for the parse only, so
            // any lookup made through the context loader during parsing sees this module's
            // classes. The finally block puts the caller's loader back even when parsing throws.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            try {
               d = XMLUtils.getInstance().parse(r);
            } finally {
               Thread.currentThread().setContextClassLoader(cl);
            }
         } else
            if (aFrom.hasAspect(IAspectReadableBinaryStream.class)) {
               IAspectReadableBinaryStream rbs = (IAspectReadableBinaryStream) aFrom
                   .getAspect(IAspectReadableBinaryStream.class);

               // The stream is closed in the outer finally whether parsing succeeds or fails, and
               // only after the class loader has already been restored.
               InputStream is = rbs.getInputStream();
               try {
                  ClassLoader cl = Thread.currentThread().getContextClassLoader();
                  Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                  try {
                     d = XMLUtils.getInstance().parse(is);
                  } finally {
                     Thread.currentThread().setContextClassLoader(cl);
                  }
               } finally {
                  is.close();
               }
            } else {
               // A plain binary stream can only write itself out, so its whole content is first
               // buffered in memory and then parsed from a byte array. The buffer starts at 1024
               // bytes and grows as needed.
               IAspectBinaryStream input =
                   (IAspectBinaryStream) aFrom.getAspect(IAspectBinaryStream.class);
               ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
               input.write(baos);
               ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
               d = XMLUtils.getInstance().parse(bais);
            }

         DOMXDA domXDA = new DOMXDA(d, false);
         // The dependency meta is built from the source representation, which ties the parsed
         // result to the input it came from.
         DependencyMeta meta = new DependencyMeta(aFrom, 64);
         MultiRepresentationImpl mri = new MultiRepresentationImpl(meta, 2);
         // The parsed aspect is added first; addAspectsOf then brings in every aspect the source
         // already had.
         mri.addAspect(new DOMXDAAspect(domXDA));
         mri.addAspectsOf(aFrom);
         return mri;
      } catch (Exception e) {
         DorviTorException e2 = new DorviTorException("Failed to parse xml");
         e2.addCause(e);
         throw e2;
      }
   }
}
