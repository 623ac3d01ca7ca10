/*
 * Converts an AuthorityLocation to and from the attributes of one XML element. toXml writes only
 * the fields that have a value, and fromXml reads back only the attributes present, so a field
 * whose attribute is absent gets null or keeps its default. hideAddress is written on every call.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.utils.LangUtils;
import com.renrilin.xml.IXmlTransformer;
import org.w3c.dom.Element;

/**
 * Keeps an AuthorityLocation as the attributes of its element; empty fields are left out.
 */
public class AuthorityLocationXmlTransformer implements IXmlTransformer<AuthorityLocation> {

    public void toXml(AuthorityLocation value, Element element) {
        // The address is checked with getAddress but written from getFullAddress, and fromXml
        // passes that full text back to setAddress.
        if (LangUtils.hasValue(value.getAddress())) {
            element.setAttribute("address", value.getFullAddress());
        }
        set(element, "secondaryAddress", value.getSecondaryAddress());
        set(element, "username", value.getConfiguredUsername());
        set(element, "machineUsername", value.getMachineUsername());
        set(element, "password", value.getPassword());
        set(element, "registrationKey", value.getRegistrationKey());
        // Written even when false, while fromXml calls setHideAddress only when the attribute
        // exists.
        element.setAttribute("hideAddress", String.valueOf(value.isHideAddress()));
    }

    public AuthorityLocation fromXml(Element element) {
        final AuthorityLocation a = new AuthorityLocation();
        if (element.hasAttribute("address")) {
            a.setAddress(element.getAttribute("address"));
        }
        a.setSecondaryAddress(get(element, "secondaryAddress"));
        a.setUsername(get(element, "username"));
        // The machine username is restored through useMachineUsername, and gets null when the
        // attribute is missing.
        a.useMachineUsername(get(element, "machineUsername"));
        a.setPassword(get(element, "password"));
        a.setRegistrationKey(get(element, "registrationKey"));
        if (element.hasAttribute("hideAddress")) {
            a.setHideAddress(Boolean.parseBoolean(element.getAttribute("hideAddress")));
        }
        return a;
    }

    /**
     * Skipping null avoids writing an empty attribute that get would later read back as "" instead
     * of null.
     */
    private static void set(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }

    /**
     * DOM getAttribute returns "" for a missing attribute, so hasAttribute is needed to tell
     * absent (null) from empty.
     */
    private static String get(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
