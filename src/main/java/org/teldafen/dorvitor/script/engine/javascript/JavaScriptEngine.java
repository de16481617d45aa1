/*
 * Runs JavaScript with Rhino: the text is compiled once to a Script, then each execute evaluates
 * it in a new standard scope. The script's context object is a dynamic proxy implementing both
 * INKFConvenienceHelper and JavaScriptImporter, whose calls go to JavaScriptContextHandler with
 * the helper, Rhino context and scope.
 */
package org.teldafen.dorvitor.script.engine.javascript;

import java.lang.reflect.Proxy;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.script.representation.IScriptEngine;

/**
 * Compiles the script with Rhino once in initialise; execute runs it in a fresh scope where
 * context is a proxy over the helper and JavaScriptImporter.
 */
public class JavaScriptEngine implements IScriptEngine
{
    private Script mScript;

    public void initialise(String aScript, INKFConvenienceHelper aHelper, ClassLoader aClassLoader) throws Exception
    {
        // Rhino contexts are bound to the current thread, so enter and exit are paired in finally.
        Context cx = Context.enter();
        try
        {
            // Line numbering starts at 1 and no security domain is attached.
            mScript = cx.compileString(aScript, "<script>", 1, null);
        }
        finally
        {
            Context.exit();
        }
    }

    public void execute(INKFConvenienceHelper aHelper, ClassLoader aClassLoader) throws Exception
    {
        Context cx = Context.enter();
        try
        {
            // The application class loader is how script code reaches Java classes visible to the
            // request.
            cx.setApplicationClassLoader(aClassLoader);
            // A fresh standard-object scope per run keeps globals defined by one execution out of
            // the next.
            Scriptable scope = cx.initStandardObjects();
            Object context = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { INKFConvenienceHelper.class, JavaScriptImporter.class },
                new JavaScriptContextHandler(aHelper, cx, scope));
            // The proxy is wrapped as a JavaScript object before being stored, so scripts call its
            // methods directly.
            ScriptableObject.putProperty(scope, "context", Context.javaToJS(context, scope));
            mScript.exec(cx, scope);
        }
        finally
        {
            Context.exit();
        }
    }
}
