/*
 * Turns an operand whose root element is named `java` into the string that `Java2XHTML.convert`
 * produces from the root's text. `source` reads that text, runs the conversion, and wraps the
 * result as the single aspect of a representation. Any other root raises an exception.
 */
package org.teldafen.dorvitor.mod_docxter_legacy;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURMeta;
import com.ten60.dorvitor.urii.IURRepresentation;

import java.io.StringReader;

import org.teldafen.dorvitor.layer1.representation.MonoRepresentationImpl;
import org.teldafen.dorvitor.layer1.representation.StringAspect;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xahelper.XAccessor;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnly;

public class SimpleJava2XHTMLAccessor extends XAccessor
{

    public SimpleJava2XHTMLAccessor()
    {
        declareArgument("operand", true, true);
    }

    public IURRepresentation source(XAHelper aHelper) throws Exception
    {
        IXDAReadOnly opd = aHelper.getOperand().getXDA();
        // The XPath test is evaluated against the operand's root, so it checks the name of the
        // root element itself.
        if (opd.isTrue("name()='java'"))
        {
            // The text of the root node, ".", is used as the Java source fed to the converter.
            String src = opd.getText(".", false);
            IURMeta meta = aHelper.getDependencyMeta("text/xml", 4);
            String converted = Java2XHTML.convert(new StringReader(src));
            IURAspect aspect = new StringAspect(converted);
            return new MonoRepresentationImpl(meta, aspect);
        }
        else
        {
            throw new Exception("Operand must be a canonical java document with root /java");
        }
    }
}
