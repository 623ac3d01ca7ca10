/*
 * Writes FileHandlerParams onto an XML element as string attributes and reads them back from the
 * same attributes, so toXml followed by fromXml gives an equal value.
 */
package com.renrilin.logging;

import com.renrilin.xml.IXmlTransformer;
import org.w3c.dom.Element;

import java.util.logging.Level;

/**
 * Keeps FileHandlerParams as the attributes pattern (left out when null), limit, count, append and
 * level (a java.util.logging level name).
 */
public class FileHandlerParamsXmlTransformer implements IXmlTransformer<FileHandlerParams> {

    public void toXml(FileHandlerParams value, Element element) {
        if (value.getPattern() != null) {
            element.setAttribute("pattern", value.getPattern());
        }
        element.setAttribute("limit", String.valueOf(value.getLimit()));
        element.setAttribute("count", String.valueOf(value.getCount()));
        element.setAttribute("append", String.valueOf(value.isAppend()));
        // The level must not be null, and its getName gives a name that Level.parse accepts when
        // reading.
        element.setAttribute("level", value.getLevel().getName());
    }

    public FileHandlerParams fromXml(Element element) {
        // The hasAttribute check keeps a pattern written as null null on reading.
        final String pattern = element.hasAttribute("pattern") ? element.getAttribute("pattern") : null;
        // parseInt throws on a missing or non-numeric limit or count, and parseBoolean yields
        // false for any text but true.
        return new FileHandlerParams(pattern, Integer.parseInt(element.getAttribute("limit")),
                Integer.parseInt(element.getAttribute("count")), Boolean.parseBoolean(element.getAttribute("append")),
                Level.parse(element.getAttribute("level")));
    }
}
