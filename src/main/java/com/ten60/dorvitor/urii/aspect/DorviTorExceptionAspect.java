/*
 * Carries a request's failure as an aspect, so that it can travel as a result. Each create method
 * wraps either an exception or an error in a one-aspect representation whose meta is always
 * expired, leaving the other field null.
 */
package com.ten60.dorvitor.urii.aspect;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.util.DorviTorError;
import com.ten60.dorvitor.util.DorviTorException;

import org.teldafen.dorvitor.layer1.meta.AlwaysExpiredMeta;
import org.teldafen.dorvitor.layer1.representation.MonoRepresentationImpl;

/**
 * Holds the failure of a request.
 */
public class DorviTorExceptionAspect implements IAspectDorviTorException {
   /**
    * Through create, only one of these two fields is non-null; Slot.await checks mError first.
    */
   private DorviTorException mException;
   private DorviTorError mError;

   public DorviTorExceptionAspect(DorviTorException aException, DorviTorError aError) {
      mException = aException;
      mError = aError;
   }

   public static IURRepresentation create(DorviTorException aException) {
      return new MonoRepresentationImpl(new AlwaysExpiredMeta("application/x-dorvitor-exception", 0),
              new DorviTorExceptionAspect(aException, null));
   }

   public static IURRepresentation create(DorviTorError aError) {
      return new MonoRepresentationImpl(new AlwaysExpiredMeta("application/x-dorvitor-exception", 0),
              new DorviTorExceptionAspect(null, aError));
   }

   public DorviTorError getError() {
      return mError;
   }

   public DorviTorException getException() {
      return mException;
   }
}
