package org.teldafen.dorvitor.script.representation;

import org.mozilla.javascript.xmlimpl.XMLLibImpl;

/**
 * Wraps an E4X xml representation
 * returned by the JavaScript engine.
 */
public class E4XAspect implements IAspectE4X
{
    /**
     * Used only by getClass2, to obtain the class without an XML value.
     */
    protected E4XAspect()
    {
        
    }
    
    public E4XAspect(Object aXML) throws Exception
    {
        // An XMLLibImpl argument is not stored, so mXML stays null for it.
        if( aXML instanceof org.mozilla.javascript.xmlimpl.XMLLibImpl ) return;

        mXML = aXML;
    }
    
    public Object getXML() throws Exception
    {
        throw new Exception("Not implemented");
    }
    
    public Object getReadOnlyXML() throws Exception
    {
        return mXML;
    }
    
    
    Object mXML;

    /**
     * Returns E4XAspect's own class.
     */
    public static Class getClass2()
    {
        //uses a blank instance to get the class
        return new E4XAspect().getClass();
    }
}
