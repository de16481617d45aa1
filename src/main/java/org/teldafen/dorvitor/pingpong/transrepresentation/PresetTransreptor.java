package org.teldafen.dorvitor.pingpong.transrepresentation;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.layer1.representation.ByteArrayAspect;
import org.teldafen.dorvitor.pingpong.representation.ConstantsAspect;
import org.teldafen.dorvitor.pingpong.representation.IAspectConstants;

public class PresetTransreptor extends NKFTransreptorImpl {

	/**
	 * && binds tighter than ||, so exactly two pairings are accepted: constants to
	 * ByteArrayAspect, or binary stream to ConstantsAspect.
	 */
	public boolean supports(IURRepresentation aFrom, Class aTo) {
		/*
		 * If the input aspect is IAspectConstants then we can go to a ByteArrayAspect
		 * If the input aspect is IAspectReadableBinaryStream then we will load to a ConstantsAspect
		 */
		return(aFrom.hasAspect(IAspectConstants.class) && aTo.isAssignableFrom(ByteArrayAspect.class) || aFrom.hasAspect(IAspectReadableBinaryStream.class ) && aTo.isAssignableFrom(ConstantsAspect.class));
	}

	protected void transrepresent(INKFConvenienceHelper context) throws Exception {

		/*
		 * IF the target aspect class is a ByteArrayAspect then the input is an IAspectConstants
		 * IF the target aspect class is a ConstantsAspect then the input is an IAspectReadableBinaryStream
		 */
		Class to = context.getThisRequest().getAspectClass();
		// This relies on supports() having accepted the request, so any target other than
		// ByteArrayAspect is treated as the binary-stream case.
		if (to.isAssignableFrom(ByteArrayAspect.class)) {
			// we are going from IAspectConstants to ByteArrayAspect
			/*
			 * load the constants aspect
			 */
			IAspectConstants from = (IAspectConstants)context.sourceAspect(INKFRequestReadOnly.URI_SYSTEM, IAspectConstants.class);
			/*
			 * Dump the IAspectConstants into a Java Properties and serialize it to a ByteArrayAspect
			 */
			Properties p = new Properties();
			Iterator i = from.getNames();
			while (i.hasNext()) {
				// IAspectConstants values can be any Java object, in their preset format
				// they will all be some number of the form ID=12 or ID=3.1415
				// write out using .toString
				String name = (String)i.next();
				String value = from.getValue(name).toString();
				p.setProperty(name, value);
			}
			// output to byte array
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
			// store() writes ISO 8859-1 text with a comment and timestamp header; entry order
			// follows the hashtable, not getNames().
			p.store(baos, "pingpong preset");
			baos.flush();
			/*
			 * Set the transformed aspect into the response
			 */
			INKFResponse resp = context.createResponseFrom(new ByteArrayAspect(baos));
			context.setResponse(resp);
		} else {
			// we are going from ReadableBinaryStream to ConstantsAspect
			/*
			 * Load the input stream into a Java Properties
			 */
			IAspectReadableBinaryStream from = (IAspectReadableBinaryStream)context.sourceAspect(INKFRequestReadOnly.URI_SYSTEM, IAspectReadableBinaryStream.class );
			Properties p = new Properties();
			p.load(from.getInputStream());
			/*
	 		 * Create the constants aspect
	 		 */
			ConstantsAspect aspect = new ConstantsAspect();
			/*
	 		 * now shuffle in the properties from preset format: a value becomes an Integer if the
	 		 * aspect's current value for that ID is an Integer, otherwise a Float
	 		 */
			Enumeration e = p.keys();
			while (e.hasMoreElements()) {
				String name = (String)e.nextElement();
				String value = p.getProperty(name);
				Number n;
				// The type comes from the value the new aspect already holds for this name; if
				// that is null or not an Integer, the text is parsed as a Float.
				if (aspect.getValue(name) instanceof Integer) {
					// Throws NumberFormatException for text such as "3.1415"; the Float branch
					// accepts "12" as 12.0.
					n = new Integer(value);
				} else {
					n = new Float(value);
				}
				aspect.setValue(name, n);
			}
			/*
			 * now just set the aspect into the response
			 */
			INKFResponse resp = context.createResponseFrom(aspect);
			context.setResponse(resp);
		}
	}
}
