package org.dorvitor.layer0.nkf;

/**
 * Tells whether a response is still valid.
 */
public interface INKFExpiryFunction {
   boolean isExpired();
}
