package org.teldafen.dorvitor.cocoon;

import static org.junit.Assert.assertEquals;

import com.ten60.dorvitor.container.TestKernel;

import org.junit.Test;

/**
 * C1: a Cocoon transformer wrapped over a SAX operand, with param and configuration, reads its
 * include through XASourceResolver.
 */
public class IncludeExampleTest {
   @Test
   public void testInclude() throws Exception {
      assertEquals("<page>Hello from an included resource</page>",
              TestKernel.run("source active:cocoonInclude+operand@ffcpl:/example/page.xml+param@ffcpl:/example/param.xml"
                      + "+configuration@ffcpl:/example/configuration.xml"));
   }
}
