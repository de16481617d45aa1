/*
 * Aspect exposing a script engine's E4X XML object, writable or read-only.
 */
package org.teldafen.dorvitor.script.representation;

import com.ten60.dorvitor.urii.IURAspect;

public interface IAspectE4X extends IURAspect
{
    public Object getXML() throws Exception;
    public Object getReadOnlyXML() throws Exception;
}
