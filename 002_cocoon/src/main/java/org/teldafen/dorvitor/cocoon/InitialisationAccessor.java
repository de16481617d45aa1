package org.teldafen.dorvitor.cocoon;

import java.util.Map;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.logger.Jdk14Logger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * InitialisationAccessor holds the shared state handed to every wrapped Cocoon component: the
 * EmptyObjectModel, a logger writing to java.util.logging, a service manager that offers no
 * services (a lookup fails with ServiceException) and an empty configuration.
 */
public class InitialisationAccessor {
    private static final Map sObjectModel = new EmptyObjectModel();
    private static final Logger sLogger = new Jdk14Logger(java.util.logging.Logger.getLogger("org.teldafen.dorvitor.cocoon"));
    private static final ServiceManager sServiceManager = new DefaultServiceManager();
    private static final Configuration sConfiguration = new DefaultConfiguration("configuration");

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
