/*
 * Declares one required operand and marks itself thread-safe, but every call to source ends in an
 * exception.
 */
package org.teldafen.dorvitor.xml.accessor;

import com.ten60.dorvitor.urii.IURRepresentation;

import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xahelper.XAccessor;

public class FragmentAccessor extends XAccessor {

	public FragmentAccessor() {
		declareArgument("operand", true, true);
		declareThreadSafe();
	}

	protected IURRepresentation source(XAHelper aHelper) throws Exception {
		throw new Exception("Broken Fragmentor!!!!!!");
	}
}
