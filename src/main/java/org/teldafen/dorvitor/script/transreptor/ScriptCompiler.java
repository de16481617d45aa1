package org.teldafen.dorvitor.script.transreptor;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;
import com.ten60.dorvitor.urii.aspect.IAspectString;
import com.ten60.dorvitor.util.DorviTorException;

import org.mozilla.javascript.EvaluatorException;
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
 * Compiles the source scripts
 * within this module
 * 
 *
 */
public class ScriptCompiler extends NKFTransreptorImpl
  {
    /**
     * Accepts XDA or binary-stream sources, and only targets that are IScriptEngine or a subtype
     * of it.
     */
    public boolean supports(IURRepresentation aFrom, Class aTo)
    {
        return
        (aFrom.hasAspect(IAspectXDA.class) ||
        aFrom.hasAspect(IAspectBinaryStream.class))
            && IScriptEngine.class.isAssignableFrom(aTo);
    }


    public void transrepresent(INKFConvenienceHelper context) throws Exception
    {
        IURRepresentation aFrom = context.source(INKFRequestReadOnly.URI_SYSTEM);
        
        //compile errors are reported as a DorviTorException
        try
        {
            String script;
            String mime = aFrom.getMeta().getMimeType();
            // An XML mime type or an existing XDA, XmlObject or JDOM aspect sends the source down
            // the XML path; everything else is read as plain text.
            if(mime.equals("text/xml") || mime.equals("application/xml") || aFrom.hasAspect(IAspectXDA.class)
                || aFrom.hasAspect(IAspectXmlObject.class)
                || aFrom.hasAspect(IAspectJDOM.class))
            {
                // XML declared by mime type alone is re-sourced so that an XDA aspect is present
                // before getAspect.
                if(!aFrom.hasAspect(IAspectXDA.class))
                {
                    aFrom = context.source(INKFRequestReadOnly.URI_SYSTEM,
                            IAspectXDA.class);
                }
                IXDAReadOnly from = ((IAspectXDA)aFrom
                        .getAspect(IAspectXDA.class)).getXDA();
                // The script is the text of the context node, so it can be embedded in an XML
                // document.
                script = from.getText(".", false);
            }
            else
            {
                // Sources lacking a string aspect are re-sourced as IAspectString before being
                // read.
                if(!aFrom.hasAspect(IAspectString.class))
                {
                    aFrom = context.source(INKFRequestReadOnly.URI_SYSTEM, IAspectString.class);
                }
                IAspectString sa = (IAspectString)aFrom.getAspect(IAspectString.class);
                //now get the String un-byte[]fied
                script = sa.getString();
            }
            
            // The engine type is whatever aspect class was requested, and newInstance requires it
            // to have a no-argument constructor.
            IScriptEngine engine = (IScriptEngine)context.getThisRequest().getAspectClass().newInstance();
            // Compilation uses a loader stacked from the modules the request passed through, while
            // execution later receives a per-request loader.
            SuperStackClassLoader cl = new SuperStackClassLoader(context.getKernelHelper().getThisKernelRequest());
            engine.initialise(script, context, cl);
            //return the engine as the response
            INKFResponse response = context.createResponseFrom(engine);
            response.setCreationCost(8);
            context.setResponse(response);
        }
        catch(org.mozilla.javascript.EvaluatorException e)
        {
          String location = "line:"+e.getLineNumber()+" column: "+e.getColumnNumber()+" line: "+e.getLineSource();
          throw new DorviTorException("Failed to compile script", e.getClass().getName()+": "+e.getMessage(), location);
        }
    }
}
