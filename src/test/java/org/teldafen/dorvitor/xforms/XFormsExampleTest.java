/*
 * Runs active:xformsSubmit on an example instance from ffcpl: with the target ffcpl:/orders. The
 * test checks the submission that comes back, then checks that a missing instance reports an
 * XFormsLinkException naming its URI.
 */
package org.teldafen.dorvitor.xforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ten60.dorvitor.container.TestKernel;

import org.junit.Test;

/**
 * X1, X2: a form instance resolved through the kernel, changed and submitted; a missing one fails.
 */
public class XFormsExampleTest {
   @Test
   public void testSubmit() throws Exception {
      // The order comes back marked submitted true, wrapped in a submission element that names the
      // target URI.
      assertEquals("<submission uri=\"ffcpl:/orders\"><order submitted=\"true\"><item>tea</item></order></submission>",
              TestKernel.run("source active:xformsSubmit+instance@ffcpl:/example/instance.xml+target@ffcpl:/orders"));
   }

   @Test
   public void testMissingInstance() throws Exception {
      assertTrue(TestKernel.run("source active:xformsSubmit+instance@ffcpl:/example/missing.xml+target@ffcpl:/orders")
              .contains("caused by org.chiba.xml.xforms.exception.XFormsLinkException: ffcpl:/example/missing.xml"));
   }
}
