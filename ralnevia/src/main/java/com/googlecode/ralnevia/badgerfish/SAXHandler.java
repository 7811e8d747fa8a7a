package com.googlecode.ralnevia.badgerfish;

import com.googlecode.ralnevia.arche.Arche;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handle XML events according to a strict scheme.
 */
public abstract class SAXHandler extends DefaultHandler {

	private static final Arche arche = Arche.getArche(SAXHandler.class);
	private static final Logger logger = (Logger) arche.getInstance();

	/**
	 * One entry per open element, innermost last; an entry turns null once its start callback has
	 * fired.
	 */
	private final List<String> ancestors = new ArrayList<String>();
	/**
	 * Kept index for index with ancestors; each builder holds only its own element's text.
	 */
	private final List<StringBuilder> builders = new ArrayList<StringBuilder>();
	private int depth = 0;

	// Handler for the entire document.
	protected abstract void onDocumentStart();
	protected abstract void onDocumentEnd();

	// Handler for all opening element tags. The callback is run when the
	// element is first available. Leaf nodes will __not__ run the callback.
	protected abstract void onElementStart(String tagname);

	// Handler for all closed element tags. The callback is run when the element
	// is complete and will contain data from all child nodes.
	protected abstract void onElementEnd(String tagname, String content);

	// Same as onElementEnd() except only runs for leaf nodes and uses the data
	// from the leaf node for the content.
	protected abstract void onElement(String tagname, String value);

	// Get the depth of the element nodes currently being processed.
	protected final int getDepth() {
		return depth;
	}

	// Get the tagname of an ancestor.
	protected final String getAncestor(int index) {
		return ancestors.get(index);
	}

	@Override
	public final void startDocument() throws SAXException {
		logger.info("Parsing...");
		onDocumentStart();
	}

	@Override
	public final void endDocument() throws SAXException {
		logger.info("DONE");
		onDocumentEnd();
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// A child element means the parent is not a leaf node; its start
		// callback is triggered once and its tagname is then cleared.
		int i = ancestors.size();
		// The post-decrement checks for an open parent and leaves i at its index.
		if (i-- > 0) {
			String tagname = ancestors.get(i);
			if (tagname != null) {
				// Clearing the name makes later siblings skip this, so the callback fires once per
				// parent.
				ancestors.set(i, null);
				logger.debug("<" + tagname + ">");
				onElementStart(tagname);
				// Raised after the callback, so the root's onElementStart sees depth 0.
				++depth;
			}
		}

		ancestors.add(qName);
		builders.add(new StringBuilder());
	}

	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		// If the tagname is not null then the tag has not been triggered yet.
		int i = ancestors.size();
		assert i > 0;
		String tagname = ancestors.remove(--i);
		StringBuilder builder = builders.remove(i);
		// Null means a child already fired this element's start, so it is not a leaf.
		if (tagname == null) {
			logger.debug("</" + qName + ">");
			--depth;
			assert depth >= 0;
			onElementEnd(qName, builder.toString());
		} else {
			assert tagname != null && tagname.equals(qName);
			logger.debug("<" + qName + "/>");
			onElement(qName, builder.toString());
		}
	}

	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {
		int i = builders.size();
		assert i > 0;
		// SAX may split one text run over several calls; appending joins them in the innermost
		// element.
		builders.get(--i).append(ch, start, length);
	}
}
