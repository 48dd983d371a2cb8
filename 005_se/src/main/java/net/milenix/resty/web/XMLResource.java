package net.milenix.resty.web;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An XML reply, read through XPath.
 */
public class XMLResource {

	private final byte[] body;
	private Document document;

	XMLResource(byte[] body) {
		this.body = body;
	}

	/** The reply is parsed when it is first read. */
	private Document document() throws IOException {
		if (document == null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			} catch (ParserConfigurationException | SAXException ex) {
				throw new IOException("Not an XML reply: " + ex.getMessage(), ex);
			}
		}
		return document;
	}

	/**
	 * @param returnType String, Number (Double), Boolean, Node or NodeList
	 * @return the value the expression selects; a String is empty when nothing is selected
	 */
	public Object get(String xpath, Class<?> returnType) throws IOException, XPathExpressionException {
		QName type;
		if (returnType == NodeList.class) {
			type = XPathConstants.NODESET;
		} else if (returnType == Node.class) {
			type = XPathConstants.NODE;
		} else if (returnType == Boolean.class) {
			type = XPathConstants.BOOLEAN;
		} else if (Number.class.isAssignableFrom(returnType)) {
			type = XPathConstants.NUMBER;
		} else {
			type = XPathConstants.STRING;
		}
		return XPathFactory.newInstance().newXPath().evaluate(xpath, document(), type);
	}
}
