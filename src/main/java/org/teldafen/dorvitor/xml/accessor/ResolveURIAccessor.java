/*
 * Reads a URI from the root text of the operand and of the operator. "resolveURI" resolves the
 * relative operand against the absolute operator, and "relativizeURI" relativizes the absolute
 * operand against it; any other type throws. With no param, the result is a new document whose uri
 * root holds the URI. With a param, the new URI is appended to its URI list, so chained calls
 * build up that list.
 */
package org.teldafen.dorvitor.xml.accessor;

import com.ten60.dorvitor.urii.IURRepresentation;

import java.net.URI;

import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xahelper.XAccessor;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnly;

public class ResolveURIAccessor extends XAccessor {
	public ResolveURIAccessor() {
		declareArgument("operand", true, true);
		declareArgument("operator", true, true);
		declareArgument("param", false, false);
	}

	public IURRepresentation source(XAHelper aHelper) throws Exception {
		String type = aHelper.getType();
		IXDAReadOnly opd = aHelper.getOperand().getXDA();
		IXDAReadOnly opt = aHelper.getOperator().getXDA();
		// URI.create throws IllegalArgumentException when the text is not valid URI syntax.
		URI opduri = URI.create(opd.getText("/*", true));
		URI base = URI.create(opt.getText("/*", true));
		if(type.equals("resolveURI")) {
			if(base.isAbsolute()) {
				if(!opduri.isAbsolute()) {
					opduri = base.resolve(opduri);
				} else {
					throw new Exception("Operand must be relative canonical URI to resolve against operator");
				}
			} else {
				throw new Exception("Operator must be absolute canonical URI to resolve operand");
			}
		} else if(type.equals("relativizeURI")) {
			if(base.isAbsolute()) {
				if(opduri.isAbsolute()) {
					// For example, base file:/a/ and operand file:/a/b give b; if the base path is
					// not a prefix, java.net.URI returns the operand unchanged.
					opduri = base.relativize(opduri);
				} else {
					throw new Exception("Operand must be absolute canonical URI to relativize against operator");
				}
			} else {
				throw new Exception("Operator must be absolute canonical URI to relativize operand");
			}
		} else {
			throw new Exception("Unsupported accessor type");
		}
		DOMXDA result;
		if(!aHelper.hasParameter()) {
			// A Currying invocation
			result = curryize(opduri);
		} else {
			// A chain invocation
			DOMXDA param = new DOMXDA(aHelper.getParameter().getReadOnlyDocument());
			// A single /uri root is turned into /uris: its text is saved, the element is cleared
			// and renamed, and the saved text is added back as the first uri child.
			if(param.isTrue("/uri")) {
				String existinguri = param.getText("/uri", true);
				param.setText("/uri", "");
				param.rename("/uri", "uris");
				param.appendPath("/uris", "uri", existinguri);
			}
			if(param.isTrue("/uris")) {
				param.appendPath("/uris", "uri", opduri.toString());
			} else {
				throw new Exception("Parameter must have /uris  root");
			}
			result = new DOMXDA(param.toDOM(), false);
		}
		return DOMXDAAspect.create(aHelper.getDependencyMeta("text/xml", 4), result);
	}

	private DOMXDA curryize(URI aURI) throws Exception {
		DOMXDA xda = new DOMXDA(XMLUtils.getInstance().newDocument(),false);
		xda.appendPath("/","uri",aURI.toString());
		return xda;
	}
}
