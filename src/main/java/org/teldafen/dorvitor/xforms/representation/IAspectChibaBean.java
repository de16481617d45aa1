/*
 * Aspect type through which a representation exposes its ChibaBean.
 */
package org.teldafen.dorvitor.xforms.representation;

import com.ten60.dorvitor.urii.IURAspect;

import org.chiba.xml.xforms.ChibaBean;

public interface IAspectChibaBean extends IURAspect {

   ChibaBean getChibaBean();

}
