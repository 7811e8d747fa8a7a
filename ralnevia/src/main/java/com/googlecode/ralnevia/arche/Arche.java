/*
 * Keeps one shared Arche and hands out the components its classes declare in XML descriptors. The
 * first getArche call with a factory creates a DefaultArche, whose constructor fills the static
 * component list. It then reads DefaultArche.xml and maps each <instance> type to its position.
 * Every later getArche(Class) call re-initializes that single instance from the class's own
 * descriptor, turning each <argument> type into a component index that getInstance hands out in
 * order. Because the instance and its cursor are shared, a class must take all its instances
 * before another getArche call resets them.
 */
package com.googlecode.ralnevia.arche;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Hands out the instances a class declares as arguments in its XML
 * descriptor.
 */
public abstract class Arche {

	/**
	 * Set on the first factory call; the assert in getArche relies on it being set whenever
	 * instance is.
	 */
	private static Logger logger = null;

	/**
	 * Shared by all Arche subclasses and indexed by registration order; the parsing code takes the
	 * DocumentBuilder from index 5.
	 */
	protected final static List<Object> components = new ArrayList<Object>();

	/**
	 * Maps a type name to the position of its <instance> element, which is used directly as a
	 * component index, so the descriptor's element order must match registration order; a repeated
	 * type keeps its last position.
	 */
	private final static Map<String, Integer> types = new HashMap<String, Integer>();

	private static Arche instance = null;

	public final static Arche getArche(Class<?> c, ILoggerFactory factory) {

		InputSource source;
		Document document;
		DocumentBuilder db;
		Element e;
		NodeList children;

		// Later calls ignore the factory argument and only re-initialize for c.
		if (instance != null) {
			assert (logger != null);

			return getArche(c);
		} else {
			logger = factory.getLogger(Arche.class.getCanonicalName());
			instance = new DefaultArche(factory);
		}

		try {
			source = new InputSource(
					c.getClassLoader()
					.getResource("com/googlecode/ralnevia/arche/DefaultArche.xml")
					.openStream());
		} catch (IOException e1) {
			throw new ArcheException(e1);
		}

		// component 5 is the DocumentBuilder registered by DefaultArche
		db = (DocumentBuilder) components.get(5);

		try {
			document = db.parse(source);
		} catch (SAXException e1) {
			throw new ArcheException(e1);
		} catch (IOException e1) {
			throw new ArcheException(e1);
		}

		e = document.getDocumentElement();

		if (!e.getTagName().equals("arche")) {
			throw new ArcheException("document element must be <arche>");
		}

		children = e.getElementsByTagName("instance");

		for (int i = 0; i < children.getLength(); i++) {
			e = (Element) children.item(i);

			// The third <instance> element, for example, maps its type to component 2.
			types.put(e.getAttribute("type"), i);
		}

		return getArche(c);
	}

	public final static Arche getArche(Class<?> c) {
		instance.initialize(c);
		return instance;
	}

	/**
	 * Returns the list size before the add, which is the new component's index.
	 */
	protected final int register(Object component) {

		int result;

		result = components.size();

		components.add(component);

		return result;
	}

	private Class<?> c = null;

	private List<Integer> arguments = new ArrayList<Integer>();

	/**
	 * Cursor into arguments for getInstance; reset to 0 by each initialize.
	 */
	private int index = -1;

	protected void initialize(Class<?> c) {

		URL resource;
		InputSource source;
		Document document;
		DocumentBuilder db;
		Element e;
		NodeList children;
		String path;

		this.c = c;

		arguments.clear();

		index = 0;

		// A class a.b.Foo reads a/b/Foo.xml; a nested class keeps its canonical dotted name, so
		// Outer.Inner becomes Outer/Inner.xml.
		path = c.getCanonicalName().replaceAll("\\.", "/") + ".xml";

		resource = c.getClassLoader().getResource(path);

		if (resource == null) {
			throw new ArcheException("cannot initialize class " + c.getCanonicalName()
					+ ": resource '" + path + "' not found");
		}

		try {
			source = new InputSource(resource.openStream());
		} catch (IOException e1) {
			throw new ArcheException(e1);
		}

		db = (DocumentBuilder) components.get(5);

		try {
			document = db.parse(source);
		} catch (SAXException e1) {
			throw new ArcheException(e1);
		} catch (IOException e1) {
			throw new ArcheException(e1);
		}

		e = document.getDocumentElement();

		if (!e.getTagName().equals("class")) {
			throw new ArcheException("document element must be <class>");
		}

		children = e.getElementsByTagName("argument");

		for (int i = 0; i < children.getLength(); i++) {
			e = (Element) children.item(i);

			// A type missing from the map is stored as null and reported only when getInstance
			// reaches it.
			arguments.add(types.get(e.getAttribute("type")));
		}

	}

	protected abstract Object instantiate(Class<?> c, int index);

	/**
	 * Each call consumes one declared argument; with two declared, a third call runs past the list
	 * and reports "argument not declared", and an unlisted type fails before the cursor advances.
	 */
	public Object getInstance() {
		try {
			if (arguments.get(index) == null) {
				throw new ArcheException("class " + c.getCanonicalName() + ": argument type not listed");
			}
			return instantiate(c, arguments.get(index++));
		} catch (IndexOutOfBoundsException e) {
			throw new ArcheException("class " + c.getCanonicalName() + ": argument not declared");
		}
	}
}
