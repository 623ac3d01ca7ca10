package com.renrilin.xml;

import org.w3c.dom.Element;

/**
 * Turns a value into the content of its XML element and back.
 */
public interface IXmlTransformer<T> {

    /**
     * Fills the (empty) element from the value, which is not null.
     */
    void toXml(T value, Element element);

    T fromXml(Element element);
}
