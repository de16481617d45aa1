package org.teldafen.dorvitor.cocoon;

import com.ten60.dorvitor.util.DorviTorException;

import java.util.AbstractMap;
import java.util.Set;

/**
 * EmptyObjectModel stands in for the Cocoon ObjectModel, which is only
 * valid while an active request is in progress when using Cocoon
 * within the Cocoon engine.  Under DorviTor attempts to obtain any value
 * will result in an exception.
 */
public class EmptyObjectModel extends AbstractMap {
    /**
     * All other AbstractMap operations, such as size, isEmpty and containsKey, go through
     * entrySet, so they fail here too.
     */
    public Set entrySet() {
        throw new IllegalArgumentException("Object Model not available");
    }

    /**
     * Overridden so the failure names the requested key.
     */
    public Object get(Object aKey) {
        IllegalArgumentException e = new IllegalArgumentException("Object Model not available");
        e.initCause(new DorviTorException("Failed to access Cocoon Object Model", "Object Model item [" + aKey.toString() + "] not available when running within DorviTor", aKey.toString()));
        throw e;
    }    
}
