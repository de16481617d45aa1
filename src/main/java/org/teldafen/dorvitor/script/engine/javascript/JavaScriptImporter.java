/*
 * Lets a script load and run a JavaScript library named by URI.
 */
package org.teldafen.dorvitor.script.engine.javascript;

import org.teldafen.dorvitor.layer1.nkf.NKFException;

public interface JavaScriptImporter
{
    void importLibrary(String aLib) throws NKFException;
}
