/*
 * Reads all of aReader into memory and then scans it once from left to right. Each pass starts at
 * i and picks one token: a line comment, a block comment, a quoted literal, an identifier, or a
 * single character. It sets end to just after that token. Each token is XML-escaped and, if it has
 * a kind, wrapped in a span of that class. The result is a complete XHTML document.
 */
package org.teldafen.dorvitor.mod_docxter_legacy;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.teldafen.dorvitor.xml.util.XMLUtils;

/**
 * Turns Java source into XHTML text: the escaped source in a pre element, with keywords, comments
 * and string or character literals in span elements of class keyword, comment and string.
 */
public class Java2XHTML
{
    /**
     * Includes the literals true, false and null so that they are styled like keywords.
     */
    private static final Set KEYWORDS = new HashSet(Arrays.asList(("abstract assert boolean break byte case catch char class const"
            + " continue default do double else enum extends final finally float for goto if implements import instanceof int"
            + " interface long native new package private protected public return short static strictfp super switch"
            + " synchronized this throw throws transient try void volatile while true false null").split(" ")));

    public static String convert(Reader aReader) throws IOException
    {
        StringBuilder src = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = aReader.read(buf)) > 0; )
        {
            src.append(buf, 0, n);
        }
        int len = src.length();
        // Capacity doubled to leave room for escapes and span tags.
        StringBuilder sb = new StringBuilder(len * 2);
        sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Java source</title></head><body><pre>");
        for (int i = 0, end; i < len; i = end)
        {
            char c = src.charAt(i);
            // 0 past the last character, so a trailing '/' is never read as the start of a
            // comment.
            char d = i + 1 < len ? src.charAt(i + 1) : 0;
            String kind = null;
            end = i + 1;
            if (c == '/' && d == '/')
            {
                // The comment stops before the newline, which is then emitted as plain text on a
                // later pass.
                end = src.indexOf("\n", i);
                end = end < 0 ? len : end;
                kind = "comment";
            }
            else if (c == '/' && d == '*')
            {
                end = src.indexOf("*/", i + 2);
                end = end < 0 ? len : end + 2;
                kind = "comment";
            }
            else if (c == '"' || c == '\'')
            {
                // a literal ends at its closing quote, or unclosed at the line end
                while (end < len && src.charAt(end) != c && src.charAt(end) != '\n')
                {
                    // A backslash skips the next character, so \" stays inside the literal. That
                    // skip can step one past len, hence the clamp below.
                    end += src.charAt(end) == '\\' ? 2 : 1;
                }
                // Takes the closing quote when found; for 'a' at i=0, end stops at 2 on the quote
                // and becomes 3. An unclosed literal stops before the newline.
                end = Math.min(end < len && src.charAt(end) == c ? end + 1 : end, len);
                kind = "string";
            }
            else if (Character.isJavaIdentifierStart(c))
            {
                while (end < len && Character.isJavaIdentifierPart(src.charAt(end)))
                {
                    end++;
                }
                // A whole identifier is consumed first, so a keyword inside a longer name, as in
                // "myclass", is not styled.
                kind = KEYWORDS.contains(src.substring(i, end)) ? "keyword" : null;
            }
            // Every token is escaped, so markup characters in the source never become tags.
            String text = XMLUtils.escape(src.substring(i, end));
            sb.append(kind == null ? text : "<span class=\"" + kind + "\">" + text + "</span>");
        }
        return sb.append("</pre></body></html>").toString();
    }
}
