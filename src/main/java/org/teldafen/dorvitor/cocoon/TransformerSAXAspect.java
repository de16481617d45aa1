/*
 * Adapts a Cocoon transformer to the IAspectSAX interface so that it can process SAX streams. The
 * constructor runs once per instance: it reads the "src", "param", "configuration" and operand
 * arguments through the XAHelper, then takes the transformer through Avalon logging, service and
 * configuration. Each handleContent call then sets up the transformer, connects its output to the
 * caller's handlers, streams the operand through it and recycles it. The fields hold state shared
 * across calls, and the single transformer instance keeps per-run state between setup and recycle.
 */
package org.teldafen.dorvitor.cocoon;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.util.DorviTorException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.SAXConfigurationHandler;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.transformation.AbstractTransformer;
import org.apache.cocoon.xml.ContentHandlerWrapper;
import org.apache.cocoon.xml.XMLConsumer;
import org.teldafen.dorvitor.xml.representation.IAspectSAX;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnlyIterator;
import org.teldafen.dorvitor.xml.xda.XPathLocationException;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * TransformerSAXAspect wraps a Cocoon Transformer as a IAspectSAX
 */
public class TransformerSAXAspect implements IAspectSAX {

    /**
     * @param aTransformer the wrapped Transformer
     * @throws java.net.URISyntaxException if transformer configuration had bad syntax
     * @throws DorviTorException          if the "src" value did not resolve
     * @throws XPathLocationException      if parameters are incorrect
     * @throws ServiceException            if service initialization fails
     * @throws java.io.IOException         if configuration fails
     * @throws ConfigurationException      if configuration is bad or fails
     * @throws SAXException                if transformer initialization fails
     */
    public TransformerSAXAspect(AbstractTransformer aTransformer, XAHelper aHelper) throws URISyntaxException, DorviTorException, XPathLocationException, ServiceException, IOException, ConfigurationException, SAXException {
        mTransformer = aTransformer;
        mHelper = aHelper;

        // Kept so that every handleContent call passes the same object model to setup.
        mObjectModel = InitialisationAccessor.getObjectModel();

        URI src = aHelper.getURI("src");
        mSrc = src != null ? src.toString() : null;
        // The fetched representation is discarded; the request exists so that an unresolvable
        // "src" fails here with a DorviTorException rather than later during a transform.
        if (src != null) {
            aHelper.getResource(src,
                    IURAspect.class
            );
        }

        mParameters = new Parameters();

        // Copy each map:parameter of the "param" argument into the transformer parameters
        if (aHelper.getURI("param") != null) {
            // The path matches map:parameter elements at any depth. A later element with the same
            // name replaces the earlier value in Parameters.
            IXDAReadOnlyIterator i = aHelper.getParameter().getXDA().readOnlyIterator("//map:parameter");
            while (i.hasNext()) {
                i.next();
                String name = i.getText("@name", false);
                String value = i.getText("@value", false);
                mParameters.setParameter(name, value);
            }
        }

        // The operand's SAX aspect becomes the transformer's input in handleContent.
        mInput = (IAspectSAX) aHelper.getOperand(IAspectSAX.class)
                .getAspect(IAspectSAX.class);

        Logger logger = InitialisationAccessor.getLogger();
        // Logging is enabled before service and configure, following the Avalon lifecycle order.
        mTransformer.enableLogging(logger);
        if (mTransformer instanceof Serviceable) {
            Serviceable serviceable = (Serviceable) mTransformer;
            ServiceManager manager = InitialisationAccessor.getServiceManager();
            serviceable.service(manager);
        }
        if (mTransformer instanceof Configurable) {
            Configurable configurable = (Configurable) mTransformer;
            Configuration configuration = null;
            URI configurationURI = aHelper.getURI("configuration");
            if (configurationURI != null) {
                // A supplied "configuration" resource is replayed as SAX into a
                // SAXConfigurationHandler to build the Avalon Configuration tree. No lexical
                // handler or dependency list is passed.
                IAspectSAX saxConfig = (IAspectSAX) aHelper.getResource(configurationURI,
                        IAspectSAX.class)
                        .getAspect(IAspectSAX.class);
                SAXConfigurationHandler sch = new SAXConfigurationHandler();
                saxConfig.handleContent(sch, null, null);
                configuration = sch.getConfiguration();
            } else {
                // Without a "configuration" argument, the configuration from
                // InitialisationAccessor is used.
                configuration = InitialisationAccessor.getConfiguration();
            }
            configurable.configure(configuration);
        }
    }

    /**
     * Synchronized because concurrent calls would interleave setup, consumer and recycle on the
     * one shared transformer.
     */
    public synchronized void handleContent(ContentHandler aContentHandler, LexicalHandler aLexicalHandler, List aUsageDependencies) throws IOException, SAXException {
        try {

            // A fresh resolver per call records the resources this run fetches in this call's
            // aUsageDependencies list.
            XASourceResolver resolver = new XASourceResolver(mHelper, aUsageDependencies);
            mTransformer.setup(resolver, mObjectModel, mSrc, mParameters);
            XMLConsumer consumer = new ContentHandlerWrapper(aContentHandler, aLexicalHandler);
            mTransformer.setConsumer(consumer);
            // The transformer receives both content and lexical events from the input and forwards
            // its results to the wrapped consumer.
            mInput.handleContent(mTransformer, mTransformer, aUsageDependencies);

        } catch (ProcessingException e) {
            // Only ProcessingException is wrapped; SAXException and IOException propagate
            // unchanged.
            SAXException ex = new SAXException("Failure to setup transformer: " + mTransformer.getClass().getName(), e);
            ex.initCause(e);
            throw ex;
        } finally {
            // Recycling in finally resets the transformer even after a failure, so the next call
            // can run setup again.
            mTransformer.recycle();
        }
    }

    private AbstractTransformer mTransformer;
    private IAspectSAX mInput;
    private XAHelper mHelper;
    private Map mObjectModel;
    private String mSrc;
    private Parameters mParameters;
}
