/*
 * Builds small Badgerfish documents with a config/outputDirectory and a script, then checks path
 * queries, serialisation, the generated Node script and its file names. It also makes real Node
 * runs, which write the script's standard output to classes.xml in the output directory. Each test
 * uses a fresh temporary folder as workspace, so it starts with no script.js or classes.xml.
 */
package com.googlecode.ralnevia.badgerfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.googlecode.ralnevia.arche.Arche;
import com.googlecode.ralnevia.service.LoggerFactory;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class BadgerfishTest {

	/**
	 * Writes <classes/> to standard output and sets two CPX counters to 3 and 4; the Node tests
	 * expect exit value 7 from this script.
	 */
	private static final String SCRIPT = "process.stdout.write('<classes/>\\n');"
			+ "CPX.COUNTER[0]=3;CPX.COUNTER[1]=4;\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		Arche.getArche(Badgerfish.class, new LoggerFactory());
	}

	/**
	 * A null directory leaves out badgerfish/config/outputDirectory.
	 */
	private Badgerfish build(String directory, String script) {
		// A null InputSource starts an empty document, and the folder root is where script.js is
		// written.
		Badgerfish badgerfish = new Badgerfish(null, folder.getRoot());

		badgerfish.startDocument();
		badgerfish.startElement("badgerfish");
		badgerfish.startElement("config");
		if (directory != null) {
			badgerfish.element("outputDirectory", directory);
		}
		badgerfish.endElement();
		badgerfish.element("script", new StringReader(script));
		badgerfish.endElement();
		badgerfish.endDocument();

		return badgerfish;
	}

	@Test
	public void buildsQueriesAndSerialises() {
		Badgerfish badgerfish = build("/ws", SCRIPT);
		Element root = badgerfish.selectElement(null, "badgerfish");
		String xml = badgerfish.toString();

		// Starting badgerfish again returns the existing root instead of adding a new element.
		assertSame(root, badgerfish.startElement("badgerfish"));
		assertEquals("/ws", badgerfish.selectElement(root, "config/outputDirectory").getTextContent());
		assertNull(badgerfish.selectElement(null, "badgerfish/missing"));
		assertTrue(xml.contains("<config><outputDirectory>/ws</outputDirectory></config>"));

		// Reparsing the serialised text shows that the script is stored as MIME Base64 of its
		// characters.
		badgerfish = new Badgerfish(new InputSource(new StringReader(xml)), folder.getRoot());
		assertEquals(SCRIPT, new String(Base64.getMimeDecoder().decode(
				badgerfish.selectElement(null, "badgerfish/script").getTextContent())));
	}

	@Test
	public void selectsText() {
		Badgerfish badgerfish = build("/ws", SCRIPT);

		assertEquals("/ws", badgerfish.selectText(null, "badgerfish/config/outputDirectory"));
		assertNull(badgerfish.selectText(null, "badgerfish/missing"));
	}

	@Test
	public void writesScriptAndNamesOutput() throws Exception {
		Badgerfish badgerfish = build("/ws", SCRIPT);
		String script = badgerfish.getScript();
		// getConfig is plain Base64 of serialised XML whose decoded text ends with the config
		// element.
		String config = new String(Base64.getDecoder().decode(badgerfish.getConfig()));

		assertTrue(config.endsWith("<config><outputDirectory>/ws</outputDirectory></config>"));
		// The generated script declares CPX, embeds the encoded config as CPX.CONF, and places the
		// user script on its own line just before the exit handler.
		assertTrue(script.startsWith("var CPX="));
		assertTrue(script.contains("CPX.CONF='" + badgerfish.getConfig() + "';"));
		assertTrue(script.contains("\n" + SCRIPT + "process.on('exit'"));
		assertEquals(new File(folder.getRoot(), "script.js"), badgerfish.fromFile());
		assertEquals(script, new String(Files.readAllBytes(badgerfish.fromFile().toPath())));
		// toFile is classes.xml under the output directory, and null when the config has no output
		// directory.
		assertEquals(new File("/ws/classes.xml"), badgerfish.toFile());
		assertNull(build(null, SCRIPT).toFile());
	}

	@Test
	public void nodeRunsScriptFile() throws Exception {
		String directory = folder.getRoot().getPath();
		File output = new File(directory, "classes.xml");

		assertEquals(7, new NodeJS(build(directory, SCRIPT), 0).waitForExitValue());
		assertEquals("<classes/>\n", new String(Files.readAllBytes(output.toPath())));

		output.delete();
		// Without an output directory the run still exits with 7 but writes no classes.xml.
		assertEquals(7, new NodeJS(build(null, SCRIPT), 0).waitForExitValue());
		assertFalse(output.exists());
	}

	@Test
	public void nodeReadsLongScriptFromStdin() throws Exception {
		String directory = folder.getRoot().getPath();
		File output = new File(directory, "classes.xml");
		// Pads the script past 70 KiB with a comment of 71680 characters; mode 0 and mode 1 must
		// then write identical output.
		String script = SCRIPT + "require('os');//" + "x".repeat(70 * 1024) + "\n";

		assertEquals(7, new NodeJS(build(directory, script), 0).waitForExitValue());
		byte[] expected = Files.readAllBytes(output.toPath());
		output.delete();

		assertEquals(7, new NodeJS(build(directory, script), 1).waitForExitValue());
		assertEquals(new String(expected), new String(Files.readAllBytes(output.toPath())));
	}
}
