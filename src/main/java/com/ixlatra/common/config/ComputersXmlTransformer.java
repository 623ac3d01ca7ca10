/*
 * Writes a map of computers keyed by guid as one "computer" child element each, in the map's
 * iteration order. It reads them back by walking the child elements. Each element's text is handed
 * to ComputerXmlTransformer.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.renrilin.xml.IXmlTransformer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.LinkedHashMap;

/**
 * Keeps computers as computer elements, each in Computer's property form (ComputerXmlTransformer).
 */
public class ComputersXmlTransformer implements IXmlTransformer<LinkedHashMap<Long, Computer>> {

    private final ComputerXmlTransformer computer = new ComputerXmlTransformer();

    /**
     * A LinkedHashMap iterates in insertion order, so the elements keep the order in which the
     * computers were added.
     */
    public void toXml(LinkedHashMap<Long, Computer> value, Element element) {
        for (Computer c : value.values()) {
            final Element e = element.getOwnerDocument().createElement("computer");
            this.computer.toXml(c, e);
            element.appendChild(e);
        }
    }

    public LinkedHashMap<Long, Computer> fromXml(Element element) {
        final LinkedHashMap<Long, Computer> computers = new LinkedHashMap<Long, Computer>();
        // Text and comment nodes between children are skipped, and any element child counts
        // whatever its name. Two elements with the same guid leave the later computer at the first
        // one's position.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                final Computer c = this.computer.fromXml((Element) n);
                computers.put(Long.valueOf(c.getGuid()), c);
            }
        }
        return computers;
    }
}
