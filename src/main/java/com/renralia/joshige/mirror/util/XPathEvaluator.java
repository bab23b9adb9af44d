package com.renralia.joshige.mirror.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads an XML document once and answers XPath queries on it.
 */
public class XPathEvaluator {

    private final Document mDocument;
    private final XPath mXPath = XPathFactory.newInstance().newXPath();

    /**
     * Parses the whole stream and closes it.
     */
    public XPathEvaluator(InputStream is)
            throws SAXException, ParserConfigurationException, IOException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            mDocument = builder.parse(is);
        } finally {
            is.close();
        }
    }

    /**
     * Returns the text of the node the expression selects. A path that selects nothing, or an
     * invalid expression, gives "".
     */
    public String getString(String xpath) {
        try {
            String value = (String) mXPath.evaluate(xpath, mDocument, XPathConstants.STRING);
            return value == null ? "" : value;
        } catch (XPathExpressionException e) {
            return "";
        }
    }
}
