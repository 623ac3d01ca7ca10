package com.renrilin.config;

/**
 * A group of settings: its public fields annotated with ConfigId are ConfigItems or nested
 * components, each stored as an XML element of that name.
 */
public interface IConfigComponent {

    /**
     * @return the settings as an XML document; items holding null are left out, and so are items
     *         marked ConfigIgnoreDefaults that hold their default
     */
    default String toXmlString() {
        return ConfigXml.toXmlString(this, new ConfigProperties());
    }

    /**
     * Sets the items the XML names; the others keep their values. An element whose text cannot be
     * read as the item's type is skipped with a warning.
     */
    default void fromXml(String xml) {
        ConfigXml.fromXml(this, xml, new ConfigProperties());
    }

    /**
     * @see ConfigProperties
     */
    default String toXmlString(ConfigProperties props) {
        return ConfigXml.toXmlString(this, props);
    }

    /**
     * @see ConfigProperties
     */
    default void fromXml(String xml, ConfigProperties props) {
        ConfigXml.fromXml(this, xml, props);
    }
}
