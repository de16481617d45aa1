/*
 * Acts as the handler behind a dynamic proxy: calls declared on JavaScriptImporter run here, and
 * all others are forwarded to the convenience helper. Imported libraries execute in the Context
 * and scope given at construction.
 */
package org.teldafen.dorvitor.script.engine.javascript;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.NKFException;

public class JavaScriptContextHandler implements InvocationHandler, JavaScriptImporter
{
  private INKFConvenienceHelper mHelper;
  private Context mContext;
  private Scriptable mScope;

  public JavaScriptContextHandler(INKFConvenienceHelper aHelper, Context aContext, Scriptable aScope)
  {
    mHelper = aHelper;
    mContext = aContext;
    mScope = aScope;
  }

  public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
      throws Throwable
  {
    //importer methods are handled here, everything else goes to the helper
    Object target = method.getDeclaringClass() == JavaScriptImporter.class?this:mHelper;
    // Method.invoke wraps any exception thrown by the target in an InvocationTargetException.
    return method.invoke(target, args);
  }

  public void importLibrary(String aURI) throws NKFException
  {
    Script script = ((JavaScriptAspect)mHelper.sourceAspect(aURI, JavaScriptAspect.class))
      .getScript();
    // The library's top-level definitions are added to mScope.
    script.exec(mContext, mScope);
  }
}
