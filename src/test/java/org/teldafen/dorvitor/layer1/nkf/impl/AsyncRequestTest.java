/*
 * Tests asynchronous sub-requests made through NKFHelperImpl. join gives the representation or
 * throws the sub-request's NKFException, and every thread joining one handle before the result
 * arrives gets it. AsyncAccessor, mapped by the module.xml of a freshly booted install, issues its
 * sub-request, sets a listener and returns without a response; the listener then sets the response
 * through its own helper. The expected outputs show which listener path ran: the representation,
 * "failed: " with the exception id, or "caught: " with the id of an exception thrown inside the
 * listener.
 */
package org.teldafen.dorvitor.layer1.nkf.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.container.TestKernel;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectString;
import com.ten60.dorvitor.urrequest.URRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.teldafen.dorvitor.layer1.nkf.INKFAsyncRequestHandle;
import org.teldafen.dorvitor.layer1.nkf.INKFAsyncRequestListener;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequest;
import org.teldafen.dorvitor.layer1.nkf.NKFException;
import org.teldafen.dorvitor.layer1.representation.StringAspect;

/**
 * Async requests joined, and an accessor answering through a listener.
 */
public class AsyncRequestTest {
   /** Answers active:asyncTest+of@URI with URI's representation (or VIA's, with +via@VIA), through a listener. */
   public static class AsyncAccessor extends NKFAccessorImpl {
      public AsyncAccessor() {
         super(0, true, URRequest.RQT_SOURCE);
      }

      /**
       * via is read here and captured as final, because the listener runs later with its own
       * helper.
       */
      public void processRequest(INKFConvenienceHelper aHelper) throws Exception {
         final String via = aHelper.getThisRequest().getArgument("via");
         INKFAsyncRequestHandle handle = aHelper.issueAsyncSubRequest(aHelper.createSubRequest(aHelper.getThisRequest().getArgument("of")));
         handle.setListener(new INKFAsyncRequestListener() {
            public void receiveRepresentation(IURRepresentation aRep, INKFRequest aRequest, INKFConvenienceHelper aListenerHelper) {
               try {
                  // With no via argument the sub-request's representation becomes the response;
                  // with one, the listener sources via through its own helper.
                  aListenerHelper.setResponse(aListenerHelper.createResponseFrom(via == null ? aRep : aListenerHelper.source(via)));
               }
               catch (NKFException e) {
                  // An NKFException from that source is answered with its id instead of escaping
                  // the listener.
                  aListenerHelper.setResponse(aListenerHelper.createResponseFrom(new StringAspect("caught: " + e.getId())));
               }
            }

            public void receiveException(NKFException aException, INKFRequest aRequest, INKFConvenienceHelper aListenerHelper) {
               // A failed sub-request reaches this method instead of receiveRepresentation, and
               // its id is answered with a "failed: " prefix.
               aListenerHelper.setResponse(aListenerHelper.createResponseFrom(new StringAspect("failed: " + aException.getId())));
            }
         });
      }
   }

   @Test
   public void joinGivesTheResultOrThrowsTheFailure() throws Exception {
      NKFHelperImpl helper = TestKernel.get().createHelper();
      INKFAsyncRequestHandle handle = helper.issueAsyncSubRequest(helper.createSubRequest("data:text/plain,joined"));
      // join with no timeout waits for the representation, which is then converted to a string.
      assertEquals("joined", ((IAspectString) helper.transrept(handle.join(), IAspectString.class)).getString());
      try {
         // Nothing was ever sunk to this transient URI, so join rethrows the sub-request's failure
         // as an NKFException.
         helper.issueAsyncSubRequest(helper.createSubRequest("transient:never-stored")).join(10000);
         fail();
      }
      catch (NKFException e) {
         assertEquals("Resource not found", e.getId());
      }
      // every thread that joins before the result arrives gets it
      final INKFAsyncRequestHandle slow = helper.issueAsyncSubRequest(helper.createSubRequest("active:groovy+operator@data:text/plain,sleep(500)"));
      // Synchronized because two threads add to it at once.
      final List<Object> joined = Collections.synchronizedList(new ArrayList<Object>());
      List<Thread> threads = new ArrayList<Thread>();
      for (int i = 0; i < 2; i++) {
         // Each thread records either the result or the exception, so the size check counts both
         // kinds.
         Thread t = new Thread(() -> { try { joined.add(slow.join()); } catch (Exception e) { joined.add(e); } });
         // Daemon threads can't keep the JVM alive if a join never returns.
         t.setDaemon(true);
         t.start();
         threads.add(t);
      }
      for (Thread t : threads) {
         // Waits at most 5000 ms for each thread before the checks run.
         t.join(5000);
      }
      assertEquals(2, joined.size());
      // Both joining threads must have got a representation and not an exception.
      assertTrue(joined.get(0) instanceof IURRepresentation && joined.get(1) instanceof IURRepresentation);
   }

   @Test
   public void aListenersResponseIsTheAccessorsAsyncResponse() throws Exception {
      File install = Files.createTempDirectory("async").toFile();
      File module = new File(install, "async");
      module.mkdirs();
      // The mapping sends every URI matching active:asyncTest.* to AsyncAccessor, loaded by its
      // class name.
      Files.write(new File(module, "module.xml").toPath(), ("<module><identity><uri>urn:test:async</uri><version>1.0.0</version></identity>"
              + "<mapping><ura><match>active:asyncTest.*</match><class>" + AsyncAccessor.class.getName() + "</class></ura></mapping></module>").getBytes());
      Files.write(new File(install, "module-list.xml").toPath(), ("<modules><module>" + module.toURI() + "</module></modules>").getBytes());
      // A Container of its own, booted from a folder whose module list holds only the async
      // module.
      Container container = new Container(install);
      container.boot();
      // The data: sub-request succeeds, so the listener answers with its text.
      assertEquals("late", container.execute("source active:asyncTest+of@data:text/plain,late"));
      // Nothing was sunk to transient:none, so the listener's receiveException path answers.
      assertEquals("failed: Resource not found", container.execute("source active:asyncTest+of@transient:none"));
      // a helper called through the listener's helper throws its own NKFException
      assertEquals("caught: Resource not found", container.execute("source active:asyncTest+of@data:text/plain,late+via@transient:none"));
   }
}
