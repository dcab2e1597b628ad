/*
 * Wraps an XML element so config code can walk sections by name and read attribute values. The
 * public constructor parses a stream and keeps its root element, and getSection wraps one direct
 * child in a new instance, so callers chain getSection calls before getValue.
 */
package com.mividex.config;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One element of an XML config file: its child elements are sections, its attributes values.
 */
public final class ConfigDocument {
    private final Element element;

    public ConfigDocument(InputStream is) throws IOException {
        try {
            // Any parser setup or parse error, including malformed XML, surfaces as an IOException
            // wrapping the cause.
            element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private ConfigDocument(Element element) {
        this.element = element;
    }

    /**
     * The first child element with this name, or null when there is none or the name is null.
     */
    public ConfigDocument getSection(String name) {
        NodeList children = element.getChildNodes();
        for (int i = 0; name != null && i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return new ConfigDocument((Element) child);
            }
        }
        return null;
    }

    /**
     * The attribute with this name, or null when it is absent.
     */
    public String getValue(String key) {
        // The hasAttribute test is needed because DOM getAttribute gives an empty string for a
        // missing attribute, so absent and empty could not be told apart without it.
        return element.hasAttribute(key) ? element.getAttribute(key) : null;
    }
}
