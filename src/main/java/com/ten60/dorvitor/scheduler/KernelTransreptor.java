package com.ten60.dorvitor.scheduler;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.module.ModuleDefinition;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.IURTransreptor;
import com.ten60.dorvitor.urii.URIdentifier;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;
import com.ten60.dorvitor.urii.aspect.IAspectBoolean;
import com.ten60.dorvitor.urii.aspect.IAspectString;
import com.ten60.dorvitor.urrequest.URRequest;
import com.ten60.dorvitor.util.DorviTorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSNodeImpl;
import org.dorvitor.layer1.representation.IDeterminateStringRepresentation;
import org.teldafen.dorvitor.layer1.meta.DependencyMeta;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.representation.BooleanAspect;
import org.teldafen.dorvitor.layer1.representation.ByteArrayAspect;
import org.teldafen.dorvitor.layer1.representation.MultiRepresentationImpl;
import org.teldafen.dorvitor.layer1.representation.StringAspect;
import org.teldafen.dorvitor.layer1.util.Utils;
import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.representation.IAspectDOM;
import org.teldafen.dorvitor.xml.representation.IAspectNodeList;
import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The kernel's own conversions between the basic forms, for both APIs: text (String, IAspectString),
 * bytes (IAspectBinaryStream, byte[], IReadableBinaryStreamRepresentation), XML (IAspectDOM,
 * Document, IHDSNode, node lists) and booleans. XML is parsed from, and serialized to, UTF-8.
 */
public class KernelTransreptor implements IURTransreptor {
   /**
    * Row indexes into ORDER, one for each kind kindOf returns; kindOf gives -1 for an unsupported
    * source.
    */
   private static final int TEXT = 0, BYTES = 1, XML = 2, BOOL = 3;

   /** the forms made, in the order tried for each kind of source */
   private static final Class[][] ORDER = {
           {StringAspect.class, String.class, IDeterminateStringRepresentation.class, ByteArrayRepresentation.class,
                   byte[].class, DOMXDAAspect.class, Document.class, HDSNodeImpl.class, BooleanAspect.class, Boolean.class},
           {ByteArrayAspect.class, StringAspect.class, String.class, IDeterminateStringRepresentation.class, ByteArrayRepresentation.class,
                   byte[].class, DOMXDAAspect.class, Document.class, HDSNodeImpl.class, BooleanAspect.class, Boolean.class},
           {DOMXDAAspect.class, Document.class, HDSNodeImpl.class, StringAspect.class, String.class,
                   IDeterminateStringRepresentation.class, ByteArrayRepresentation.class, byte[].class},
           {BooleanAspect.class, Boolean.class, StringAspect.class, String.class, IDeterminateStringRepresentation.class,
                   ByteArrayRepresentation.class, byte[].class}};

   public void init(ModuleDefinition aModule, Container aContainer) {
   }

   public boolean supports(IURRepresentation aFrom, Class aTo) {
      // False for a source that cannot be classified, and for a requested class that no form in
      // the row satisfies; for example, the boolean row has no XML form.
      return kindOf(aFrom) >= 0 && target(kindOf(aFrom), aTo) != null;
   }

   public IURRepresentation transrepresent(URRequest aRequest) throws DorviTorException {
      // The source arrives as the argument under the system URI.
      IURRepresentation from = aRequest.getArg(new URIdentifier(INKFRequestReadOnly.URI_SYSTEM));
      MultiRepresentationImpl result = new MultiRepresentationImpl(new DependencyMeta(from, 2), 2);
      try {
         // supports must hold first; with kind -1 the ORDER lookup throws, and the exception is
         // wrapped below.
         result.addAspect(make(target(kindOf(from), aRequest.getAspectClass()), from));
      }
      catch (Exception e) {
         throw DorviTorException.wrap("Failed to convert representation", e, aRequest.toString());
      }
      // The new aspect is added before the source's aspects are copied in.
      result.addAspectsOf(from);
      return result;
   }

   private static int kindOf(IURRepresentation aFrom) {
      // Boolean is tested first, so a source that is both boolean and text is treated as boolean.
      if (aFrom.hasAspect(IAspectBoolean.class) || aFrom.hasAspect(Boolean.class)) {
         return BOOL;
      }
      // XML comes before text and bytes, so a representation with both a DOM aspect and a byte
      // aspect is classed as XML.
      if (aFrom.hasAspect(IAspectDOM.class) || aFrom.hasAspect(Document.class) || aFrom.hasAspect(HDSNodeImpl.class)
              || aFrom.hasAspect(IAspectNodeList.class)) {
         return XML;
      }
      if (aFrom.hasAspect(IAspectString.class) || aFrom.hasAspect(String.class)
              || aFrom.hasAspect(IDeterminateStringRepresentation.class)) {
         return TEXT;
      }
      if (aFrom.hasAspect(IAspectBinaryStream.class) || aFrom.hasAspect(byte[].class)
              || aFrom.hasAspect(IReadableBinaryStreamRepresentation.class)) {
         return BYTES;
      }
      return -1;
   }

   private static Class target(int aKind, Class aTo) {
      Class[] order = ORDER[aKind];
      for (int i = 0; i < order.length; i++) {
         // The first form that is aTo or a subtype of it wins, e.g. asking for Object gives
         // StringAspect for a text source and ByteArrayAspect for a byte source.
         if (aTo.isAssignableFrom(order[i])) {
            return order[i];
         }
      }
      return null;
   }

