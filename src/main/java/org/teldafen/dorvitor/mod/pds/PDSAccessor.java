/*
 * Fronts PDS storage with a resource fallback. Each non-meta request is rewritten into an
 * active:pds request carrying the configured zone and an instance identifier. For identifiers
 * starting "fpds", the answer is merged with, or replaced by, the matching "res" resources of the
 * nearest identified space. A source with no stored value falls back to the res resource and
 * attaches golden threads, so the cached answer can expire once the pds entry appears. Exists on
 * an fpds identifier also consults the space listing; other verbs pass the pds response through.
 */
package org.teldafen.dorvitor.mod.pds;

import com.ten60.dorvitor.urrequest.URRequest;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSPredicateFactory;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;

public class PDSAccessor extends StandardAccessorImpl {

    /**
     * Response header naming where a source was served from: "pds" for a stored value, "res" for
     * the fallback resource; merged set listings carry no header.
     */
    public static final String FPDS_METADATA_KEY = "FPDS_METADATA_KEY";

    public PDSAccessor() {
        declareThreadSafe();
        // source, sink, exists and delete
        declareSupportedVerbs(15);
    }

    /**
     * Meta requests go to the standard handler; every other verb is forwarded to active:pds, so
     * the shape of each reply depends on that endpoint.
     */
    public void onRequest(INKFRequestContext context) throws Exception {
        int verb = context.getThisRequest().getVerb();
        if (verb == URRequest.RQT_META) {
            super.onMeta(context);
        } else {
            // The zone is read from config on every request, and every pds request this accessor
            // forwards is scoped by it.
            IHDSNode config = (IHDSNode) context.source("res:/etc/pdsConfig.xml",
                    IHDSNode.class);
            String zone = (String) config.getFirstValue("/config/zone");
            String instance = null;
            // The instance identifier comes from dorvitor config when present, otherwise from this
            // host's canonical name; it is passed to active:pds and used for the golden thread
            // names below.
            instance = (String) context.source("dorvitor:/config/dorvitor.instance.identifier", String.class);
            if (instance == null) {
                instance = InetAddress.getLocalHost().getCanonicalHostName();
            }
            // An "fpds" identifier enables fallback and is turned into its pds form by dropping
            // the first character, e.g. "fpds:/a/b" becomes "pds:/a/b".
            boolean fallback = context.getThisRequest().getIdentifier().startsWith("fpds");
            String identifier = null;
            boolean frompds = false;
            if (fallback)
                identifier = context.getThisRequest().getIdentifier().substring(1);
            else
                identifier = context.getThisRequest().getIdentifier();
            context.setCWU(null);
            // The forwarded request keeps the caller's verb; for a sink the incoming primary
            // response is passed on as the value to store.
            INKFRequest req = context.createRequest("active:pds");
            req.setVerb(verb);
            req.addArgument("pds", identifier);
            req.addArgument("zone", zone);
            req.addArgument("instance", instance);
            if (verb == URRequest.RQT_SINK) {
                req
                        .addPrimaryArgumentFromResponse(context.getThisRequest()
                                .getPrimaryAsResponse());
            }
            INKFResponseReadOnly respFromPDS;
            respFromPDS = context.issueRequestForResponse(req);
            Object representation = respFromPDS.getRepresentation();

            if (verb == URRequest.RQT_SOURCE) {
                // For "fpds:/a/", the pds listing and the res listing of directory "res:/a/" are
                // both rewritten to fpds form by replacing their three-letter prefix, e.g.
                // "pds:/a/b" and "res:/a/b" both become "fpds:/a/b", so the HashSet keeps each
                // name once whichever store holds it.
                if (isIdentifierSetBoundary(identifier) && fallback) {
                    // one level down, and we're doing a FPDS on an identifier with
                    // a path ending in "/" as per the rules of the mangling scheme
                    // so we need to combine resources into pds results
                    IHDSNode resSet = getResSet(identifier, context);
                    Set<String> identifiers = new HashSet<String>();
                    IHDSNode pdsSet = (IHDSNode) representation;
                    for (IHDSNode n : pdsSet.getNodes("/set/identifier")) {
                        identifiers.add("fpds" + n.getValue().toString().substring(3));
                    }
                    for (IHDSNode n : resSet.getNodes("/set/identifier")) {
                        identifiers.add("fpds" + n.getValue().toString().substring(3));
                    }
                    // put the merged contents of both into their own set node
                    HDSBuilder b = new HDSBuilder();
                    b.pushNode("set");
                    for (String resId : identifiers) {
                        b.addNode("identifier", resId);
                    }
                    representation = b.getRoot();
                    // The merged set becomes the whole response, replacing what active:pds
                    // returned.
                    context.createResponseFrom(representation);
                } else if (representation == null) {
                    // Without fallback a missing value is an error that carries the identifier and
                    // zone.
                    if (!fallback) {
                        throw context.createFormattedException("EX_PDS_NOT_FOUND",
                                "MSG_PDS_NOT_FOUND", null, null, new Object[] {
                                        identifier, zone });
                    }
                    // representation is null due to there not being a resource/pds, so fallback
                    // get hold of the "res" equivalent of the pds
                    respFromPDS = context.sourceForResponse("res"
                            + identifier.substring(3));
                    // get the corresponding golden threads and attach to the response
                    // (either the resource will be invalidated, or the directories so that
                    // fpds will detect a fallback once the pds is created)
                    req = context.createRequest("active:attachGoldenThread");
                    // Two threads are attached, one for the entry and one for its directory cut at
                    // the last slash, e.g. "pds:/a/b" and "pds:/a/".
                    req.addArgument("id", PDSUtils.getGoldenThread(instance, zone,
                            identifier));
                    req.addArgument("id", PDSUtils.getGoldenThread(instance, zone,
                            identifier.substring(0, identifier
                                    .lastIndexOf('/') + 1)));
                    context.issueRequest(req);
                    INKFResponse respOut = context.createResponseFrom(respFromPDS);
                    respOut.setHeader(FPDS_METADATA_KEY, "res");
                } else {
                    INKFResponse respOut = context.createResponseFrom(respFromPDS);
                    respOut.setHeader(FPDS_METADATA_KEY, "pds");
                }
            } else if ((verb == URRequest.RQT_EXISTS) && (fallback)) {
                // A negative pds answer for an fpds identifier is retried against the res listing
                // of its directory.
                boolean exists = (Boolean) representation;
                if (!exists) {
                    IHDSNode resSet = getResSet(getSetIdentifier(identifier), context);
                    // A set identifier exists if its directory listing has any child; getResSet
                    // adds an "empty" node for a directory without resources, so a present but
                    // empty directory counts, while a missing directory yields an empty set and
                    // false.
                    if (isIdentifierSetBoundary(identifier)) {
                        exists = resSet.getFirstNode("/set/*") != null;
                    } else {
                        // Otherwise the res form of the name must appear in its directory's
                        // listing, e.g. "pds:/a/b" is looked for as "res:/a/b" among the entries
                        // of "res:/a/".
                        String expectingId = "res" + identifier.substring(3);
                        for (IHDSNode n : resSet.getNodes("/set/identifier")) {
                            if (n.getValue().toString().equals(expectingId)) {
                                exists = true;
                                break;
                            }
                        }
                    }
                }
                context.createResponseFrom(exists);
            } else {
                // Sink, delete and non-fpds exists requests return the pds response unchanged.
                context.createResponseFrom(respFromPDS);
                frompds = true;
            }
        }
    }

