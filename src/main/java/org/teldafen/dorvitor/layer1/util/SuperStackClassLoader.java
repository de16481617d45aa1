/*
 * Class loader that tries, in order, the class loaders of the module contexts met while walking a
 * request's parent chain upward. Standard ClassLoader delegation asks the parent first, which here
 * is this class's own loader. Classes and resources that loader can see therefore come from it,
 * and the module loaders are searched only for the rest.
 */
package org.teldafen.dorvitor.layer1.util;

import com.ten60.dorvitor.urrequest.URRequest;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads classes from the class loaders of the modules a request passed through, nearest first,
 * then from the kernel's own loader.
 */
public class SuperStackClassLoader extends ClassLoader {
   private List mLoaders = new ArrayList();

   public SuperStackClassLoader(URRequest aRequest) {
      // Parent is the kernel-side loader; loadClass and getResource consult it before findClass
      // and findResource.
      super(SuperStackClassLoader.class.getClassLoader());
      for (URRequest r = aRequest; r != null; r = r.getParent()) {
         // Requests without a context are skipped. A loader already in the list is not added
         // again, so it keeps the position of its nearest request.
         if (r.getContext() != null && !mLoaders.contains(r.getContext().getClassLoader())) {
            mLoaders.add(r.getContext().getClassLoader());
         }
      }
   }

   protected Class findClass(String aName) throws ClassNotFoundException {
      for (int i = 0; i < mLoaders.size(); i++) {
         try {
            // The first module loader that finds the class wins; a ClassNotFoundException from one
            // loader just moves the search on.
            return ((ClassLoader) mLoaders.get(i)).loadClass(aName);
         }
         catch (ClassNotFoundException e) {
            // try the next module
         }
      }
      throw new ClassNotFoundException(aName);
   }

   protected URL findResource(String aName) {
      for (int i = 0; i < mLoaders.size(); i++) {
         URL url = ((ClassLoader) mLoaders.get(i)).getResource(aName);
         if (url != null) {
            return url;
         }
      }
      return null;
   }
}