   private static Object make(Class aForm, IURRepresentation aFrom) throws Exception {
      // Each family is built by one conversion helper and then wrapped in the exact form that
      // target chose.
      if (aForm == BooleanAspect.class || aForm == Boolean.class) {
         boolean value = toBoolean(aFrom);
         return aForm == Boolean.class ? Boolean.valueOf(value) : new BooleanAspect(value);
      }
      if (aForm == DOMXDAAspect.class || aForm == Document.class || aForm == HDSNodeImpl.class) {
         Document d = toDocument(aFrom);
         return aForm == Document.class ? d : aForm == HDSNodeImpl.class ? new HDSNodeImpl(d)
                 : new DOMXDAAspect(new DOMXDA(d, false));
      }
      if (aForm == ByteArrayRepresentation.class || aForm == byte[].class || aForm == ByteArrayAspect.class) {
         byte[] b = toBytes(aFrom);
         if (aForm == ByteArrayAspect.class) {
            // The aspect is built from a stream that holds a copy of the bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(b);
            return new ByteArrayAspect(baos);
         }
         return aForm == byte[].class ? b : new ByteArrayRepresentation(b);
      }
      // Any form left at this point is a text form.
      final String s = toText(aFrom);
      if (aForm == IDeterminateStringRepresentation.class) {
         // The interface is implemented by a lambda that returns the captured text.
         return (IDeterminateStringRepresentation) () -> s;
      }
      return aForm == String.class ? s : new StringAspect(s);
   }

   /** the representation as text: XML serialized, bytes as UTF-8 */
   public static String toText(IURRepresentation aFrom) throws Exception {
      // Checked in this order: String, IAspectString, IDeterminateStringRepresentation, booleans
      // as true or false, XML, and finally bytes.
      if (aFrom.hasAspect(String.class)) {
         return (String) aFrom.getAspect(String.class);
      }
      if (aFrom.hasAspect(IAspectString.class)) {
         return ((IAspectString) aFrom.getAspect(IAspectString.class)).getString();
      }
      if (aFrom.hasAspect(IDeterminateStringRepresentation.class)) {
         return ((IDeterminateStringRepresentation) aFrom.getAspect(IDeterminateStringRepresentation.class)).getString();
      }
      if (aFrom.hasAspect(IAspectBoolean.class) || aFrom.hasAspect(Boolean.class)) {
         return Boolean.toString(toBoolean(aFrom));
      }
      if (kindOf(aFrom) == XML) {
         StringWriter sw = new StringWriter();
         // A node list is serialized node by node with no separator, e.g. two elements give
         // <a/><b/>.
         if (aFrom.hasAspect(IAspectNodeList.class)) {
            List nodes = ((IAspectNodeList) aFrom.getAspect(IAspectNodeList.class)).getNodes();
            for (int i = 0; i < nodes.size(); i++) {
               XMLUtils.serialize((Node) nodes.get(i), sw, false);
            }
         }
         else {
            XMLUtils.serialize(toDocument(aFrom), sw, false);
         }
         return sw.toString();
      }
      // Malformed UTF-8 sequences become replacement characters.
      return new String(toBytes(aFrom), StandardCharsets.UTF_8);
   }

   static byte[] toBytes(IURRepresentation aFrom) throws Exception {
      // A byte[] aspect is returned directly.
      if (aFrom.hasAspect(byte[].class)) {
         return (byte[]) aFrom.getAspect(byte[].class);
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      if (aFrom.hasAspect(IAspectBinaryStream.class)) {
         ((IAspectBinaryStream) aFrom.getAspect(IAspectBinaryStream.class)).write(baos);
      }
      else if (aFrom.hasAspect(IReadableBinaryStreamRepresentation.class)) {
         Utils.pipe(((IReadableBinaryStreamRepresentation) aFrom.getAspect(IReadableBinaryStreamRepresentation.class))
                 .getInputStream(), baos);
      }
      else {
         // A source with no byte aspect is turned into text and encoded as UTF-8, e.g. boolean
         // false gives the five bytes of "false".
         return toText(aFrom).getBytes(StandardCharsets.UTF_8);
      }
      return baos.toByteArray();
   }

   private static Document toDocument(IURRepresentation aFrom) throws Exception {
      if (aFrom.hasAspect(IAspectDOM.class)) {
         // An existing DOM is reused instead of reparsing.
         return ((IAspectDOM) aFrom.getAspect(IAspectDOM.class)).getReadOnlyDocument();
      }
      if (aFrom.hasAspect(Document.class)) {
         return (Document) aFrom.getAspect(Document.class);
      }
      if (aFrom.hasAspect(HDSNodeImpl.class)) {
         Node n = ((HDSNodeImpl) aFrom.getAspect(HDSNodeImpl.class)).getDOMNode();
         // For a node inside a document, the whole owning document is returned.
         return n instanceof Document ? (Document) n : n.getOwnerDocument();
      }
      // Node lists are serialized and then parsed again, so together they must form one
      // well-formed document, such as a single root element.
      InputStream is = new ByteArrayInputStream(aFrom.hasAspect(IAspectNodeList.class)
              ? toText(aFrom).getBytes(StandardCharsets.UTF_8) : toBytes(aFrom));
      return XMLUtils.getInstance().parse(is);
   }

   private static boolean toBoolean(IURRepresentation aFrom) throws Exception {
      if (aFrom.hasAspect(IAspectBoolean.class)) {
         return ((IAspectBoolean) aFrom.getAspect(IAspectBoolean.class)).isTrue();
      }
      if (aFrom.hasAspect(Boolean.class)) {
         return ((Boolean) aFrom.getAspect(Boolean.class)).booleanValue();
      }
      String s = toText(aFrom).trim();
      // Only exactly true or false after trimming is accepted; e.g. TRUE or 1 throws
      // IllegalArgumentException, which transrepresent wraps.
      if (!s.equals("true") && !s.equals("false")) {
         throw new IllegalArgumentException("not a boolean: " + s);
      }
      return s.equals("true");
   }
}
