package org.teldafen.dorvitor.ext_entrypoint;

import com.ten60.dorvitor.urii.IURAspect;

import org.teldafen.dorvitor.xml.xda.IXDAReadOnly;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnlyIterator;
import org.teldafen.dorvitor.xml.xda.XPathLocationException;

/**
 * Finds entry points by name in an entry points document: /entrypoints/entrypoint elements, each
 * with a name and the module/uri and module/version it belongs to.
 */
public class EntryPointSearchAspect implements IURAspect
{
    private final IXDAReadOnly mEntryPoints;

    public EntryPointSearchAspect(IXDAReadOnly aEntryPoints)
    {
        mEntryPoints = aEntryPoints;
    }

    /** the entry point named aName, as the context of relative XPaths, or null */
    public IXDAReadOnly findEntrypoint(String aName) throws XPathLocationException
    {
        IXDAReadOnlyIterator i = mEntryPoints.readOnlyIterator("/entrypoints/entrypoint");
        while (i.hasNext())
        {
            i.next();
            if (i.getText("name", true).equals(aName))
            {
                return i;
            }
        }
        return null;
    }
}
