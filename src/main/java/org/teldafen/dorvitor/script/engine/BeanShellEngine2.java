/*
 * Runs BeanShell scripts in two phases. initialise parses the whole script only to check its
 * syntax and keeps the text. execute then interprets that text in a new Interpreter on each call.
 * Syntax faults are rethrown as Rhino EvaluatorException with a line number, the type
 * ScriptCompiler catches for every engine.
 */
package org.teldafen.dorvitor.script.engine;

import bsh.Interpreter;
import bsh.JavaCharStream;
import bsh.ParseException;
import bsh.Parser;
import bsh.ParserTokenManager;
import bsh.TokenMgrError;

import java.io.StringReader;

import org.mozilla.javascript.EvaluatorException;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.script.representation.IScriptEngine;

/**
 * Checks the BeanShell script's syntax in initialise; execute evaluates it with the helper bound as
 * context.
 */
public class BeanShellEngine2 implements IScriptEngine
{
    private String mScript;

    public void initialise(String aScript, INKFConvenienceHelper aHelper, ClassLoader aClassLoader) throws Exception
    {
        JavaCharStream stream = new JavaCharStream(new StringReader(aScript));
        Parser parser = new Parser(new ParserTokenManager(stream));
        // Line() returns true at end of input; each parsed statement node is popped so the
        // parser's node stack does not grow with the script.
        try
        {
            while (!parser.Line()) parser.popNode();
        }
        catch (ParseException e)
        {
            throw new EvaluatorException(e.getMessage(), "<script>", e.getErrorLineNumber());
        }
        catch (TokenMgrError e)
        {
            // A token error carries no line of its own, so the stream's current end line marks
            // where reading stopped.
            throw new EvaluatorException(e.getMessage(), "<script>", stream.getEndLine());
        }
        // The text is kept only after the parse succeeded; a failed initialise leaves mScript
        // unset.
        mScript = aScript;
    }

    public void execute(INKFConvenienceHelper aHelper, ClassLoader aClassLoader) throws Exception
    {
        // A fresh interpreter per call keeps variables from one run out of the next.
        Interpreter interpreter = new Interpreter();
        interpreter.setClassLoader(aClassLoader);
        interpreter.set("context", aHelper);
        interpreter.eval(mScript);
    }
}
