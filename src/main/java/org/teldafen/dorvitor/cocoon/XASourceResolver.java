package org.teldafen.dorvitor.cocoon;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;
import com.ten60.dorvitor.util.DorviTorException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.Source;
import org.apache.cocoon.environment.SourceResolver;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.xml.sax.SAXException;

/**
 * XASourceResolver implements the Cocoon SourceResolver interface providing access to a DorviTor space.
 *
 * Relative locations passed to resolveURI are resolved against the current working URI;
 * the resulting absolute location is then requested from DorviTor like any other resource.
 */
class XASourceResolver implements SourceResolver {

    /**
     * @param aHelper            helper used to request resources
     * @param aUsageDependencies list receiving each requested representation, may be null
     */
    public XASourceResolver(XAHelper aHelper, List aUsageDependencies) {
        mHelper = aHelper;
        mUsageDependencies = aUsageDependencies;
    }

    public Source resolve(String SystemId) throws ProcessingException, SAXException, IOException {
        throw new ProcessingException("SourceResolver.resolve() not implemented");
    }

    public org.apache.excalibur.source.Source resolveURI(String aLocation) throws MalformedURLException, IOException {
        return resolveURI(aLocation, null, null);
    }

    public org.apache.excalibur.source.Source resolveURI(String aLocation, String aBase, Map aParameters) throws MalformedURLException, IOException {
        URI resource;
        try {
            resource = URI.create(aLocation);
        } catch (IllegalArgumentException e) {
            throw (MalformedURLException) new MalformedURLException(e.getMessage()).initCause(e);
        }

        // Relative locations resolve against the current working URI, not aBase. For example,
        // "c.xsl" against "file:/a/b/page.xml" gives "file:/a/b/c.xsl".
        if (!resource.isAbsolute()) {
            resource = mHelper.getCurrentWorkingURI().resolve(resource);
        }

        try {
            IURRepresentation rep = mHelper.getResource(resource,
                    IAspectReadableBinaryStream.class
            );

            // Each fetched representation is recorded, so the caller's result can depend on
            // everything the transformer read.
            if (mUsageDependencies != null) {
                mUsageDependencies.add(rep);
            }

            IAspectReadableBinaryStream aspect = (IAspectReadableBinaryStream) rep.getAspect(
                    IAspectReadableBinaryStream.class
            );

            // The absolute URI is passed on, so the Source reports where the content came from.
            return new BinaryStreamSource(aspect, rep.getMeta(), resource);

        } catch (DorviTorException e) {
            // DorviTor failures surface as IOException, the only checked failure the
            // SourceResolver contract allows here. aBase appears only in this message.
            throw new IOException("Resource " + aLocation + " " + aBase + " could not be accessed");
        }
    }

    public void release(org.apache.excalibur.source.Source aSource) {
        // nothing to release
    }

    private XAHelper mHelper;
    private List mUsageDependencies;
}
