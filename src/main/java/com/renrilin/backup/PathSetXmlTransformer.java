/*
 * Writes a PathSet's cleared flag and each selected path as a child element of the given element,
 * and reads them back into a new PathSet in the same shape.
 */
package com.renrilin.backup;

import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.xml.IXmlTransformer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps a PathSet as path elements (the path as text, attribute directory) under an element with
 * the attribute cleared.
 */
public class PathSetXmlTransformer implements IXmlTransformer<PathSet> {

    public void toXml(PathSet value, Element element) {
        element.setAttribute("cleared", String.valueOf(value.isCleared()));
        for (Path p : value.getAllSelectedPaths()) {
            final Element e = element.getOwnerDocument().createElement("path");
            e.setAttribute("directory", String.valueOf(p.isDirectory()));
            e.setTextContent(p.getSafePath());
            element.appendChild(e);
        }
    }

    public PathSet fromXml(Element element) {
        final PathSet set = new PathSet();
        // Every element child becomes a path whatever its tag name; text and other nodes between
        // them are skipped.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                final Element e = (Element) n;
                // A missing or non-true directory attribute yields a non-directory path, since
                // parseBoolean accepts only true, ignoring case.
                set.addPath(new Path(e.getTextContent(), Boolean.parseBoolean(e.getAttribute("directory"))));
            }
        }
        // Read from the parent element; an absent attribute leaves the set not cleared.
        set.setCleared(Boolean.parseBoolean(element.getAttribute("cleared")));
        return set;
    }
}
