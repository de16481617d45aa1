package org.teldafen.dorvitor.script.transreptor;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectString;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.layer1.util.SuperStackClassLoader;
import org.teldafen.dorvitor.script.representation.IScriptEngine;
import org.teldafen.dorvitor.xml.representation.IAspectJDOM;
import org.teldafen.dorvitor.xml.representation.IAspectXDA;
import org.teldafen.dorvitor.xml.representation.IAspectXmlObject;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnly;

/**
 * Transreptor that turns script source into a parsed IScriptEngine of the requested class.
 */
public class ScriptCompiler extends NKFTransreptorImpl {

    /**
     * Accepts IScriptEngine itself or any subtype as the target.
     */
    public boolean supports(IURRepresentation aFrom, Class aTo) {
        if(iScriptEngineClass == null) {
            iScriptEngineClass = org.teldafen.dorvitor.script.representation.IScriptEngine.class;
        }
        return (iScriptEngineClass.isAssignableFrom(aTo));
    }

    public void transrepresent(INKFConvenienceHelper context) throws Exception {
        IURRepresentation aFrom = context.source(INKFRequestReadOnly.URI_SYSTEM);
        String script;
        String mime = aFrom.getMeta().getMimeType();

        // Source counts as XML by MIME type or when it already has an XDA, XmlObject or JDOM
        // aspect.
        if(mime.equals("text/xml") || mime.equals("application/xml")
            || aFrom.hasAspect(iAspectXDAClass == null ? iAspectXDAClass = IAspectXDA.class : iAspectXDAClass)
            || aFrom.hasAspect(iAspectXmlObjectClass == null ? iAspectXmlObjectClass = IAspectXmlObject.class : iAspectXmlObjectClass)
            || aFrom.hasAspect(iAspectJDOMClass == null ? iAspectJDOMClass = IAspectJDOM.class : iAspectJDOMClass)) {
            // Converted to XDA only when that aspect is missing, so an existing XDA is reused.
            if(!aFrom.hasAspect(iAspectXDAClass == null ? iAspectXDAClass = IAspectXDA.class : iAspectXDAClass)) {
                aFrom = context.source(INKFRequestReadOnly.URI_SYSTEM, iAspectXDAClass == null ? iAspectXDAClass = IAspectXDA.class : iAspectXDAClass);
            }
            IXDAReadOnly from = ((IAspectXDA) aFrom.getAspect(iAspectXDAClass == null ? iAspectXDAClass = IAspectXDA.class : iAspectXDAClass)).getXDA();
            // The script is the text of the document's context node.
            script = from.getText(".", false);
        }  else {
            // Anything else is read as a string, converted only if no string aspect exists.
            if(!aFrom.hasAspect( iAspectStringClass == null ? iAspectStringClass = IAspectString.class : iAspectStringClass)) {
                aFrom = context.source(INKFRequestReadOnly.URI_SYSTEM, iAspectStringClass == null ? iAspectStringClass = IAspectString.class : iAspectStringClass);
            }
            script = ((IAspectString) aFrom.getAspect(iAspectStringClass == null ? iAspectStringClass = IAspectString.class : iAspectStringClass)).getString();
        }

        // The requested aspect class, for example JRubyEngine, is instantiated, so it needs an
        // accessible no-argument constructor.
        IScriptEngine engine = (IScriptEngine) context.getThisRequest().getAspectClass().newInstance();

        SuperStackClassLoader cl = new SuperStackClassLoader(context.getKernelHelper().getThisKernelRequest());
        // Parsing happens here, once per transreption, not per execution.
        engine.initialise(script, context, cl);

        INKFResponse response = context.createResponseFrom(engine);
        response.setCreationCost(8);
        context.setResponse(response);
    }

    /**
     * Class references are filled on first use; concurrent first uses only assign the same class.
     */
    static private Class iScriptEngineClass;
    static private Class iAspectXDAClass;
    static private Class iAspectXmlObjectClass;
    static private Class iAspectJDOMClass;
    static private Class iAspectStringClass;
}
