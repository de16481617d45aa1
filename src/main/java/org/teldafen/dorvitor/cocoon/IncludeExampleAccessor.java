package org.teldafen.dorvitor.cocoon;

import com.ten60.dorvitor.urii.IURRepresentation;

import org.apache.cocoon.transformation.IncludeTransformer;
import org.teldafen.dorvitor.layer1.representation.MonoRepresentationImpl;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xahelper.XAccessor;

/**
 * Example: Cocoon's IncludeTransformer over the operand, with the optional param and configuration
 * arguments; each i:include element is replaced by the resource it names.
 */
public class IncludeExampleAccessor extends XAccessor {

    public IncludeExampleAccessor() {
        declareArgument("operand", true, true);
        declareArgument("param", false, true);
        declareArgument("configuration", false, true);
    }

    protected IURRepresentation source(XAHelper aHelper) throws Exception {
        return new MonoRepresentationImpl(aHelper.getDependencyMeta("text/xml", 4), new TransformerSAXAspect(new IncludeTransformer(), aHelper));
    }
}
