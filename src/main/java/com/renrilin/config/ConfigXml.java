/*
 * Turns a settings component into an indented XML string and back, walking its public ConfigId
 * fields by reflection. toXmlString builds a DOM document rooted at the component's simple class
 * name and calls write, which recurses into nested components and component sets and writes each
 * ConfigItem as an element, through an XmlTransformer when the field names one. fromXml parses the
 * text and calls read, which finds each field's element by its ConfigId, recurses the same way and
 * parses item text into the field's value type. In overwritten mode it also resets the settings
 * the XML leaves out; ConfigProperties decides which items are skipped, kept or reset.
 */
package com.renrilin.config;

import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads the ConfigId fields of an IConfigComponent as XML, with the JDK's DOM.
 */
final class ConfigXml {

    private static final Logger log = LoggerFactory.getLogger(ConfigXml.class);

    private ConfigXml() {
    }

    static String toXmlString(IConfigComponent component, ConfigProperties props) {
        try {
            final Document doc = newBuilder().newDocument();
            // Reading does not check this root name: read starts from whatever the document
            // element is.
            final Element root = doc.createElement(component.getClass().getSimpleName());
            doc.appendChild(root);
            write(component, root, props);
            final Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            final StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to write " + component.getClass().getName() + " as XML", e);
        }
    }

    static void fromXml(IConfigComponent component, String xml, ConfigProperties props) {
        final Document doc;
        try {
            // A parse failure fails the whole call, while a bad single field in read is only
            // logged and skipped.
            doc = newBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to parse the XML of " + component.getClass().getName(), e);
        }
        read(component, doc.getDocumentElement(), props);
    }

