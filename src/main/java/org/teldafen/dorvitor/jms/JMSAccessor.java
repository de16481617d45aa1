/*
 * Sends the body of an NKF request to a JMS queue or topic. processRequest routes sink requests to
 * sink and jms-send source requests to send. Both reduce the target to a scheme and a destination
 * name, then pass these to innerSend with the URI to read the body from. innerSend sources the
 * connection aspect, looks the destination up in its JNDI context and opens a session used for
 * that one send. It builds the message with createMessage, which reads the body and then applies
 * the optional properties and header arguments, and pipe copies a binary body into a BytesMessage.
 */
package org.teldafen.dorvitor.jms;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.dorvitor.urii.aspect.IAspectString;
import com.ten60.dorvitor.urrequest.URRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Iterator;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.NKFException;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl;
import org.teldafen.dorvitor.layer1.representation.IAspectNVP;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnly;

/**
 * An Accessor for JMS Destinations.
 * <p>
 * A SINK request on a <code>jms-queue:</code> or <code>jms-topic:</code> URI sends the sunk
 * representation to the named destination. A SOURCE request on <code>active:jms-send</code>
 * sends the <code>body</code> argument to the destination given by the <code>destination</code>
 * argument (with scheme).
 * </p>
 * <p>
 * Optional arguments: <code>header</code> and <code>properties</code> ({@link IAspectNVP})
 * and <code>config</code> (connection configuration, defaulting to <code>ffcpl:/etc/JMSConfig.xml</code>).
 * </p>
 */
public class JMSAccessor extends NKFAccessorImpl
{
	/**
	 * Constructs the Accessor
	 */
	public JMSAccessor()
	{
		super(4,true,3);
	}

	/* (non-Javadoc)
	 * @see org.teldafen.dorvitor.layer1.nkf.impl.NKFAccessorImpl#processRequest(org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper)
	 */
	public void processRequest(INKFConvenienceHelper context) throws Exception
	{
		int reqType = context.getThisRequest().getRequestType();
		// Only sink requests, and source requests whose active type is jms-send, are handled;
		// any other request ends in an Unsupported Operation exception.
		if(reqType == URRequest.RQT_SINK)
		{
			sink(context);
		}
		else if((reqType == URRequest.RQT_SOURCE) && "jms-send".equals(context.getThisRequest().getActiveType()))
		{
			send(context);
		}
		else
		{
			throw new NKFException("Unsupported Operation");
		}
	}

	/**
	 * The connection aspect is sourced from the config argument when the request has one,
	 * otherwise from the fixed ffcpl path; the JMSConnectionCreator transreptor in this document
	 * can build that aspect from an XDA or binary representation.
	 */
	private JMSConnectionAspect getConnection(INKFConvenienceHelper context) throws Exception
	{
		//allow a configuration param
		String config = "ffcpl:/etc/JMSConfig.xml";
		if(context.exists("this:param:config"))
		{
			config = "this:param:config";
		}			
		return (JMSConnectionAspect)context.sourceAspect(config, JMSConnectionAspect.class);		
	}
	
	/**
	 * For a SINK the body is the sunk representation, read through URI_SYSTEM. The destination
	 * name is the active type when there is one, else the scheme-specific part: a request on
	 * jms-queue:orders gives scheme jms-queue and name orders.
	 */
	private void sink(INKFConvenienceHelper aContext) throws Exception
	{
		//get type
		String name = aContext.getThisRequest().getActiveType();
		URI destination = URI.create(aContext.getThisRequest().getURI());
		if(name == null)
		{
			name = destination.getSchemeSpecificPart();
		}
		String scheme = destination.getScheme();
		innerSend(scheme,name,INKFRequestReadOnly.URI_SYSTEM,aContext);
	}

