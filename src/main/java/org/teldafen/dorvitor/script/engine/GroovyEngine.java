/*
 * Runs Groovy scripts by compiling the text once into a class during initialise and, on each
 * execute, creating a new script instance of that class with its own Binding. The compiled class
 * is shared across runs, while bound variables belong to one run.
 */
package org.teldafen.dorvitor.script.engine;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;

import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.mozilla.javascript.EvaluatorException;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.script.representation.IScriptEngine;

/**
 * Compiles the Groovy script to a class in initialise; execute runs a new instance of it with the
 * helper bound as context.
 */
public class GroovyEngine implements IScriptEngine
{
    private Class mScript;

    public void initialise(String aScript, INKFConvenienceHelper aHelper, ClassLoader aClassLoader) throws Exception
    {
        try
        {
            // The GroovyClassLoader is parented on the given loader so the script can resolve
            // classes visible to the compiling module.
            mScript = new GroovyClassLoader(aClassLoader).parseClass(aScript, "script.groovy");
        }
        catch (MultipleCompilationErrorsException e)
        {
            // Only the first syntax error's line is reported, even when compilation collected
            // several.
            throw new EvaluatorException(e.getMessage(), "<script>", e.getErrorCollector().getSyntaxError(0).getLine());
        }
    }

    public void execute(INKFConvenienceHelper aHelper, ClassLoader aClassLoader) throws Exception
    {
        Binding binding = new Binding();
        binding.setVariable("context", aHelper);
        // Each run gets a new script object, so state set on the instance does not survive between
        // calls.
        InvokerHelper.createScript(mScript, binding).run();
    }
}
