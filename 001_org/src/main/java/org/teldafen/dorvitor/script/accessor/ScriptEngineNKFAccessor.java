package org.teldafen.dorvitor.script.accessor;

import java.util.HashMap;
import java.util.Map;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.dorvitor.layer1.util.SuperStackClassLoader;
import org.teldafen.dorvitor.script.engine.ruby.JRubyEngine;
import org.teldafen.dorvitor.script.representation.IScriptEngine;

public class ScriptEngineNKFAccessor extends NKFAccessorImpl {

    public ScriptEngineNKFAccessor() {
        super(4, true, 31);

        sTypeToEngine.put("ruby", JRubyEngine.class);
    }

    /**
     * Runs the operator script with the engine registered for the request's active type.
     */
    public void processRequest(INKFConvenienceHelper aHelper) throws Exception {
        INKFRequestReadOnly req = aHelper.getThisRequest();

        String type = req.getActiveType();
        // Only "ruby" is registered, so any other active type yields a null engine class here.
        Class engine = (Class) sTypeToEngine.get(type);
        // The operator is requested as the engine class, so it arrives as an already parsed
        // IScriptEngine, for example from ScriptCompiler.
        IScriptEngine script = (IScriptEngine) aHelper.sourceAspect("this:param:operator", engine);

        String optURI = req.getArgument("operator");

        // If no CWU set, set it to the script URI
        if(aHelper.getCWU() == null) {
            aHelper.setCWU(optURI);
        }

        // The script's class loader is built from the current kernel request.
        SuperStackClassLoader cl = new SuperStackClassLoader(aHelper.getKernelHelper().getThisKernelRequest());
        script.execute(aHelper, cl);
    }

    private static Map sTypeToEngine = new HashMap();
}
