/*
 * Tests the SOAP accessors through TestKernel. It covers new 1.1 and 1.2 envelopes; adding,
 * reading and deleting body and header parts; fault detection and conversion; and the service
 * dispatcher driven by a port map. setUp runs once: it writes shared fixture files and sinks three
 * transient messages, an empty 1.1, an empty 1.2 and a 1.1 with the ping body. No test sinks over
 * these three, so each test sees them as built. Fixtures are temporary files passed by file URI.
 */
package org.teldafen.dorvitor.ws.soap;

import static com.ten60.dorvitor.container.TestKernel.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * From the start: messages, parts, faults and the SOAP server.
 */
public class SOAPTest {
   /**
    * The SOAP 1.1 and 1.2 envelope namespaces, which tell the versions apart in the output.
    */
   private static final String V11 = "http://schemas.xmlsoap.org/soap/envelope/", V12 = "http://www.w3.org/2003/05/soap-envelope";
   private static File sDir;
   private static String sBody, sHeader;

   @BeforeClass
   public static void setUp() throws Exception {
      // file() writes into sDir, so sDir has to be set before the first file call.
      sDir = Files.createTempDirectory("soap").toFile();
      sBody = file("body.xml", "<m:ping xmlns:m=\"urn:t\">hi</m:ping>");
      sHeader = file("header.xml", "<h:auth xmlns:h=\"urn:t\">k</h:auth>");
      // A sink of an active: identifier stores that service's answer under the transient name, so
      // later calls reuse the built message.
      run("sink transient:soap/m11 active:wsNewSOAPMessage11");
      run("sink transient:soap/m12 active:wsNewSOAPMessage12");
      run("sink transient:soap/b11 active:wsSOAPAddBody+message@transient:soap/m11+body@" + sBody);
   }

   private static String file(String aName, String aXML) throws Exception {
      File f = new File(sDir, aName);
      Files.writeString(f.toPath(), aXML);
      return f.toURI().toString();
   }

   /**
    * Fails on the first part that is missing, with the whole text as the message.
    */
   private static void assertHas(String aText, String... aParts) {
      for (String part : aParts) {
         assertTrue(aText, aText.contains(part));
      }
   }

   @Test
   public void newMessages() throws Exception {
      // Whatever prefix the 1.1 envelope uses, the backreference \1 requires the same one on the
      // declaration, the Body and the closing tag; trailing whitespace is allowed.
      assertTrue(run("source transient:soap/m11").matches("(?s)<(\\w+):Envelope xmlns:\\1=\"" + V11 + "\"><\\1:Body/></\\1:Envelope>\\s*"));
      assertHas(run("source transient:soap/m12"), V12, ":Body/>");
      String m12 = file("m12.xml", "<e:Envelope xmlns:e=\"" + V12 + "\"><e:Body><x/></e:Body></e:Envelope>");
      // Building from a 1.2 message that has <x/> in its Body gives the same output as a new empty
      // 1.2 message, so that content is not carried over.
      assertEquals(run("source transient:soap/m12"), run("source active:wsNewSOAPMessage+message@" + m12));
   }

