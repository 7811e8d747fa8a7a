/*
 * Reads a workspace directory from the reset XML named by the first argument and prints the
 * detected operating system. It then builds a Badgerfish document whose config sets that workspace
 * as output directory and whose script element takes the file named by the second argument. NodeJS
 * runs that document in the mode given by the third argument, and the script's exit value is
 * printed.
 */
package com.googlecode.ralnevia.example;

import com.googlecode.ralnevia.arche.Arche;
import com.googlecode.ralnevia.badgerfish.Badgerfish;
import com.googlecode.ralnevia.badgerfish.NodeJS;
import com.googlecode.ralnevia.init.OperatingSystemCheck;
import com.googlecode.ralnevia.init.Reset;
import com.googlecode.ralnevia.service.LoggerFactory;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

/**
 * Usage: Example RESET_FILE SCRIPT_FILE MODE. Prints the OS type and the script's exit value.
 */
public class Example {

	public static void main(String[] args) throws Exception {

		Reset reset;
		File workspace;
		Badgerfish badgerfish;
		Reader reader;

		// Arche is given the logger factory before Reset is built, which the test classes also do
		// before anything else.
		Arche.getArche(Reset.class, new LoggerFactory());

		reset = new Reset();
		SAXParserFactory.newInstance().newSAXParser().parse(new File(args[0]), reset);
		workspace = reset.getWorkspace();

		System.out.println(OperatingSystemCheck.getOS());

		badgerfish = new Badgerfish(null, workspace);
		badgerfish.startDocument();
		badgerfish.startElement("badgerfish");
		badgerfish.startElement("config");
		badgerfish.element("outputDirectory", workspace.getPath());
		badgerfish.endElement();
		reader = new FileReader(args[1], StandardCharsets.UTF_8);
		badgerfish.element("script", reader);
		reader.close();
		badgerfish.endElement();
		badgerfish.endDocument();

		System.out.println(new NodeJS(badgerfish, Integer.parseInt(args[2])).waitForExitValue());
	}
}