    private static DocumentBuilder newBuilder() throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The parser rejects any document with a DOCTYPE, so no DTD or external entity is loaded.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void write(IConfigComponent component, Element parent, ConfigProperties props) throws Exception {
        for (Field field : component.getClass().getFields()) {
            final ConfigId id = field.getAnnotation(ConfigId.class);
            // getFields gives public fields, inherited ones included; a field without ConfigId
            // gets a null member and matches no branch below, so it is skipped.
            final Object member = id != null ? field.get(component) : null;
            if (member instanceof IConfigComponent) {
                final Element e = parent.getOwnerDocument().createElement(id.value());
                parent.appendChild(e);
                write((IConfigComponent) member, e, props);
            } else if (member instanceof IConfigComponentSet) {
                final Element e = parent.getOwnerDocument().createElement(id.value());
                parent.appendChild(e);
                for (IConfigComponent c : ((IConfigComponentSet) member).list()) {
                    // Read does not check this class name: it makes one newComponent for every
                    // child element, whatever its name.
                    final Element ce = parent.getOwnerDocument().createElement(c.getClass().getSimpleName());
                    e.appendChild(ce);
                    write(c, ce, props);
                }
            } else if (member instanceof ConfigItem) {
                final ConfigItem item = (ConfigItem) member;
                final Object value = item.getValue();
                // Example: a ConfigIgnoreDefaults item with default 5 that holds 5 is skipped
                // normally, but it is written in overwritten mode or when locked; a null value is
                // never written.
                if (value == null || (field.isAnnotationPresent(ConfigIgnoreDefaults.class)
                        && value.equals(item.getDefaultValue()) && !props.isOverwrittenMode() && !item.isLocked())) {
                    continue;
                }
                final Element e = parent.getOwnerDocument().createElement(id.value());
                parent.appendChild(e);
                if (item.isLocked()) {
                    // The attribute is only written when true; on reading, a missing attribute
                    // parses as false.
                    e.setAttribute("locked", "true");
                }
                final IXmlTransformer transformer = transformer(field);
                if (transformer != null) {
                    transformer.toXml(value, e);
                } else {
                    // Without a transformer, the text is toString, which parse must read back
                    // through valueOf or a String constructor.
                    e.setTextContent(value.toString());
                }
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void read(IConfigComponent component, Element parent, ConfigProperties props) {
        for (Field field : component.getClass().getFields()) {
            final ConfigId id = field.getAnnotation(ConfigId.class);
            // Client-only fields are skipped before the overwritten-mode check, so they are never
            // reset either.
            if (id == null || (props.isClientOnlyKept() && field.isAnnotationPresent(ConfigClientOnly.class))) {
                continue;
            }
            // A null parent comes from reset of a nested component: every field then counts as
            // missing, so in overwritten mode the whole subtree goes back to defaults.
            final Element e = parent != null ? child(parent, id.value()) : null;
            if (e == null) {
                // Outside overwritten mode, a setting the XML leaves out keeps its current value.
                if (props.isOverwrittenMode()) {
                    reset(component, field, props);
                }
                continue;
            }
            try {
                final Object member = field.get(component);
                if (member instanceof IConfigComponent) {
                    read((IConfigComponent) member, e, props);
                } else if (member instanceof IConfigComponentSet) {
                    final IConfigComponentSet set = (IConfigComponentSet) member;
                    // Members are collected first and passed to setAll together, so the old
                    // members are replaced, not merged; an empty element gives an empty set.
                    final List<IConfigComponent> members = new ArrayList<IConfigComponent>();
                    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n instanceof Element) {
                            final IConfigComponent c = set.newComponent();
                            read(c, (Element) n, props);
                            members.add(c);
                        }
                    }
                    set.setAll(members);
                } else if (member instanceof ConfigItem) {
                    final IXmlTransformer<?> transformer = transformer(field);
                    final Object value = transformer != null ? transformer.fromXml(e)
                            : parse(e.getTextContent(), valueClass(field));
                    ((ConfigItem) member).setValue(value);
                    ((ConfigItem) member).setLocked(Boolean.parseBoolean(e.getAttribute("locked")));
                }
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // One failed field does not stop the rest; the warning carries the element's text.
                log.warn("Config: skipped {} = {}", id.value(), e.getTextContent(), ex);
            }
        }
    }

    /**
     * A setting the XML leaves out in overwritten mode: an item goes back to its default, a list
     * to empty, and a nested component has all its settings reset.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void reset(IConfigComponent component, Field field, ConfigProperties props) {
        try {
            final Object member = field.get(component);
            if (member instanceof IConfigComponent) {
                read((IConfigComponent) member, null, props);
            } else if (member instanceof IConfigComponentSet) {
                ((IConfigComponentSet) member).setAll(new ArrayList<IConfigComponent>());
            } else if (member instanceof ConfigItem) {
                final ConfigItem item = (ConfigItem) member;
                // Listeners only hear of this when the current value differs from the default.
                item.setValue(item.getDefaultValue());
                item.setLocked(false);
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure here is thrown, not logged as in read.
            throw new DebugRuntimeException("Unable to reset " + field, e);
        }
    }

    private static Element child(Element parent, String name) {
        // Only direct children are searched, and the first match wins; later elements of the same
        // name are ignored.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static IXmlTransformer<?> transformer(Field field) throws ReflectiveOperationException {
        final XmlTransformer t = field.getAnnotation(XmlTransformer.class);
        // A new transformer is made through its no-argument constructor for each field on each
        // call.
        return t != null ? t.value().getDeclaredConstructor().newInstance() : null;
    }

    private static Class<?> valueClass(Field field) {
        Type type = field.getGenericType();
        // a subclass of ConfigItem (HelpNovice extends ConfigItem<Integer>) names its value type
        // in its superclass
        while (type instanceof Class && ConfigItem.class.isAssignableFrom((Class<?>) type) && type != ConfigItem.class) {
            type = ((Class<?>) type).getGenericSuperclass();
        }
        // Example: a field declared ConfigItem<Integer> gives Integer; a raw ConfigItem, or an
        // argument that is not a class, falls through to the exception.
        if (type instanceof ParameterizedType) {
            final Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        throw new DebugRuntimeException("No value type for " + field);
    }

    /**
     * Text becomes a String as it is, or another type through its static valueOf(String) or its
     * String constructor; empty text is null. A Boolean takes only true or false.
     */
    private static Object parse(String text, Class<?> type) throws ReflectiveOperationException {
        // A String keeps even empty text, so an empty element sets ""; the other types get null
        // below.
        if (type == String.class) {
            return text;
        }
        if (!LangUtils.hasValue(text)) {
            return null;
        }
        // Boolean.valueOf would read any other text as false, so such text is rejected first and
        // read logs and skips it.
        if (type == Boolean.class && !text.trim().matches("(?i)true|false")) {
            throw new IllegalArgumentException("Not a boolean: " + text);
        }
        try {
            // Example: Integer with " 42 " calls Integer.valueOf("42") and gives 42; bad text
            // throws inside invoke and arrives wrapped in InvocationTargetException, which read
            // catches.
            return type.getMethod("valueOf", String.class).invoke(null, text.trim());
        } catch (NoSuchMethodException e) {
            // Only types without a public static valueOf(String) come here, and they need a public
            // String constructor.
            return type.getConstructor(String.class).newInstance(text.trim());
        }
    }
}
