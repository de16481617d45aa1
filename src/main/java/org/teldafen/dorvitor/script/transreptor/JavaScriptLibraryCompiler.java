/*
 * Transrepresents a library's text into a compiled Rhino script wrapped in a JavaScriptAspect.
 * supports accepts only that target and a source carrying a binary-stream or string aspect.
 * transrepresent then sources the system URI as a string and compiles it inside a thread-bound
 * Rhino context.
 */
package org.teldafen.dorvitor.script.transreptor;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;
import com.ten60.dorvitor.urii.aspect.IAspectString;

import org.mozilla.javascript.Context;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.script.engine.javascript.JavaScriptAspect;

/**
 * Compiles a JavaScript library's text into a JavaScriptAspect, for JavaScriptImporter.importLibrary.
 */
public class JavaScriptLibraryCompiler extends NKFTransreptorImpl
{
    public boolean supports(IURRepresentation aFrom, Class aTo)
    {
        return aTo == JavaScriptAspect.class && (aFrom.hasAspect(IAspectBinaryStream.class) || aFrom.hasAspect(IAspectString.class));
    }

    protected void transrepresent(INKFConvenienceHelper aContext) throws Exception
    {
        // The source is always read through its string aspect, even when supports accepted it for
        // its binary stream.
        String script = ((IAspectString)aContext.sourceAspect(INKFRequestReadOnly.URI_SYSTEM, IAspectString.class)).getString();
        Context cx = Context.enter();
        try
        {
            // The request URI is used as the script's source name, so compile and runtime errors
            // point at the library rather than a generic name.
            aContext.createResponseFrom(new JavaScriptAspect(cx.compileString(script, aContext.getThisRequest().getURI(), 1, null)));
        }
        finally
        {
            Context.exit();
        }
    }
}
