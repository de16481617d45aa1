/*
 * Checks that sourceAspect and transrept turn a source's result into the aspect class asked for
 * (boolean, XML with XPath access, HDS, string), and that text which can't become that aspect
 * fails with the id "Failed to convert representation". The second test checks that
 * CompoundURIdentifier escapes argument values holding URI delimiters, so that parsing its own
 * output gives back the same active type and arguments.
 */
package com.ten60.dorvitor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ten60.dorvitor.container.TestKernel;
import com.ten60.dorvitor.urii.aspect.IAspectBoolean;
import com.ten60.dorvitor.urii.aspect.IAspectString;

import org.dorvitor.layer0.representation.IHDSNode;
import org.junit.Test;
import org.teldafen.dorvitor.layer1.nkf.NKFException;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;
import org.teldafen.dorvitor.layer1.util.CompoundURIdentifier;
import org.teldafen.dorvitor.xml.representation.IXAspect;

/**
 * Results are converted to the wanted aspect; active URIs keep escaped arguments.
 */
public class SchedulerTest {
   @Test
   public void resultsAreTransreptedToTheWantedAspect() throws Exception {
      NKFHelperImpl helper = TestKernel.get().createHelper();
      // The plain text "true" is converted to an IAspectBoolean.
      assertTrue(((IAspectBoolean) helper.sourceAspect("data:text/plain,true", IAspectBoolean.class)).isTrue());
      IXAspect x = (IXAspect) helper.sourceAspect("data:text/xml,<a><b>1</b></a>", IXAspect.class);
      // getXDA gives XPath access to the parsed XML, and getText with trimming reads the b
      // element's text.
      assertEquals("1", x.getXDA().getText("/a/b", true));
      IHDSNode hds = (IHDSNode) helper.source("data:text/xml,<a><b>2</b></a>", IHDSNode.class).getAspect(IHDSNode.class);
      assertEquals("2", hds.getFirstValue("/a/b"));
      // active:serialize on an XML operand yields the markup with no XML declaration in front.
      assertEquals("<a><b>3</b></a>", ((IAspectString) helper.sourceAspect(
              "active:serialize+operand@data:text/xml,<a><b>3</b></a>", IAspectString.class)).getString());
      // Text that isn't a boolean can't be converted, so the call must throw instead of returning.
      try {
         helper.sourceAspect("data:text/plain,maybe", IAspectBoolean.class);
         fail();
      }
      catch (NKFException e) {
         assertEquals("Failed to convert representation", e.getId());
      }
   }

   @Test
   public void compoundURIsEscapeTheirArguments() {
      CompoundURIdentifier c = new CompoundURIdentifier("active", "t");
      // The value holds +, @, # and %, which delimit or escape parts of an active URI, so toURI
      // has to escape them for the value to survive a round trip.
      c.addArg("a", "x+y@z#f%");
      CompoundURIdentifier read = new CompoundURIdentifier(c.toURI());
      assertEquals("t", read.getActiveType());
      assertEquals("x+y@z#f%", read.getArg("a"));
      // A missing argument reads as null, not as an empty string.
      assertEquals(null, read.getArg("b"));
      // A non-active URI wrapped through URIdentifier keeps its + unescaped in toString.
      assertEquals("data:text/plain,1+1", new CompoundURIdentifier(new com.ten60.dorvitor.urii.URIdentifier("data:text/plain,1+1")).toString());
   }
}
