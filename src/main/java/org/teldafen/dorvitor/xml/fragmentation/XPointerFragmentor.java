/*
 * Answers requests whose URI ends in an xpointer(...) fragment. It takes the path from the
 * fragment, sources the URI without the fragment as an XML aspect, and selects the matching nodes.
 * The nodes are returned as a node-list aspect, with caching and mime type taken from the sourced
 * representation.
 */
package org.teldafen.dorvitor.xml.fragmentation;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.urii.IURRepresentation;

import java.util.List;

import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFResponse;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFFragmentorImpl;
import org.teldafen.dorvitor.layer1.util.URIFactory;
import org.teldafen.dorvitor.xml.representation.IAspectNodeList;
import org.teldafen.dorvitor.xml.representation.IXAspect;
import org.teldafen.dorvitor.xml.xda.DOMXDA;

public class XPointerFragmentor extends NKFFragmentorImpl {

    private static final String ERROR_ID = "Malformed XPointer Fragment";

    public XPointerFragmentor() {
        // The first pattern matches URIs such as doc.xml#xpointer(/a/b).
        super(".*#xpointer\\(.*\\)", ".*");
    }

    protected void fragment(INKFConvenienceHelper context) throws Exception {

        final String fragment = context.getThisRequest().getFragment();

        final String fullURI = context.getThisRequest().getURIWithoutFragment();

        final String xpath = URIFactory.getXPointerPath(fragment);

        final IURRepresentation from = context.source(fullURI, IXAspect.class);

        final IXAspect aspect = (IXAspect) from.getAspect(IXAspect.class);

        // The cast requires a DOM-backed aspect; any other XDA type throws ClassCastException
        // here.
        final DOMXDA xda = (DOMXDA) aspect.getXDA();

        final List nodes = xda.getNodesFor(xpath);

        final IURAspect resultAspect = new NodeListAspect(nodes);

        final INKFResponse response = context.createResponseFrom(resultAspect);

        response.setCreationCost(8);
        // The result is marked cacheable only when the sourced representation is not intermediate.
        if (!from.getMeta().isIntermediate()) {
            response.setCacheable();
        }

        String mime = from.getMeta().getMimeType();
        // An unknown source type is reported as text/xml, since the result is XML nodes.
        if (mime.equals("content/unknown")) {
            mime = "text/xml";
        }

        response.setMimeType(mime);
        context.setResponse(response);
    }

    /**
     * Holds the selected list as given, and getNodes returns that same list.
     */
    private static class NodeListAspect implements IAspectNodeList {

        private List mNodes;

        public NodeListAspect(List nodes) {
            mNodes = nodes;
        }

        public List getNodes() {
            return mNodes;
        }
    }
}
