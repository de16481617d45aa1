/*
 * Tracks one asynchronous kernel request, which the scheduler completes through receiveAsyncResult
 * or receiveAsyncException. Callers either block in join or register a listener; the monitor of
 * mRequest guards the result, the exception flag and the listener, and wakes joiners. The handle
 * is also the invocation handler for a helper proxy given to the listener: setResponse calls are
 * captured here and all others are forwarded to mHelper. After the listener returns, the captured
 * response, or a void aspect if none was set, is passed to mHelper.handleAsyncResponse, and any
 * failure goes to handleAsyncException.
 */
package org.teldafen.dorvitor.layer1.nkf.impl;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.urii.aspect.IAspectDorviTorException;
import com.ten60.dorvitor.urii.aspect.VoidAspect;
import com.ten60.dorvitor.urrequest.IURRequestor;
import com.ten60.dorvitor.urrequest.URResult;
import com.ten60.dorvitor.util.DorviTorError;
import com.ten60.dorvitor.util.DorviTorException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.teldafen.dorvitor.layer1.nkf.INKFAsyncRequestHandle;
import org.teldafen.dorvitor.layer1.nkf.INKFAsyncRequestListener;
import org.teldafen.dorvitor.layer1.nkf.INKFBasicHelper;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.NKFException;

public class NKFAsyncRequestHandleImpl implements INKFAsyncRequestHandle, IURRequestor,
        InvocationHandler {
   private NKFRequestImpl mRequest;
   private NKFHelperImpl mHelper;
   /**
    * Non-null once a result or exception representation has arrived; join and setListener use null
    * to mean still pending.
    */
   private IURRepresentation mResult;
   private boolean mException;
   private INKFAsyncRequestListener mListener;
   private IURRepresentation mResponse;
   /**
    * Set by a proxied setResponse call and cleared by getResponse, so each callback starts without
    * a response.
    */
   private boolean mResponseSet;

   public NKFAsyncRequestHandleImpl(NKFRequestImpl aRequest, NKFHelperImpl aHelper) {
      mRequest = aRequest;
      mHelper = aHelper;
   }

   public IURRepresentation join() throws NKFException, InterruptedException {
      return join(0);
   }

   /**
    * The timeout is in milliseconds, and 0 waits until notified. Null is returned if nothing
    * arrived in time. An exception result is rethrown as an NKFException; a normal result is first
    * declared as a dependency of the request URI.
    */
   public IURRepresentation join(long aTimeout) throws NKFException, InterruptedException {
      synchronized (mRequest) {
         if (null == mResult) {
            mRequest.wait(aTimeout);
         }
      }
      if (null != mResult) {
         if (mException) {
            throw handleException();
         }
         else {
            mHelper.declareDependency(mRequest.getKernelRequest().getURI(), mResult);
            return mResult;
         }
      }
      return null;
   }

   public void setListener(INKFAsyncRequestListener aListener) {
      boolean issueCallbackNow = false;
      // Storing the listener and checking the result under the same lock as innerReceive means a
      // result arriving concurrently is seen by one side or the other.
      synchronized (mRequest) {
         mListener = aListener;
         if (null != mResult) {
            issueCallbackNow = true;
         }
      }

      if (issueCallbackNow) {
         issueCallback();
      }
   }

   void setResult(IURRepresentation aResult) {
      mResult = aResult;
   }

   public void receiveAsyncException(URResult aResult) {
      innerReceive(aResult, true);
   }

   public void receiveAsyncResult(URResult aResult) {
      innerReceive(aResult, false);
   }

   private void innerReceive(URResult aResult, boolean aException) {
      boolean issueCallbackNow = false;
      synchronized (mRequest) {
         mResult = aResult.getResource();
         mException = aException;
         // Every thread blocked in join wakes.
         mRequest.notifyAll();
         // The callback runs after the monitor is released, so listener code does not hold the
         // lock that join and setListener need.
         if (null != mListener) {
            issueCallbackNow = true;
         }
      }
      if (issueCallbackNow) {
         issueCallback();
      }
   }

   private void issueCallback() {
      try {
         if (null != mListener) {
            Class[] classes = new Class[]{
                    INKFConvenienceHelper.class,
                    INKFBasicHelper.class
            };

            // Proxy calls land in invoke, which lets the listener's setResponse be captured while
            // other helper calls reach mHelper.
            INKFConvenienceHelper proxy = (INKFConvenienceHelper) Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    classes,
                    this);

            if (mException) {
               mListener.receiveException(handleException(), mRequest, proxy);
            }
            else {
               mListener.receiveRepresentation(mResult, mRequest, proxy);
            }
            mHelper.handleAsyncResponse(getResponse());
         }
      }
      catch (Exception e) {
         mHelper.handleAsyncException(e);
      }
   }

   private NKFException handleException() {
      // This assumes mResult carries an IAspectDorviTorException aspect, as exception results do.
      IAspectDorviTorException aspect = (IAspectDorviTorException) mResult.getAspect(IAspectDorviTorException.class);
      DorviTorError error = aspect.getError();
      NKFException result;
      // An error takes precedence; otherwise the aspect's exception supplies the id, message and
      // cause.
      if (null != error) {
         result = new NKFException(error.getId(), error.getMessage(),
                 mRequest.getKernelRequest().toString());
         result.addCause(error.getCause());
      }
      else {
         DorviTorException e = aspect.getException();
         result = new NKFException(e.getId(), e.getMessage(),
                 mRequest.getKernelRequest().toString());
         result.addCause(e.getCause());
      }
      return result;
   }

   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // Matching is by name only, so every setResponse overload ends here. An argument that is
      // neither type still marks the response as set, leaving mResponse unchanged.
      if (method.getName().equals("setResponse")) {
         Object arg = args[0];
         if (arg instanceof NKFResponseImpl) {
            mResponse = ((NKFResponseImpl) arg).getResponse();
         }
         else if (arg instanceof IURRepresentation) {
            mResponse = (IURRepresentation) arg;
         }
         mResponseSet = true;
         return null;
      }
      // An exception thrown by mHelper reaches the listener as it was thrown.
      try {
         return method.invoke(mHelper, args);
      }
      catch (InvocationTargetException e) {
         throw e.getTargetException();
      }
   }

   /**
    * If the listener never called setResponse, a void aspect is returned. The flag is cleared so a
    * later callback does not reuse this response.
    */
   IURRepresentation getResponse() {
      if (!mResponseSet) {
         mResponse = VoidAspect.create();
      }
      mResponseSet = false;
      return mResponse;
   }
}