	private void send(INKFConvenienceHelper aContext) throws Exception
	{
		getConnection(aContext);

		// A missing destination argument fails here, before any URI parsing.
		String destinationString = aContext.getThisRequest().getArgument("destination");
		if(destinationString == null)
		{
			throw new NKFException("Expected destination argument");
		}
		// URI.create throws IllegalArgumentException for a string that is not a valid URI.
		URI destination = URI.create(destinationString);
		
		// For jms-topic:prices the name is prices and the scheme jms-topic; a string with no
		// colon, such as prices, has no scheme and is rejected below.
		String name = destination.getSchemeSpecificPart();
		String scheme = destination.getScheme();
		if(scheme == null)
		{
			throw new NKFException("Expected destination argument with a jms-queue or jms-topic scheme");
		}

		// The body is read from the body argument of the active request.
		innerSend(scheme, name, "this:param:body", aContext);
	}
	
	private void innerSend(String aScheme, String aDestination, String aBodyURI, INKFConvenienceHelper aContext) throws Exception
	{
		JMSConnectionAspect connection = getConnection(aContext);
		// Per-destination settings, including the messageType read by createMessage, come from the
		// connection's configuration for this destination name.
		IXDAReadOnly config = connection.getConfiguration(aDestination);
		
		if(aScheme.equals("jms-queue"))
		{
			// The name is resolved in the connection's JNDI context; the cast throws
			// ClassCastException if the name is bound to something other than a Queue.
			Queue dest = (Queue)connection.getJNDIContext().lookup(aDestination);
			QueueConnection qc = connection.getQueueConnection();
			if(qc == null)
			{
				throw new Exception("No QueueConnectionFactory registered");
		    }
			// A new non-transacted, auto-acknowledge session is made for each send and closed in
			// the finally block, so it is released even when building or sending the message
			// throws.
			QueueSession queueSession = qc.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
			try
			{
				QueueSender    queueSender = queueSession.createSender(dest);
				
				Message m = createMessage(queueSession,aBodyURI,config,connection, aContext);
				// Message.DEFAULT_TIME_TO_LIVE is zero, so the message is sent without an expiry
				// time.
				queueSender.send(m,m.getJMSDeliveryMode(),m.getJMSPriority(),Message.DEFAULT_TIME_TO_LIVE);
			}
			finally
			{
				queueSession.close();
			}
		}
		
		if(aScheme.equals("jms-topic"))
		{
			// Same flow as the queue branch, with a Topic lookup, a publisher and a topic session
			// made for this one send.
			Topic dest = (Topic)connection.getJNDIContext().lookup(aDestination);
			TopicConnection tc = connection.getTopicConnection();
			if(tc == null)
			{
				throw new Exception("No TopicConnectionFactory registered");
			}
			TopicSession topicSession = tc.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
			try
			{
				TopicPublisher topicPublisher = topicSession.createPublisher(dest);
				
				Message m = createMessage(topicSession,aBodyURI,config,connection, aContext);
				topicPublisher.publish(m,m.getJMSDeliveryMode(),m.getJMSPriority(),Message.DEFAULT_TIME_TO_LIVE);
			}
			finally
			{
				topicSession.close();
			}
		}
	}

