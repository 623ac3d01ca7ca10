package com.renrilin.config;

import java.util.List;

/**
 * A setting that is a list of components of one kind; in the XML each member is an element named
 * after its class, holding the member's settings.
 */
public interface IConfigComponentSet {

    /**
     * @return a copy of the members, in order
     */
    List<IConfigComponent> list();

    /**
     * @return a new member with default settings, to be read from XML
     */
    IConfigComponent newComponent();

    /**
     * Replaces all the members.
     */
    void setAll(List<IConfigComponent> components);
}
