package org.teldafen.dorvitor.rdf.jena.representation;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelLock;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.SimpleSelector;

/**
 * @brief Aspect providing read-write access to a Jena model.
 *
 */
public class JenaModelAspect implements IAspectJenaModel {

  private Model mModel;
  
  /**
   * @brief Construct and initialise with a Jena model.
   * @param aModel The Jena model to contain
   */
  public JenaModelAspect(Model aModel) {
    mModel = aModel;
  }
  
  /* (non-Javadoc)
   * @see org.teldafen.dorvitor.rdf.jena.representation.IAspectJenaModel#getModelReadOnly()
   */
  public Model getModelReadOnly() {
    return mModel;
  }

  public Model getModel() {
    // A selector with null subject, predicate and object matches every statement, so the query
    // yields a model holding all of mModel's statements.
    SimpleSelector s = new SimpleSelector((Resource) null, (Property) null, (RDFNode) null);
    
    ModelLock lock = mModel.getModelLock();
    
    // True asks for a read lock. The finally block releases it even when the query throws.
    lock.enterCriticalSection(true);  
    
    try{
      return mModel.query(s);
    }
    finally {
      lock.leaveCriticalSection(); 
    }
    
  }


}
