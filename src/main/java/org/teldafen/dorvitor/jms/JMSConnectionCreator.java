package org.teldafen.dorvitor.jms;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectBinaryStream;
import com.ten60.dorvitor.urrequest.URRequest;

import java.lang.reflect.Constructor;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFRequestReadOnly;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl;
import org.teldafen.dorvitor.layer1.util.SuperStackClassLoader;
import org.teldafen.dorvitor.xml.representation.IAspectXDA;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnly;

/**
 * A Transreptor which builds a {@link JMSConnectionAspect} from an XDA configuration.
 */
public class JMSConnectionCreator extends NKFTransreptorImpl
{
	/* (non-Javadoc)
	 * @see com.ten60.dorvitor.urii.IURTransreptor#supports(com.ten60.dorvitor.urii.IURRepresentation, java.lang.Class)
	 */
	public boolean supports(IURRepresentation aFrom, Class aTo)
	{
		//note we can support XDA or Binary input
		return (aFrom.hasAspect(IAspectXDA.class) || aFrom.hasAspect(IAspectBinaryStream.class)) && JMSConnectionAspect.class.isAssignableFrom(aTo);
	}

	/* (non-Javadoc)
	 * @see org.teldafen.dorvitor.layer1.nkf.impl.NKFTransreptorImpl#transrepresent(org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper)
	 */
	protected void transrepresent(INKFConvenienceHelper context) throws Exception
	{
		// Whatever form the configuration arrives in, it is read here as XDA.
		IAspectXDA configuration = (IAspectXDA)context.sourceAspect(INKFRequestReadOnly.URI_SYSTEM,IAspectXDA.class);
		//and use the configuration to configure the connection
		//the aspect class is loaded through a SuperStackClassLoader built from this request
		
		URRequest urr = context.getKernelHelper().getThisKernelRequest();
		SuperStackClassLoader cl = new SuperStackClassLoader(urr);
		// Loading the class by name makes it come from cl and not from this class's own loader.
		// The cast below therefore relies on IURAspect being visible to both loaders.
		Class c = cl.loadClass("org.teldafen.dorvitor.jms.JMSConnectionAspect");
		Constructor constructor = c.getConstructor(new Class[] {IXDAReadOnly.class });
		// The context loader is set for the construction, so anything the constructor resolves
		// through the thread context class loader sees cl; then the thread's own is put back.
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(cl);
		IURAspect jmsConnection;
		try
		{
			jmsConnection = (IURAspect)constructor.newInstance(new Object[] { configuration.getXDA()});
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(previous);
		}
		INKFResponse response = context.createResponseFrom(jmsConnection);				
		response.setCreationCost(256);
		context.setResponse(response);
	}

}
