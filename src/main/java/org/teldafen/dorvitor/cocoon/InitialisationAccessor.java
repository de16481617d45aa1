package org.teldafen.dorvitor.cocoon;

import java.util.Map;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.logger.Jdk14Logger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.excalibur.xml.impl.JaxpParser;
import org.apache.excalibur.xml.sax.SAXParser;
import org.apache.excalibur.xmlizer.DefaultXMLizer;
import org.apache.excalibur.xmlizer.XMLizer;

/**
 * InitialisationAccessor holds the shared state handed to every wrapped Cocoon component: the
 * EmptyObjectModel, a logger writing to java.util.logging, a service manager that offers a SAX
 * parser and an XMLizer (a lookup of any other role fails with ServiceException) and an empty
 * configuration.
 */
public class InitialisationAccessor {
    private static final Map sObjectModel = new EmptyObjectModel();
    private static final Logger sLogger = new Jdk14Logger(java.util.logging.Logger.getLogger("org.teldafen.dorvitor.cocoon"));
    private static final DefaultServiceManager sServiceManager = new DefaultServiceManager();
    private static final Configuration sConfiguration = new DefaultConfiguration("configuration");

    static {
        try {
            sServiceManager.put(SAXParser.ROLE, setUp(new JaxpParser()));
            sServiceManager.put(XMLizer.ROLE, setUp(new DefaultXMLizer()));
        }
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** aComponent given the logger, this service manager, empty parameters and the configuration */
    private static Object setUp(Object aComponent) throws Exception {
        ContainerUtil.enableLogging(aComponent, sLogger);
        ContainerUtil.service(aComponent, sServiceManager);
        ContainerUtil.parameterize(aComponent, new Parameters());
        ContainerUtil.configure(aComponent, sConfiguration);
        return aComponent;
    }

    public static Map getObjectModel() {
        return sObjectModel;
    }

    public static Logger getLogger() {
        return sLogger;
    }

    public static ServiceManager getServiceManager() {
        return sServiceManager;
    }

    public static Configuration getConfiguration() {
        return sConfiguration;
    }
}
