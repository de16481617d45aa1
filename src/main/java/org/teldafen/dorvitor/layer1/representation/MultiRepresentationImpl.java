package org.teldafen.dorvitor.layer1.representation;

import com.ten60.dorvitor.urii.IURMeta;
import com.ten60.dorvitor.urii.IURRepresentation;

import java.util.ArrayList;
import java.util.List;

/**
 * A representation holding several aspects; the first that fits a requested class is returned.
 */
public class MultiRepresentationImpl implements IURRepresentation {
   private IURMeta mMeta;
   private List mAspects;

   public MultiRepresentationImpl(IURMeta aMeta, int aCapacity) {
      mMeta = aMeta;
      mAspects = new ArrayList(aCapacity);
   }

   public void addAspect(Object aAspect) {
      mAspects.add(aAspect);
   }

   /** Adds the aspects of aOther after those already held. */
   public void addAspectsOf(IURRepresentation aOther) {
      if (aOther instanceof MultiRepresentationImpl) {
         mAspects.addAll(((MultiRepresentationImpl) aOther).mAspects);
      }
   }

   /** the aspects in the order they were added */
   public List getAspects() {
      return mAspects;
   }

   public IURMeta getMeta() {
      return mMeta;
   }

   public boolean hasAspect(Class aClass) {
      return getAspect(aClass) != null;
   }

   public Object getAspect(Class aClass) {
      for (int i = 0; i < mAspects.size(); i++) {
         if (aClass.isInstance(mAspects.get(i))) {
            return mAspects.get(i);
         }
      }
      return null;
   }
}
