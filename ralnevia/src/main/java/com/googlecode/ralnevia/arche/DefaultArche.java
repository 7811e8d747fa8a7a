/*
 * Fills the shared component list in a fixed order at construction. The order is the logger
 * factory (0), then the DocumentBuilderFactory (1), SAXParserFactory (2), TransformerFactory (3)
 * and XPathFactory (4). Next come the DocumentBuilder (5), SAXParser (6), Transformer (7) and
 * XPath (8), then the compiled "*" (9) and "text()" (10) expressions. instantiate returns these by
 * index, except that 0 yields a logger named after the requesting class. The indices assume an
 * empty list when the constructor runs, and reordering the registrations shifts every index the
 * descriptors and Arche rely on.
 */
package com.googlecode.ralnevia.arche;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.ILoggerFactory;
import org.xml.sax.SAXException;

/**
 * Registers the logger factory and the XML tools; index 0 yields a logger
 * named after the requesting class, every other index the registered
 * component.
 */
public class DefaultArche extends Arche {

	public DefaultArche(ILoggerFactory factory) throws ArcheException {

		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		SAXParserFactory spf;
		SAXParser sp;
		TransformerFactory tf;
		Transformer t;
		XPathFactory xpf;
		XPath xp;

		register(factory);

		dbf = DocumentBuilderFactory.newInstance();
		try {
			// Both features are set before the builder is created, so documents it parses do not
			// resolve external general or parameter entities.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			throw new ArcheException(e);
		}
		register(dbf);

		spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		register(spf);

		tf = TransformerFactory.newInstance();
		register(tf);

		xpf = XPathFactory.newInstance();
		register(xpf);

		try {
			// Built from dbf after the features were set, so this builder carries them.
			db = dbf.newDocumentBuilder();
			register(db);
		} catch (ParserConfigurationException e) {
			throw new ArcheException(e);
		}

		try {
			sp = spf.newSAXParser();
			register(sp);
		} catch (ParserConfigurationException e) {
			throw new ArcheException(e);
		} catch (SAXException e) {
			throw new ArcheException(e);
		}

		try {
			t = tf.newTransformer();
			register(t);
		} catch (TransformerConfigurationException e) {
			throw new ArcheException(e);
		}

		xp = xpf.newXPath();
		register(xp);
		
		try {
			register(xp.compile("*"));
			register(xp.compile("text()"));
		} catch (XPathExpressionException e) {
			throw new ArcheException(e);
		}
	}

	@Override
	public Object instantiate(Class<?> c, int index) {

		ILoggerFactory factory;

		// Index 0 makes a fresh logger per request, so Badgerfish gets one named
		// com.googlecode.ralnevia.badgerfish.Badgerfish; every other index returns the same shared
		// object to every caller.
		switch (index) {
		case 0:
			factory = (ILoggerFactory) components.get(0);

			return factory.getLogger(c.getCanonicalName());
		default:
			return components.get(index);
		}
	}
}
