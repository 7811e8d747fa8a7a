/*
 * Reads a reset document through the SAXHandler callbacks. The root reset element holds leaf
 * elements: a workspace leaf sets the workspace directory, and each catalog leaf appends its text
 * to the catalog list. Unexpected tags or nesting only trip assertions, which act just when
 * assertions are enabled.
 */
package com.googlecode.ralnevia.init;

import com.googlecode.ralnevia.arche.Arche;
import com.googlecode.ralnevia.badgerfish.SAXHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class Reset extends SAXHandler {

	private static final Arche arche = Arche.getArche(Reset.class);
	private static final Logger logger = (Logger) arche.getInstance();

	private final List<String> catalogs = new ArrayList<String>();
	private File workspace = null;

	@Override
	protected void onDocumentStart() {
		logger.info("RESET");
	}

	@Override
	protected void onDocumentEnd() {
		logger.info("OK");
	}

	@Override
	protected void onElementStart(String tagname) {
		// The depth is 0 for the root, because the base class increments it only after this
		// callback returns.
		switch (getDepth()) {
		case 0:
			assert tagname.equals("reset");
			break;
		default:
			assert false;
		}
	}

	@Override
	protected void onElementEnd(String tagname, String content) {
		assert content.equals("");
		switch (getDepth()) {
		case 0:
			assert tagname.equals("reset");
			break;
		default:
			assert false;
		}
	}

	@Override
	protected void onElement(String tagname, String value) {
		if (tagname.equals("workspace")) {
			workspace = new File(value);
			assert workspace.isDirectory();
		} else if (tagname.equals("catalog")) {
			catalogs.add(value);
		} else {
			assert false;
		}
	}

	public File getWorkspace() {
		return workspace;
	}
}
