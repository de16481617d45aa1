package org.teldafen.dorvitor.xml.xahelper;

import com.ten60.dorvitor.urii.IURMeta;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.util.DorviTorException;

import java.net.URI;

import org.teldafen.dorvitor.xml.representation.IXAspect;

/**
 * What an XAccessor reads its arguments through: operand, operator and param are the usual ones.
 */
public interface XAHelper {
   /** the URI given for the argument, or null */
   URI getURI(String aArgument) throws DorviTorException;

   IURRepresentation getResource(URI aURI, Class aAspectClass) throws DorviTorException;

   IXAspect getXResource(URI aURI) throws DorviTorException;

   void setResource(URI aURI, IURRepresentation aRepresentation) throws DorviTorException;

   IXAspect getOperand() throws DorviTorException;

   IURRepresentation getOperand(Class aAspectClass) throws DorviTorException;

   IXAspect getOperator() throws DorviTorException;

   IURRepresentation getOperator(Class aAspectClass) throws DorviTorException;

   IXAspect getParameter() throws DorviTorException;

   boolean hasParameter() throws DorviTorException;

   /** the active type the accessor was called as */
   String getType();

   /** meta of a result depending on every resource read so far */
   IURMeta getDependencyMeta(String aMimeType, int aCost);

   URI getCurrentWorkingURI();
}
