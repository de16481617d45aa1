/*
 * Wraps a compiled Rhino Script as an aspect, so a sourced library can later run in any scope.
 */
package org.teldafen.dorvitor.script.engine.javascript;

import com.ten60.dorvitor.urii.IURAspect;

import org.mozilla.javascript.Script;

public class JavaScriptAspect implements IURAspect
{
  private Script mScript;
  
  public JavaScriptAspect(Script aScript)
  {
    mScript=aScript;
  }
  
  public Script getScript()
  {
    return mScript;
  }
}
