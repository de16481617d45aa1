/*
 * Rewrites each resolvable `link` element in a copy of an XML operand as an `a` element that
 * carries an href resolved from the link's name. `source` clones the operand and gets an
 * entry-point lookup from the operator and an optional links document from the parameter. It then
 * hands the document element to `recursiveSearch`, which walks child elements depth-first and
 * replaces resolved links in place. The number of replacements is added to the value passed to
 * `getDependencyMeta`, and one `StringBuffer` is reused across the whole walk to build hrefs.
 */
package org.teldafen.dorvitor.mod_docxter_legacy;

import com.ten60.dorvitor.urii.IURRepresentation;
import com.ten60.dorvitor.util.DorviTorException;

import org.teldafen.dorvitor.ext_entrypoint.EntryPointSearchAspect;
import org.teldafen.dorvitor.xml.representation.DOMXDAAspect;
import org.teldafen.dorvitor.xml.representation.IXAspect;
import org.teldafen.dorvitor.xml.util.XMLUtils;
import org.teldafen.dorvitor.xml.xahelper.XAHelper;
import org.teldafen.dorvitor.xml.xahelper.XAccessor;
import org.teldafen.dorvitor.xml.xda.DOMXDA;
import org.teldafen.dorvitor.xml.xda.IXDAReadOnly;
import org.teldafen.dorvitor.xml.xda.XPathLocationException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LinkAccessor extends XAccessor
{
    public LinkAccessor()
    {
        declareArgument("operand",  true, false);
        declareArgument("operator", true, false);
        declareArgument("param",    false, false);
        declareThreadSafe();
    }

    protected IURRepresentation source(XAHelper aHelper) throws Exception
    {
        IXAspect operand = aHelper.getOperand();
        //get a clone of the operand document
        DOMXDA resultDoc = new DOMXDA(operand.getReadOnlyDocument(), true);
        EntryPointSearchAspect eps = (EntryPointSearchAspect)aHelper.getOperator(EntryPointSearchAspect.class).getAspect(EntryPointSearchAspect.class);
        IXDAReadOnly links = null;
        if (aHelper.hasParameter())
        {
            try
            {
                links = aHelper.getParameter().getXDA();
            }
            catch (DorviTorException ne) {/* carry on regardless */}
        }
        StringBuffer sb = new StringBuffer(256);
        int count=0;
        Element e = resultDoc.getDocument().getDocumentElement();
        count = recursiveSearch(e, eps, links, sb);
        // The second argument is 32 plus the count of replaced links, so three replacements give
        // 35.
        return DOMXDAAspect.create(aHelper.getDependencyMeta("text/xml", 32 + count), resultDoc);
    }
    
    /**
     * @return the number of modifications made.
     */
    private int recursiveSearch(Element aElement, EntryPointSearchAspect aEP, IXDAReadOnly aLinks, StringBuffer sb) throws XPathLocationException
    {
        int result = 0;
        Element next;
        // A `link` element is never descended into, so any `link` nested inside another `link` is
        // moved or kept unchanged, never rewritten.
        if (aElement.getNodeName().equals("link"))
        {
            //get the name attribute
            String name = aElement.getAttribute("name");
            String fragment = null;
            // Only a `#` after the first character splits off a fragment: "intro#setup" becomes
            // name "intro" with fragment "setup", while "#top" stays whole.
            int fi = name.lastIndexOf('#');
            if (fi > 0)
            {
                fragment = name.substring(fi+1);
                name = name.substring(0, fi);
            }
            //first try Entry point registration
            IXDAReadOnly entrypoint = aEP.findEntrypoint(name);
            String href = null;
            if (entrypoint != null)
            {
                //the entry point must declare a module uri and version
                entrypoint.getText("module/uri", true);
                entrypoint.getText("module/version", true);
                //construct an href for binding a request to the found entry point
                sb.setLength(0);
                sb.append("/ep+name@");
                sb.append(name);
                if (fragment != null)
                {
                    sb.append('#');
                    sb.append(fragment);
                }
                href = sb.toString();
            }
            //try the configuration if no entry point could be found
            else if  (aLinks != null)
            {
                //quote the name with a delimiter it does not contain
                char quote = name.indexOf('\'') < 0 ? '\'' : '"';
                // A name containing both quote characters cannot be written as an XPath literal,
                // so the lookup is skipped and the link is left unchanged.
                if (name.indexOf(quote) < 0)
                {
                    String match = new StringBuffer().append("/links/link[@name=").append(quote).append(name).append(quote).append("]").toString();
                    try
                    {
                        // If this lookup throws, `href` stays null and the element is left as it
                        // was.
                        href = aLinks.getText(match, true);
                    }
                    catch (XPathLocationException xe) {/* carry on regardless */}
                }
            }
            //we got our href?, make the substitution in the cloned DOM
            if (href != null)
            {
                Node  parent = aElement.getParentNode();
                Element a = parent.getOwnerDocument().createElement("a");
                a.setAttribute("href",href);

                //move the contents of the link element into an <a> element
                Node child = aElement.getFirstChild();
                while (child != null)
                {
                    // The next sibling is read before the move, because `appendChild` detaches
                    // `child` from the link element.
                    Node nextChild = child.getNextSibling();
                    a.appendChild(child);
                    child = nextChild;
                }
                
                // Inserting before removing keeps the new element at the link's position among its
                // siblings.
                parent.insertBefore(a, aElement);
                parent.removeChild(aElement);
                result = 1;
            }
        }
        else
        {
            Element e = XMLUtils.getFirstChildElement(aElement);
            while (e != null)
            {
                // The next sibling is taken before recursing, because the recursion may remove `e`
                // from its parent.
                next =  XMLUtils.getNextSiblingElement(e);
                result += recursiveSearch(e, aEP, aLinks, sb);
                e = next;
            }
        }
        return result;
    }
}
