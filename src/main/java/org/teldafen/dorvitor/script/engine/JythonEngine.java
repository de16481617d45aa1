/*
 * Runs Python scripts with Jython. initialise compiles the text once to PyCode in exec mode,
 * turning a Python syntax error into a Rhino EvaluatorException that carries the script line.
 * execute runs that code object in a fresh interpreter whose system state uses the given class
 * loader, with the helper bound as context.
 */
package org.teldafen.dorvitor.script.engine;

import org.mozilla.javascript.EvaluatorException;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.script.representation.IScriptEngine;

/**
 * Compiles the Python script with Jython in initialise; execute runs it in a fresh interpreter with
 * the helper bound as context.
 */
public class JythonEngine implements IScriptEngine
{
    private PyCode mCode;

    public void initialise(String aScript, INKFConvenienceHelper aHelper, ClassLoader aClassLoader) throws Exception
    {
        try
        {
            // A new, default CompilerFlags means no future-import or other compile options are
            // carried in.
            mCode = Py.compile_flags(aScript, "<script>", CompileMode.exec, new CompilerFlags());
        }
        catch (PyException e)
        {
            // value is (message, (file, line, column, text))
            throw new EvaluatorException(e.value.toString(), "<script>", e.value.__getitem__(1).__getitem__(1).asInt());
        }
    }

    public void execute(INKFConvenienceHelper aHelper, ClassLoader aClassLoader) throws Exception
    {
        // A new PySystemState per run lets the class loader be set for this call without altering
        // the shared default state.
        PySystemState state = new PySystemState();
        state.setClassLoader(aClassLoader);
        // A null namespace makes the interpreter start with a new, empty local dictionary, so
        // globals of one run are not seen by the next.
        PythonInterpreter interpreter = new PythonInterpreter(null, state);
        interpreter.set("context", aHelper);
        interpreter.exec(mCode);
        interpreter.close();
    }
}
