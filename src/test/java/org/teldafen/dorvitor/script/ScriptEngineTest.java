/*
 * Runs the same task in five script languages through active:<language>. Each script sources the
 * arg parameter, the data: text world, as a string and answers hello world. Scripts are written to
 * temporary files and passed as the operator, and the Ruby and JavaScript tests also load a
 * library. A final test checks that a syntax error gives a compile error with a line number.
 */
package org.teldafen.dorvitor.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ten60.dorvitor.container.TestKernel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.teldafen.dorvitor.layer1.representation.StringAspect;

/**
 * Each language sources an argument and answers from it, run from the start.
 */
public class ScriptEngineTest {
   /**
    * Fully qualified names spliced into the script text, so that each language loads the classes
    * itself.
    */
   private static final String STRING = "com.ten60.dorvitor.urii.aspect.IAspectString";
   private static final String ASPECT = "org.teldafen.dorvitor.layer1.representation.StringAspect";

   /**
    * Each call makes its own temporary directory, so equal file names across tests don't collide.
    */
   private static String write(String aName, String aText) throws Exception {
      File f = new File(Files.createTempDirectory("scripts").toFile(), aName);
      Files.writeString(f.toPath(), aText);
      return f.toURI().toString();
   }

   /**
    * Builds the request with the script URI as operator and arg fixed to data:text/plain,world.
    */
   private static String run(String aType, String aScript) throws Exception {
      return TestKernel.run("source active:" + aType + "+operator@" + aScript + "+arg@data:text/plain,world");
   }

   @Test
   public void ruby() throws Exception {
      // The library is sunk into ffcpl:/scripts/lib.rb so that require can load it by that
      // identifier; include_class makes StringAspect usable by its short name.
      TestKernel.get().createHelper().sinkAspect("ffcpl:/scripts/lib.rb", new StringAspect("def greet(s)\n  'hello ' + s\nend\n"));
      assertEquals("hello world", run("ruby", write("main.rb", "require 'ffcpl:/scripts/lib.rb'\ninclude_class '" + ASPECT + "'\n"
              + "s = $context.sourceAspect('this:param:arg', java.lang.Class.forName('" + STRING + "')).getString\n"
              + "$context.createResponseFrom(StringAspect.new(greet(s)))\n")));
   }

   @Test
   public void javascript() throws Exception {
      // importLibrary takes the library's file URI. The script builds an E4X XML literal and sets
      // the type text/xml, so the expected answer is indented XML.
      String lib = write("lib.js", "function greet(s) { return 'hello ' + s; }");
      String script = write("main.js", "context.importLibrary('" + lib + "');\n"
              + "var s = context.sourceAspect('this:param:arg', Packages." + STRING + ").getString();\n"
              + "var x = <greeting><to>{greet(s)}</to></greeting>;\n"
              + "context.createResponseFrom(new Packages.org.teldafen.dorvitor.script.representation.E4XAspect(x))"
              + ".setMimeType('text/xml');\n");
      assertEquals("<greeting>\n  <to>hello world</to>\n</greeting>", run("javascript", script));
   }

   @Test
   public void beanshell() throws Exception {
      // BeanShell passes the interface's Class through .class on its name.
      assertEquals("hello world", run("beanshell", write("main.bsh", "s = context.sourceAspect(\"this:param:arg\", "
              + STRING + ".class).getString();\ncontext.createResponseFrom(new " + ASPECT + "(\"hello \" + s));\n")));
   }

   @Test
   public void python() throws Exception {
      assertEquals("hello world", run("python", write("main.py", "from com.ten60.dorvitor.urii.aspect import IAspectString\n"
              + "from org.teldafen.dorvitor.layer1.representation import StringAspect\n"
              + "s = context.sourceAspect('this:param:arg', IAspectString).getString()\n"
              + "context.createResponseFrom(StringAspect('hello ' + s))\n")));
   }

   @Test
   public void groovy() throws Exception {
      assertEquals("hello world", run("groovy", write("main.groovy", "def s = context.sourceAspect('this:param:arg', "
              + STRING + ").getString()\ncontext.createResponseFrom(new " + ASPECT + "('hello ' + s))\n")));
   }

   @Test
   public void syntaxErrorFailsToCompile() throws Exception {
      // Each entry holds the language, the file name and a source that breaks on its first line;
      // BeanShell has two, one of them with an unterminated string.
      String[][] bad = {{"ruby", "x.rb", "x = )\n"}, {"javascript", "x.js", "var x = ;"}, {"beanshell", "x.bsh", "int x = ;"},
              {"beanshell", "y.bsh", "String s = \"abc;"},
              {"python", "x.py", "def (:\n"}, {"groovy", "x.groovy", "def x = ;"}};
      for (String[] b : bad) {
         String result = run(b[0], write(b[1], b[2]));
         assertTrue(result, result.startsWith("ERROR Failed to compile script") && result.contains("[line:1 "));
      }
   }
}
