/*
 * Converts the config's user map to and from XML: toXml writes one user element per map value in
 * map order, and fromXml rebuilds a LinkedHashMap keyed by user id from the child elements.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.User;
import com.renrilin.xml.IXmlTransformer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.LinkedHashMap;

/**
 * Keeps users as user elements with the attributes userId and username.
 */
public class UsersXmlTransformer implements IXmlTransformer<LinkedHashMap<Integer, User>> {

    public void toXml(LinkedHashMap<Integer, User> value, Element element) {
        for (User u : value.values()) {
            final Element e = element.getOwnerDocument().createElement("user");
            e.setAttribute("userId", String.valueOf(u.getUserId()));
            // A null username writes no attribute, so fromXml leaves it unset instead of storing
            // an empty string.
            if (u.getUsername() != null) {
                e.setAttribute("username", u.getUsername());
            }
            element.appendChild(e);
        }
    }

    public LinkedHashMap<Integer, User> fromXml(Element element) {
        final LinkedHashMap<Integer, User> users = new LinkedHashMap<Integer, User>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Any child element is read as a user whatever its tag; text nodes are skipped.
            if (n instanceof Element) {
                final Element e = (Element) n;
                final User u = new User();
                // A missing userId attribute reads as an empty string, which makes parseInt throw
                // NumberFormatException.
                u.setUserId(Integer.parseInt(e.getAttribute("userId")));
                if (e.hasAttribute("username")) {
                    u.setUsername(e.getAttribute("username"));
                }
                // With duplicate ids, the later element's user replaces the earlier one but keeps
                // the first position.
                users.put(Integer.valueOf(u.getUserId()), u);
            }
        }
        return users;
    }
}
