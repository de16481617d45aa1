package com.ten60.dorvitor.urrequest;

/**
 * Where a request comes from: the module whose code issued it.
 */
public interface IRequestorContext {
   ClassLoader getClassLoader();
}
