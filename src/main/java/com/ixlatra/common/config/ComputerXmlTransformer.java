package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.renrilin.xml.IXmlTransformer;
import org.w3c.dom.Element;

/**
 * Keeps a Computer as the text of its element, in Computer's property form.
 */
public class ComputerXmlTransformer implements IXmlTransformer<Computer> {

    public void toXml(Computer value, Element element) {
        element.setTextContent(value.toProperty());
    }

    public Computer fromXml(Element element) {
        return Computer.fromProperty(element.getTextContent());
    }
}
