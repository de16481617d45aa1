package org.teldafen.dorvitor.script.representation;

import com.ten60.dorvitor.urii.IURAspect;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;

/**
 * Defines an aspect for interaction with a script engine
 * representation
 * 
 *
 */
public interface IScriptEngine extends IURAspect
{
    /**
     * Called once by ScriptCompiler with the script's source text and the compiler's class loader.
     */
    public void initialise(String aScript, INKFConvenienceHelper aHelper, ClassLoader aClassLoader) throws Exception;
    /**
     * Called by ScriptEngineNKFAccessor for each request, with a new SuperStackClassLoader each
     * time.
     */
    public void execute(INKFConvenienceHelper aHelper, ClassLoader aClassLoader) throws Exception;
}
