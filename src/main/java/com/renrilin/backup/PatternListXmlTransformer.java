/*
 * Writes each regular expression of a pattern list as a pattern child element, and reads every
 * element child back, in document order, into a new PatternList.
 */
package com.renrilin.backup;

import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;
import com.renrilin.xml.IXmlTransformer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a PatternList as pattern elements, one regular expression each.
 */
public class PatternListXmlTransformer implements IXmlTransformer<IPatternList> {

    public void toXml(IPatternList value, Element element) {
        // The cast means only PatternList values can be written; any other IPatternList throws
        // ClassCastException here.
        for (String pattern : ((PatternList) value).getPatterns()) {
            final Element e = element.getOwnerDocument().createElement("pattern");
            e.setTextContent(pattern);
            element.appendChild(e);
        }
    }

    public IPatternList fromXml(Element element) {
        final List<String> patterns = new ArrayList<String>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                // Tag names are not checked, so any element child counts as a pattern.
                patterns.add(n.getTextContent());
            }
        }
        return new PatternList(patterns);
    }
}
