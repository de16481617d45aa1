package org.teldafen.dorvitor.cocoon;

import com.ten60.dorvitor.urii.IURMeta;
import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceValidity;

/**
 * BinaryStreamSource presents a resource read from DorviTor as an excalibur Source: its bytes come
 * from the readable binary stream, its mime type from the meta. It has no validity; the resource
 * is a dependency of the result instead.
 */
class BinaryStreamSource implements Source {

    public BinaryStreamSource(IAspectReadableBinaryStream aAspect, IURMeta aMeta, URI aURI) {
        mAspect = aAspect;
        mMeta = aMeta;
        mURI = aURI;
    }

    public boolean exists() {
        return true;
    }

    public InputStream getInputStream() throws IOException {
        return mAspect.getInputStream();
    }

    public String getURI() {
        return mURI.toString();
    }

    public String getScheme() {
        return mURI.getScheme();
    }

    public SourceValidity getValidity() {
        return null;
    }

    public void refresh() {
        // the representation is fixed
    }

    public String getMimeType() {
        return mMeta.getMimeType();
    }

    public long getContentLength() {
        return mAspect.getContentLength();
    }

    /** unknown */
    public long getLastModified() {
        return 0;
    }

    private IAspectReadableBinaryStream mAspect;
    private IURMeta mMeta;
    private URI mURI;
}
