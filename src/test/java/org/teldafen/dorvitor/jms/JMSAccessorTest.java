/*
 * Starts an embedded in-memory ActiveMQ broker and sinks a JMSConfig.xml into the shared kernel
 * whose JNDI settings reach that broker over the vm transport. The config declares queues q, b, m
 * and r and topic t, with TextMessage as the default type, BytesMessage for b and MapMessage for
 * m. The tests send through the kernel, by sinking to jms-queue: and jms-topic: URIs or by
 * sourcing active:jms-send, and read the messages back with the test's own connection and session.
 * Broker, connection and session are static and shared by every test; stop closes the connection
 * before stopping the broker.
 */
package org.teldafen.dorvitor.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ten60.dorvitor.container.TestKernel;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sinks and sends through the booted kernel to an embedded broker named by a JMSConfig.xml sunk over the default.
 */
public class JMSAccessorTest {
   private static BrokerService sBroker;
   private static Connection sConnection;
   private static Session sSession;

   @BeforeClass
   public static void start() throws Exception {
      sBroker = new BrokerService();
      sBroker.setBrokerName("jmstest");
      // No persistence and no JMX, so the broker lives only in memory for the test run.
      sBroker.setPersistent(false);
      sBroker.setUseJmx(false);
      sBroker.start();
      // The space inside each destination tag is written as %20 so the data: URI carries it
      // escaped.
      String config = "sink ffcpl:/etc/JMSConfig.xml data:text/xml,<JMSConfig><jndi><java.naming.factory.initial>org.apache.activemq.jndi.ActiveMQInitialContextFactory"
              + "</java.naming.factory.initial><java.naming.provider.url>vm://jmstest?create=false</java.naming.provider.url>"
              + "<queue.q>q</queue.q><queue.b>b</queue.b><queue.m>m</queue.m><queue.r>r</queue.r><topic.t>t</topic.t></jndi>"
              + "<queueConnectionFactory>QueueConnectionFactory</queueConnectionFactory>"
              + "<topicConnectionFactory>TopicConnectionFactory</topicConnectionFactory><messageType>TextMessage</messageType>"
              + "<destination%20name='b'><messageType>BytesMessage</messageType></destination>"
              + "<destination%20name='m'><messageType>MapMessage</messageType></destination></JMSConfig>";
      // The sink replaces the default JMSConfig.xml, so every later send in these tests uses this
      // broker.
      assertEquals("ok", TestKernel.run(config));
      // The connection must be started before its consumers receive anything.
      sConnection = new ActiveMQConnectionFactory("vm://jmstest?create=false").createConnection();
      sConnection.start();
      // Not transacted, so each message is acknowledged as soon as it is received.
      sSession = sConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
   }

   @AfterClass
   public static void stop() throws Exception {
      sConnection.close();
      sBroker.stop();
   }

   /**
    * A consumer is made for each call and closed afterwards, so no idle consumer takes later
    * messages from the queue; receive waits up to 5000 ms and returns null if nothing arrives.
    */
   private static Message receive(String aQueue) throws Exception {
      MessageConsumer consumer = sSession.createConsumer(sSession.createQueue(aQueue));
      Message m = consumer.receive(5000);
      consumer.close();
      return m;
   }

   @Test
   public void testSinkToQueueAndTopic() throws Exception {
      // The topic consumer is made before the publish, because a non-durable topic subscriber only
      // gets messages sent while it exists.
      MessageConsumer topic = sSession.createConsumer(sSession.createTopic("t"));
      assertEquals("ok", TestKernel.run("sink jms-queue:q data:text/xml,<a/>"));
      assertEquals("ok", TestKernel.run("sink jms-topic:t literal:news"));
      // Queue b is configured as BytesMessage, so this text/plain body arrives as bytes.
      assertEquals("ok", TestKernel.run("sink jms-queue:b data:text/plain,bytes"));
      TextMessage text = (TextMessage) receive("q");
      assertEquals("<a/>", text.getText());
      // The representation's MIME type travels as the string property ContentType.
      assertEquals("text/xml", text.getStringProperty("ContentType"));
      assertEquals("news", ((TextMessage) topic.receive(5000)).getText());
      BytesMessage bytes = (BytesMessage) receive("b");
      // The body length is cast to int to size the buffer that readBytes fills.
      byte[] data = new byte[(int) bytes.getBodyLength()];
      bytes.readBytes(data);
      assertEquals("bytes", new String(data, "UTF-8"));
      assertEquals("text/plain", bytes.getStringProperty("ContentType"));
      // each send closes its session, and with it its sender or publisher
      assertEquals(0, sBroker.getDestination(new ActiveMQQueue("q")).getDestinationStatistics().getProducers().getCount());
      // No publisher remains on topic t either once the sink has returned.
      assertEquals(0, sBroker.getDestination(new ActiveMQTopic("t")).getDestinationStatistics().getProducers().getCount());
   }

   @Test
   public void testSend() throws Exception {
      // jms-send answers "(void)"; the header nvp sets JMS header fields, and the properties nvp
      // sets message properties.
      assertEquals("(void)", TestKernel.run("source active:jms-send+destination@jms-queue:q+body@literal:hi"
              + "+config@ffcpl:/etc/JMSConfig.xml+header@data:text/xml,<nvp><JMSCorrelationID>c1</JMSCorrelationID>"
              + "<JMSPriority>7</JMSPriority><JMSType>kind</JMSType><JMSReplyTo>r</JMSReplyTo></nvp>"
              + "+properties@data:text/xml,<nvp><colour>red</colour></nvp>"));
      Message m = receive("q");
      assertEquals("hi", ((TextMessage) m).getText());
      assertEquals("c1", m.getJMSCorrelationID());
      assertEquals(7, m.getJMSPriority());
      assertEquals("kind", m.getJMSType());
      // The reply-to name r is resolved to queue r, which JMSConfig.xml declares.
      assertEquals("r", ((Queue) m.getJMSReplyTo()).getQueueName());
      assertEquals("red", m.getStringProperty("colour"));
   }

   @Test
   public void testErrors() throws Exception {
      String send = "source active:jms-send+destination@jms-queue:q+body@literal:x+header@data:text/xml,<nvp>";
      // An element in the header nvp that isn't a JMS header field is refused.
      assertTrue(TestKernel.run(send + "<Colour>red</Colour></nvp>").startsWith("ERROR Unsupported Header field"));
      // A JMSDeliveryMode value that isn't a known mode is refused.
      assertTrue(TestKernel.run(send + "<JMSDeliveryMode>often</JMSDeliveryMode></nvp>")
              .startsWith("ERROR Unsupported JMSDeliveryMode"));
      // A send with no destination argument fails before anything is sent.
      assertTrue(TestKernel.run("source active:jms-send+body@literal:x").startsWith("ERROR Expected destination argument"));
      // A destination that isn't a jms-queue: or jms-topic: URI fails with the longer form of the
      // same message.
      assertTrue(TestKernel.run("source active:jms-send+destination@q+body@literal:x").startsWith("ERROR Expected destination argument with"));
      // Sinking to queue m fails because its configured MapMessage type isn't supported for a
      // sink.
      assertTrue(TestKernel.run("sink jms-queue:m literal:x").startsWith("ERROR Unsupported message type"));
      // None of the failed sends put a message on q, so receive times out and returns null.
      assertEquals(null, receive("q"));
   }
}
