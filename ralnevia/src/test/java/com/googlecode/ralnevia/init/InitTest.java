/*
 * Feeds reset XML to Reset as a SAX handler and checks the workspace it collects. It also checks
 * that unknown elements are refused with an AssertionError and what OperatingSystemCheck reports.
 */
package com.googlecode.ralnevia.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.googlecode.ralnevia.arche.Arche;
import com.googlecode.ralnevia.service.LoggerFactory;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

public class InitTest {

	@BeforeClass
	public static void setUp() {
		Arche.getArche(Reset.class, new LoggerFactory());
	}

	private static Reset parse(String xml) throws Exception {
		Reset reset = new Reset();

		SAXParserFactory.newInstance().newSAXParser()
				.parse(new InputSource(new StringReader(xml)), reset);

		return reset;
	}

	@Test
	public void resetReadsWorkspace() throws Exception {
		String dir = System.getProperty("java.io.tmpdir");
		// A catalog element is accepted beside workspace, and the workspace path comes back
		// exactly as written.
		Reset reset = parse("<reset><workspace>" + dir + "</workspace><catalog>a</catalog></reset>");

		assertEquals(dir, reset.getWorkspace().getPath());
	}

	@Test
	public void resetRefusesUnknownElements() throws Exception {
		boolean refused = false;

		try {
			// An element outside the expected set makes parsing stop with an AssertionError.
			parse("<reset><other>x</other></reset>");
		} catch (AssertionError e) {
			refused = true;
		}
		assertTrue(refused);
	}

	@Test
	public void operatingSystemIsLinux() {
		// Passes only when the tests run on Linux.
		assertEquals(OperatingSystemCheck.LINUX, OperatingSystemCheck.getOS());
	}
}
