package org.teldafen.dorvitor.script.accessor;

import java.util.HashMap;
import java.util.Map;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.dorvitor.layer1.util.SuperStackClassLoader;
import org.teldafen.dorvitor.script.engine.BeanShellEngine2;
import org.teldafen.dorvitor.script.engine.GroovyEngine;
import org.teldafen.dorvitor.script.engine.JythonEngine;
import org.teldafen.dorvitor.script.engine.javascript.JavaScriptEngine;
import org.teldafen.dorvitor.script.engine.ruby.JRubyEngine;
import org.teldafen.dorvitor.script.representation.IScriptEngine;

/**
 * Executes a script with the script engine
 * chosen by the active type of the request
 */
public class ScriptEngineNKFAccessor extends NKFAccessorImpl
  {
    private static Map sTypeToEngine = new HashMap();
    
    public ScriptEngineNKFAccessor()
    {
        super(4, true, 31);

        sTypeToEngine.put("ruby", JRubyEngine.class);
        // The map is static and shared by all instances. Each construction puts the same five
        // entries again.
        sTypeToEngine.put("beanshell", BeanShellEngine2.class);
        sTypeToEngine.put("javascript", JavaScriptEngine.class);
        sTypeToEngine.put("python", JythonEngine.class);
        sTypeToEngine.put("groovy", GroovyEngine.class);
    }

    public void processRequest(INKFConvenienceHelper aHelper)  throws Exception
    {
        INKFRequestReadOnly req = aHelper.getThisRequest();
        String type = req.getActiveType();
        
        // Only the five keys registered in the constructor map to an engine class; any other
        // active type gives null here.
        Class engine = (Class)sTypeToEngine.get(type);
        // The operator parameter is sourced as the engine class, so it arrives already initialised
        // with its script.
        IScriptEngine script = (IScriptEngine)aHelper.sourceAspect("this:param:operator", engine);
        String optURI = req.getArgument("operator");
        
        //now if the context is null set the current working uri
        if(aHelper.getCWU()==null)
        {
            aHelper.setCWU(optURI);
        }
        
        SuperStackClassLoader cl = new SuperStackClassLoader(aHelper.getKernelHelper().getThisKernelRequest());
        script.execute(aHelper, cl);
    }
}
