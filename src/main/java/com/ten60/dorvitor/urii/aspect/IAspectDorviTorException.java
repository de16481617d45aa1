package com.ten60.dorvitor.urii.aspect;

import com.ten60.dorvitor.urii.IURAspect;
import com.ten60.dorvitor.util.DorviTorError;
import com.ten60.dorvitor.util.DorviTorException;

/**
 * The failure of a request, carried as a representation: an error or an exception.
 */
public interface IAspectDorviTorException extends IURAspect {
   DorviTorError getError();

   DorviTorException getException();
}
