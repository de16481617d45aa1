package org.teldafen.dorvitor.rdf.jena.representation;

import com.hp.hpl.jena.rdf.model.Model;
import com.ten60.dorvitor.urii.IURAspect;

/**
 * @brief Aspect providing non-thread safe access to a Jena model.
 * 
 */
public interface IAspectJenaModel extends IURAspect {
  
  /**
   * @brief Get the contained Jena model.
   * @return The Jena model.
   */
  public Model getModelReadOnly();
  
  /**
   * Get a model safe for use in threadded environment
   */
  public Model getModel();
}
