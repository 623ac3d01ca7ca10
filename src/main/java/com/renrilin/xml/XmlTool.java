package com.renrilin.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Chooses and reports the XML parser and transformer implementations the JVM hands out.
 */
public class XmlTool {

    private static final Logger log = Logger.getLogger(XmlTool.class.getName());

    private static final String DOCUMENT_BUILDER_FACTORY = "javax.xml.parsers.DocumentBuilderFactory";

    /**
     * The JDK's own DOM parser.
     */
    private static final String INTERNAL_DOCUMENT_BUILDER_FACTORY = "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl";

    private XmlTool() {
    }

    /**
     * Makes DocumentBuilderFactory.newInstance() hand out the JDK's own parser rather than one that
     * a library on the class path registers; a factory already chosen by system property is kept.
     */
    public static void useInternalDocumentBuilderFactory() {
        if (System.getProperty(DOCUMENT_BUILDER_FACTORY) == null) {
            System.setProperty(DOCUMENT_BUILDER_FACTORY, INTERNAL_DOCUMENT_BUILDER_FACTORY);
        }
    }

    /**
     * Logs, at CONFIG, the implementation classes of the DOM, SAX and transformer factories.
     */
    public static void log() {
        try {
            log.config("XmlTool.DocumentBuilderFactory=" + DocumentBuilderFactory.newInstance().getClass().getName());
            log.config("XmlTool.SAXParserFactory=" + SAXParserFactory.newInstance().getClass().getName());
            log.config("XmlTool.TransformerFactory=" + TransformerFactory.newInstance().getClass().getName());
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to create an XML factory. " + e, e);
        }
    }
}
