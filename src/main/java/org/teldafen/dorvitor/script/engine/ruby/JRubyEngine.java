/*
 * Runs a Ruby script in two phases: initialise parses the source into a syntax tree with a
 * short-lived runtime, and execute evaluates that stored tree in a fresh runtime, so initialise
 * must run first. During execution the NKF context is exposed to the script as the read-only
 * global $context and is also stored in the runtime for SourcedScript, which sources required
 * files that JRuby cannot find on its own.
 */
package org.teldafen.dorvitor.script.engine.ruby;

import com.ten60.dorvitor.util.DorviTorException;

import org.jruby.Ruby;
import org.jruby.ast.Node;
import org.jruby.exceptions.RaiseException;
import org.jruby.javasupport.JavaObject;
import org.jruby.javasupport.JavaUtil;
import org.jruby.runtime.GlobalVariable;
import org.jruby.runtime.IAccessor;
import org.jruby.runtime.builtin.IRubyObject;
import org.jruby.util.SourcedScript;
import org.mozilla.javascript.EvaluatorException;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.script.representation.IScriptEngine;

public class JRubyEngine implements IScriptEngine{

    /**
     * Parsed tree kept between initialise and execute; it outlives the runtime that parsed it.
     */
    private Node mScript;

    public void execute(INKFConvenienceHelper aContext, ClassLoader aClassLoader) throws Exception {
        // Java classes that the script looks up through the thread are resolved by the supplied
        // loader while it runs.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(aClassLoader);

        // This config makes a require that raises LoadError retry by sourcing the file through the
        // context.
        Ruby ruby = Ruby.newInstance(SourcedScript.config());
        ruby.getLoadService().require("java");
        ruby.getGlobalVariables().defineReadonly(
            GlobalVariable.variableName("context"),
            new ContextGlobalVariable(ruby, aContext));

        // SourcedScript.load reads the context from here, so it must be stored before eval runs
        // any require.
        ruby.getRuntimeInformation().put(INKFConvenienceHelper.class, aContext);

        try {
            ruby.eval(mScript);
        } catch (RaiseException e) {
            e.getException().printBacktrace(System.err);
            // The backtrace goes to standard error, and only the Ruby exception's message goes
            // into the DorviTorException.
            throw new DorviTorException("active:ruby", e.getException().message.toString(), null);
        } finally {
            // Runs on success and on failure, so the runtime is disposed and the caller's context
            // class loader is always restored.
            ruby.tearDown();
            ruby.getThreadService().disposeCurrentThread();
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    public void initialise(String aScript, INKFConvenienceHelper aContext, ClassLoader aClassLoader) throws Exception {
        Ruby ruby = Ruby.newInstance(System.in, System.out, System.err);

        try {
            mScript = ruby.parse(aScript, "<script>", ruby.getCurrentContext().getCurrentScope(), 1);
        } catch (RaiseException e) {
            // A syntax error reaches ScriptCompiler as "Failed to compile script", at the line that
            // its message names.
            throw new EvaluatorException(e.getMessage(), "<script>",
                Integer.parseInt(e.getMessage().replaceFirst("(?s)<script>:(\\d+):.*", "$1")));
        } finally {
            ruby.tearDown();
            ruby.getThreadService().disposeCurrentThread();
        }
    }

    /**
     * Accessor for $context; each read converts the stored context again.
     */
    private class ContextGlobalVariable implements IAccessor {
        private Ruby mRuntime;
        private INKFConvenienceHelper mContext;

        public ContextGlobalVariable(Ruby runtime, INKFConvenienceHelper aContext) {
            mRuntime = runtime;
            mContext = aContext;
        }

        public IRubyObject getValue() {
            IRubyObject result = JavaUtil.convertJavaToRuby(mRuntime, mContext, INKFConvenienceHelper.class);

            // A bare JavaObject is passed through JavaUtilities.wrap, and the script gets that
            // wrapped object instead.
            if(result instanceof JavaObject) {
                return mRuntime.getModule("JavaUtilities").callMethod(mRuntime.getCurrentContext(), "wrap" , result);
            } else {
                return result;
            }
        }

        public IRubyObject setValue(IRubyObject iRubyObject) {
            return null;
        }
    }


}
