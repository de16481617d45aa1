/*
 * Keeps pds values in memory, keyed by zone and pds identifier joined with a colon, and answers
 * source, sink, exists and delete on them. Each entry owns a golden thread expiry function, and
 * value sources and exists answers are tied to it. Replacing or removing an entry invalidates that
 * thread, so those cached answers expire. An exists on an unknown key stores a placeholder with no
 * representation, so even a negative answer has a thread that a later sink cuts. Sink and delete
 * responses always expire.
 */
package org.teldafen.dorvitor.mod.pds;

import com.ten60.dorvitor.urrequest.URRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dorvitor.layer0.nkf.INKFExpiryFunction;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.GoldenThreadExpiryFunction;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestResponseFields;

// Lightweight alternative PDS implementation.
public class PDSInMemoryImpl extends StandardAccessorImpl {
    /**
     * Shared across threads; entries are only ever put, replaced or removed whole.
     */
    private Map<String, InMemoryResource> mTable;

    public PDSInMemoryImpl() {
        declareThreadSafe();
        mTable = new ConcurrentHashMap<String, InMemoryResource>();
    }

    public void onRequest(INKFRequestContext context) throws Exception {
        int verb = context.getThisRequest().getVerb();
        if (verb == URRequest.RQT_META) {
            super.onMeta(context);
        } else {
            // The zone and pds arguments form the key, so the same pds name in two zones gives two
            // separate entries.
            onRequest(context.getThisRequest().getArgumentValue("zone"), context
                    .getThisRequest().getArgumentValue("pds"), context);
        }
    }

    public void onRequest(String aZone, String aKey, INKFRequestContext aHelper)
        throws NKFException {
        // For example, zone "z" and pds "pds:/a/b" give the key "z:pds:/a/b".
        String key = aZone + ":" + aKey;
        switch (aHelper.getThisRequest().getVerb()) {
        case URRequest.RQT_SOURCE:
            source(key, aHelper);
            break;
        case URRequest.RQT_SINK:
            sink(key, aHelper);
            break;
        case URRequest.RQT_EXISTS:
            exists(key, aHelper);
            break;
        case URRequest.RQT_DELETE:
            delete(key, aHelper);
            break;
        // Other verbs create no response.
        default:
        }
    }

    public void sink(String aKey, INKFRequestContext aHelper) {
        INKFResponseReadOnly primary = aHelper.getThisRequest().getPrimaryAsResponse();
        boolean debug = aHelper.getKernelContext().getKernel().inDebug();
        String debugString = debug ? aHelper.getThisRequest().getIdentifier() : null;
        InMemoryResource resource = new InMemoryResource(primary, debugString);
        // Replacing an entry, including an exists placeholder, invalidates the old thread so
        // anything cached from it expires.
        InMemoryResource existing = mTable.put(aKey, resource);
        if (existing != null) {
            existing.invalidate();
        }
        INKFResponse response = aHelper.createResponseFrom(null);
        // The sink reply carries no value and is never cached.
        response.setExpiry(INKFResponse.EXPIRY_ALWAYS);
    }

    public void source(String aKey, INKFRequestContext aHelper) throws NKFException {
        // An unknown key, or an exists placeholder, creates no response here.
        InMemoryResource r = mTable.get(aKey);
        if (aKey.endsWith("/")) {
            // A set identifier ("pds:/a/") answers the stored identifiers one level below it.
            HDSBuilder b = new HDSBuilder();
            b.pushNode("set");
            for (Map.Entry<String, InMemoryResource> e : mTable.entrySet()) {
                // Keys outside the prefix get "/" so the slash test drops them. For key
                // "z:pds:/a/", entry "z:pds:/a/b" gives rest "b" and is listed as "pds:/a/b",
                // while "z:pds:/a/c/d" gives "c/d" and the set key itself gives "", so both are
                // skipped, as are placeholders.
                String rest = e.getKey().startsWith(aKey) ? e.getKey().substring(aKey.length()) : "/";
                if (rest.length() > 0 && rest.indexOf('/') < 0 && e.getValue().getRepresentation() != null)
                    b.addNode("identifier", aHelper.getThisRequest().getArgumentValue("pds") + rest);
            }
            aHelper.createResponseFrom(b.getRoot());
        } else if (r != null && r.getRepresentation() != null) {
            INKFResponse response = aHelper.createResponseFrom(r.getRepresentation());
            // The value's expiry follows the entry's thread, and the headers saved at sink are
            // replayed on each source.
            response.setExpiry(INKFResponse.EXPIRY_FUNCTION, r.getExpiry());
            if (r.getUserMetaData() != null)
                response.setHeaders(r.getUserMetaData());
        }
    }

    public void exists(String aKey, INKFRequestContext aHelper) {
        InMemoryResource r = mTable.get(aKey);
        // an exists placeholder holds no representation and is not found
        INKFResponse response = aHelper.createResponseFrom(r != null && r.getRepresentation() != null);
        INKFExpiryFunction expiry;
        if (r != null) {
            expiry = r.getExpiry();
        } else {
            boolean debug = aHelper.getKernelContext().getKernel().inDebug();
            String debugString = debug ? aHelper.getThisRequest().getIdentifier() : null;
            r = new InMemoryResource(null, debugString);
            // a sink that stored the key since the get above is kept
            InMemoryResource stored = mTable.putIfAbsent(aKey, r);
            // Whichever entry ends up in the table supplies the expiry, so the answer depends on
            // the thread that a later sink or delete invalidates.
            expiry = (stored != null ? stored : r).getExpiry();
        }
        response.setExpiry(INKFResponse.EXPIRY_FUNCTION, expiry);
    }

    public void delete(String aKey, INKFRequestContext aHelper) {
        // The response tells whether a stored entry (not an exists placeholder) was removed.
        // Removing it invalidates its thread, so its cached sources and exists answers expire.
        InMemoryResource r = mTable.remove(aKey);
        if (r != null)
            r.invalidate();
        INKFResponse response = aHelper.createResponseFrom(r != null && r.getRepresentation() != null);
        response.setExpiry(INKFResponse.EXPIRY_ALWAYS);
    }

    /**
     * Holds one sunk response, or a placeholder when built from null, together with its own golden
     * thread.
     */
    private static class InMemoryResource {
        private final GoldenThreadExpiryFunction mExpiry;

        private final Object mRepresentation;

        private final IRequestResponseFields mUserMeta;

        public InMemoryResource(INKFResponseReadOnly aResponse, String aDebug) {
            if (aDebug != null) {
                // In debug the thread is named after the request identifier that created it,
                // otherwise after the fixed name "PDS".
                mExpiry = new GoldenThreadExpiryFunction(aDebug);
            } else {
                mExpiry = new GoldenThreadExpiryFunction("PDS");
            }
            if (aResponse != null) {
                mRepresentation = aResponse.getRepresentation();
                mUserMeta = aResponse.getHeaders();
            } else {
                mRepresentation = null;
                mUserMeta = null;
            }
        }

        public void invalidate() {
            mExpiry.invalidate();
        }

        public Object getRepresentation() {
            return mRepresentation;
        }

        public INKFExpiryFunction getExpiry() {
            return mExpiry;
        }

        public IRequestResponseFields getUserMetaData() {
            return mUserMeta;
        }
    }
}