    /**
     * A trailing slash marks an identifier that names a set of children rather than one value.
     */
    static boolean isIdentifierSetBoundary(String aIdentifier) {
        return aIdentifier.endsWith("/");
    }

    /**
     * Keeps everything up to and including the last slash, e.g. "pds:/a/b" gives "pds:/a/"; an
     * identifier with no slash gives an empty string.
     */
    static String getSetIdentifier(String aIdentifier) {
        return aIdentifier.substring(0, aIdentifier.lastIndexOf('/') + 1);
    }

    /**
     * Lists the res identifiers in one directory of the nearest suitable space; the directory id
     * is aIdentifier with its first three characters replaced by "res".
     */
    static IHDSNode getResSet(String aIdentifier, INKFRequestContext aContext)
        throws Exception {
        // we're in a space boundary plus something,
        // so we need to return the res set instead
        // first, find a space container
        IRequestScopeLevel scope = aContext.getKernelContext().getThisKernelRequest()
                .getRequestScope().getParent().getParent();
        ISpace space = scope.getSpace();
        // The search starts two levels above this request's scope and climbs until it finds a
        // non-durable scope whose space has an identity; reaching the top without one is an error.
        while (scope != null
                && (scope.isDurable() || !(space instanceof ISpaceWithIdentity))) {
            scope = scope.getParent();
            space = scope != null ? scope.getSpace() : null;
        }
        if (scope == null) {
            throw new NKFException("no suitable space in request");
        }
        ISpaceWithIdentity swi = (ISpaceWithIdentity) space;
        // The space's identifier and version are passed to active:sls, and its result is requested
        // as a tree of dir and res nodes to search below.
        INKFRequest req = aContext.createRequest("active:sls");
        req.addArgumentAsAbsolute("space", swi.getIdentifier().toString());
        req.addArgumentAsAbsolute("version", swi.getVersion().toString());
        req.setRepresentationClass(IHDSNode.class);
        IHDSNode result = (IHDSNode) aContext.issueRequest(req);
        // find the directory entry...
        String id = "res" + aIdentifier.substring(3);
        // Only the first dir whose @id equals the res form of the identifier is used; when none
        // matches, the returned set has no children.
        IHDSNode dirNode = result.getNodes("//dir")
                .filter(HDSPredicateFactory.namedChildStringEquals("@id", id))
                .getFirstNode();
        // create an equivalent set result...
        HDSBuilder b = new HDSBuilder();
        b.pushNode("set");
        if (dirNode != null) {
            IHDSNodeList ress = dirNode.getNodes("res/@id");
            for (IHDSNode res : ress) {
                String resId = res.getValue().toString();
                b.addNode("identifier", resId);
            }
            // An existing directory without resources gets an "empty" marker, so callers checking
            // for any child can tell it apart from a missing directory.
            if (ress.size() == 0) {
                b.addNode("empty", null);
            }
        }
        return b.getRoot();
    }
}
