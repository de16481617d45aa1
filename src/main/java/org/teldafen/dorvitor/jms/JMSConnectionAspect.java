package org.teldafen.dorvitor.jms;

import com.ten60.dorvitor.urii.IURAspect;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.teldafen.dorvitor.xml.xda.IXDAReadOnly;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnlyIterator;

/**
 * The JMS connections of a configuration such as
 * <pre>
 * &lt;JMSConfig&gt;
 *   &lt;jndi&gt;&lt;java.naming.factory.initial&gt;...&lt;/java.naming.factory.initial&gt;...&lt;/jndi&gt;
 *   &lt;queueConnectionFactory&gt;QueueConnectionFactory&lt;/queueConnectionFactory&gt;
 *   &lt;topicConnectionFactory&gt;TopicConnectionFactory&lt;/topicConnectionFactory&gt;
 *   &lt;messageType&gt;TextMessage&lt;/messageType&gt;
 *   &lt;destination name="orders"&gt;&lt;messageType&gt;BytesMessage&lt;/messageType&gt;&lt;/destination&gt;
 * &lt;/JMSConfig&gt;
 * </pre>
 * Each child of jndi is one JNDI property; a factory is a JNDI name, connections of it are shared
 * by every aspect of the same JNDI properties. A destination without its own element has the
 * settings of the root.
 */
public class JMSConnectionAspect implements IURAspect
{
	private static Map sConnections = new HashMap();
	private IXDAReadOnly mConfig;
	private Hashtable mEnvironment = new Hashtable();
	private Context mContext;

	public JMSConnectionAspect(IXDAReadOnly aConfig) throws Exception
	{
		mConfig = aConfig;
		IXDAReadOnlyIterator i = aConfig.readOnlyIterator("/JMSConfig/jndi/*");
		while (i.hasNext())
		{
			i.next();
			mEnvironment.put(i.eval("name()").getStringValue(), i.getText(".", true));
		}
		mContext = new InitialContext(mEnvironment);
	}

	/** the settings of the destination aName */
	public IXDAReadOnly getConfiguration(String aName) throws Exception
	{
		IXDAReadOnlyIterator i = mConfig.readOnlyIterator("/JMSConfig/destination");
		while (i.hasNext())
		{
			i.next();
			if (i.getText("@name", true).equals(aName))
			{
				return i;
			}
		}
		i = mConfig.readOnlyIterator("/JMSConfig");
		i.next();
		return i;
	}

	public Context getJNDIContext()
	{
		return mContext;
	}

	/** the connection of the queueConnectionFactory, or null when none is configured */
	public QueueConnection getQueueConnection() throws Exception
	{
		return (QueueConnection)getConnection("queueConnectionFactory");
	}

	/** the connection of the topicConnectionFactory, or null when none is configured */
	public TopicConnection getTopicConnection() throws Exception
	{
		return (TopicConnection)getConnection("topicConnectionFactory");
	}

	private Connection getConnection(String aFactory) throws Exception
	{
		if (!mConfig.isTrue("/JMSConfig/" + aFactory))
		{
			return null;
		}
		String name = mConfig.getText("/JMSConfig/" + aFactory, true);
		final List key = Arrays.asList(new Object[] { aFactory, name, mEnvironment });
		synchronized (sConnections)
		{
			Connection c = (Connection)sConnections.get(key);
			if (c == null)
			{
				Object factory = mContext.lookup(name);
				c = aFactory.startsWith("queue") ? (Connection)((QueueConnectionFactory)factory).createQueueConnection()
					: ((TopicConnectionFactory)factory).createTopicConnection();
				// a broken connection is dropped, so the next request connects again
				c.setExceptionListener(e -> { synchronized (sConnections) { sConnections.remove(key); } });
				sConnections.put(key, c);
			}
			return c;
		}
	}
}
