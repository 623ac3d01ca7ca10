/*
 * Stores a Date as the decimal text of getTime, e.g. "1000" for one second after 1970.
 */
package com.ixlatra.common.config;

import com.renrilin.xml.IXmlTransformer;
import org.w3c.dom.Element;

import java.util.Date;

/**
 * Keeps a Date as its milliseconds since 1970.
 */
public class DateXmlTransformer implements IXmlTransformer<Date> {

    public void toXml(Date value, Element element) {
        element.setTextContent(String.valueOf(value.getTime()));
    }

    public Date fromXml(Element element) {
        // Whitespace around the number is trimmed, and any other text throws
        // NumberFormatException.
        return new Date(Long.parseLong(element.getTextContent().trim()));
    }
}