   @Test
   public void messageParts() throws Exception {
      String plain = file("plain.xml", "<ping/>");
      assertHas(run("source transient:soap/b11"), "Body><m:ping xmlns:m=\"urn:t\">hi</m:ping></");
      assertHas(run("source active:wsSOAPAddBody+message@transient:soap/m12+body@" + plain), "Body><ping/></");
      // A body part without a namespace is accepted in 1.2 but refused in 1.1.
      assertHas(run("source active:wsSOAPAddBody+message@transient:soap/m11+body@" + plain), "ERROR", "SOAP 1.1 body part must have a namespace");
      run("sink transient:soap/h11 active:wsSOAPAddHeader+message@transient:soap/b11+header@" + sHeader + "+actor@urn:a+mustUnderstand@1");
      // In 1.1 the header carries actor and mustUnderstand 1 and comes before the Body.
      assertHas(run("source transient:soap/h11"), ":Header", ":actor=\"urn:a\"", ":mustUnderstand=\"1\"", "</soapenv:Header><soapenv:Body>");
      // In 1.2 the header uses role instead, and mustUnderstand 1 is written as true.
      assertHas(run("source active:wsSOAPAddHeader+message@transient:soap/m12+header@" + sHeader + "+role@urn:r+mustUnderstand@1"),
              "env:role=\"urn:r\"", "env:mustUnderstand=\"true\"");
      // GetBody finds the entry matching the given body's element and returns that entry alone.
      assertEquals("<m:ping xmlns:m=\"urn:t\">hi</m:ping>", run("source active:wsSOAPGetBody+message@transient:soap/h11+body@" + sBody).trim());
      // the header declares the prefix of its actor and mustUnderstand
      assertHas(run("source active:wsSOAPGetHeader+message@transient:soap/h11+header@" + sHeader), "<h:auth",
              "xmlns:soapenv=\"" + V11 + "\"", ">k</h:auth>");
      // Deleting the body leaves an empty Body and keeps the header; deleting the header removes
      // h:auth.
      assertHas(run("source active:wsSOAPDeleteBody+message@transient:soap/h11+body@" + sBody), "<soapenv:Body/>", "h:auth");
      assertTrue(!run("source active:wsSOAPDeleteHeader+message@transient:soap/h11+header@" + sHeader).contains("h:auth"));
      // m11 has no body entry, so GetBody fails.
      assertHas(run("source active:wsSOAPGetBody+message@transient:soap/m11+body@" + sBody), "ERROR", "Body entry not found");
   }

   @Test
   public void hasFault() throws Exception {
      String fault = file("fault.xml", "<s:Envelope xmlns:s=\"" + V11 + "\"><s:Body><s:Fault/></s:Body></s:Envelope>");
      // A 1.1 envelope whose Body holds a Fault counts as a fault; b11 does not.
      assertEquals("true", run("source active:wsHasSOAPFault+message@" + fault).trim());
      assertEquals("false", run("source active:wsHasSOAPFault+message@transient:soap/b11").trim());
   }

   @Test
   public void exceptionToFault() throws Exception {
      String ex = file("ex.xml", "<ex><id>Boom</id><message>bad</message></ex>");
      String before = run("source transient:soap/b11");
      // The exception's id becomes the faultstring, and the whole exception document goes into
      // detail.
      assertHas(run("source active:wsExceptionToSOAPFault+message@transient:soap/b11+exception@" + ex + "+actor@urn:a"),
              "<soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>Boom</faultstring><faultactor>urn:a</faultactor><detail><ex><id>Boom");
      // the given message itself stays as it was
      assertEquals(before, run("source transient:soap/b11"));
      // 1.2 faults use Code/Value env:Receiver and a Role element in place of faultcode and
      // faultactor.
      assertHas(run("source active:wsExceptionToSOAPFault+message@transient:soap/m12+exception@" + ex + "+role@urn:r"),
              "<env:Fault><env:Code><env:Value>env:Receiver</env:Value></env:Code>", "<env:Role>urn:r</env:Role><env:Detail><ex>");
   }

   @Test
   public void server() throws Exception {
      // Both ports share the endpoint /svc and differ only by action. Port p forwards to GetBody
      // with the ping body, and port r has type rpc.
      String map = file("map.xml", "<SOAPServiceMap><baseURI>http://localhost</baseURI>"
              + "<port><name>p</name><endpoint>/svc</endpoint><action>urn:go</action><int>active:wsSOAPGetBody+body@" + sBody + "</int></port>"
              + "<port><name>r</name><endpoint>/svc</endpoint><action>urn:rpc</action><type>rpc</type><int>active:x</int></port></SOAPServiceMap>");
      // call ends with action@urn:, so appending go or rpc selects the port.
      String call = "source active:wsSOAPServer+endpoint@/svc+message@transient:soap/b11+action@urn:";
      assertEquals("<m:ping xmlns:m=\"urn:t\">hi</m:ping>", run(call + "go+config@" + map).trim());
      assertHas(run(call + "rpc+config@" + map), "ERROR", "RPC mode not supported yet");
      // without config the shipped ffcpl:/etc/ConfigSOAPServer.xml maps nothing
      assertHas(run(call + "go"), "ERROR", "No port found for endpoint/action");
   }
}