	private Message createMessage(Session aSession, String aBodyURI, IXDAReadOnly aConfig, JMSConnectionAspect aConnection, INKFConvenienceHelper aContext) throws Exception
	{
		// The messageType text chooses how the body is read: TextMessage reads it as a string,
		// BytesMessage as a byte stream, and any other value throws.
		String mt = aConfig.getText("messageType", true);
		Message m = null;
		if(mt.equals("TextMessage"))
		{
			IURRepresentation rep = aContext.source(aBodyURI,IAspectString.class);
			String s = ((IAspectString)rep.getAspect(IAspectString.class)).getString();
			TextMessage tm = aSession.createTextMessage();
			tm.setText(s);
			// The MIME type of the sourced body travels as the ContentType string property (a JMS
			// property name is an identifier).
			tm.setStringProperty("ContentType", rep.getMeta().getMimeType());
			m = tm;
		}
		else if(mt.equals("BytesMessage"))
		{
			IURRepresentation rep = aContext.source(aBodyURI,IAspectReadableBinaryStream.class);
			InputStream is = ((IAspectReadableBinaryStream)rep.getAspect(IAspectReadableBinaryStream.class)).getInputStream();
			BytesMessage bm = aSession.createBytesMessage();
			pipe(is,bm);	
			bm.setStringProperty("ContentType", rep.getMeta().getMimeType());
			m = bm;
		}
		else 
		{
			throw new NKFException("Unsupported message type",mt,null);
		}
		
		// Properties are set after ContentType, so a property with that name overwrites it.
		if(aContext.exists("this:param:properties"))
		{
		    // Each name/value pair becomes a string property on the message.
		    IAspectNVP properties = (IAspectNVP)aContext.sourceAspect("this:param:properties",IAspectNVP.class);
		    Iterator i = properties.getNames().iterator();
		    while (i.hasNext())
		    {
		        String key = (String)i.next();
		        String value = properties.getValue(key);
		        m.setStringProperty(key,value);
		    }
		}
		
		// The send passes delivery mode and priority on, so a header may set them.
		m.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
		m.setJMSPriority(Message.DEFAULT_PRIORITY);
		if(aContext.exists("this:param:header"))
		{
		    IAspectNVP properties = (IAspectNVP)aContext.sourceAspect("this:param:header",IAspectNVP.class);
		    Iterator i = properties.getNames().iterator();
		    while (i.hasNext())
		    {
		        String key = (String)i.next();
		        String value = properties.getValue(key);
		        // Header names are matched exactly; any name not listed below throws, so one
		        // unknown field aborts the whole send.
		        if(key.equals("JMSCorrelationID"))
		        {
		        	m.setJMSCorrelationID(value);
		        }
		        else if(key.equals("JMSDeliveryMode"))
		        {
		        	int mode;
		        	// Only the exact strings persistent and non-persistent are accepted.
		        	if(value.equals("persistent")) mode = DeliveryMode.PERSISTENT;
		        	else if(value.equals("non-persistent")) mode = DeliveryMode.NON_PERSISTENT;
		        	else throw new NKFException("Unsupported JMSDeliveryMode","expected persistent or non-persistent",null);
		        	m.setJMSDeliveryMode(mode);
		        }
		        else if(key.equals("JMSExpiration"))
		        {
		        	// Expiration and timestamp values are parsed as longs; a non-numeric value
		        	// throws NumberFormatException.
		        	long expiration = Long.parseLong(value);
		        	m.setJMSExpiration(expiration);
		        }
		        else if(key.equals("JMSMessageID"))
		        {
		        	m.setJMSMessageID(value);
		        }
		        else if(key.equals("JMSPriority"))
		        {
		        	int priority = Integer.parseInt(value);
		        	m.setJMSPriority(priority);
		        }
		        else if(key.equals("JMSRedelivered"))
		        {
		        	// Boolean.valueOf yields true only for the text true, ignoring case; any other
		        	// text, such as yes, gives false.
		        	boolean redel = Boolean.valueOf(value).booleanValue();
		        	m.setJMSRedelivered(redel);
		        }
		        else if(key.equals("JMSTimestamp"))
		        {
		        	long timestamp = Long.parseLong(value);
		        	m.setJMSTimestamp(timestamp);
		        }
		        else if(key.equals("JMSType"))
		        {
		        	m.setJMSType(value);
		        }
		        else if(key.equals("JMSReplyTo"))
		        {
		        	// The reply-to value is a JNDI name, looked up in the same context as the
		        	// destination.
		        	Destination dest = (Destination)aConnection.getJNDIContext().lookup(value);
			    	m.setJMSReplyTo(dest);		        	
		        }
		        else
		        {
			        throw new NKFException("Unsupported Header field",key,null);
		        }
		    }
		}
		
		return m;
	}

	/**
	 * Copies the stream into the message in chunks of up to 256 bytes: a 600-byte body is written
	 * as 256, 256 and 88 bytes.
	 */
	public static void pipe(InputStream aInput, BytesMessage aOutput) throws IOException, JMSException
	{
		byte[] b = new byte[256];
		int len;
		try
		{
			// The loop ends when read returns -1 at end of stream, and also on a zero-length read.
			while((len = aInput.read(b))>0)
			{
				aOutput.writeBytes(b,0,len);
			}
		}
		finally
		{
			// The input stream is closed even if a write to the message fails.
			aInput.close();
		}		
	}

}
