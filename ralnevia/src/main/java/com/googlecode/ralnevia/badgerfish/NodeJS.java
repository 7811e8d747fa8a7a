/*
 * Starts a Node.js process for a Badgerfish script and collects its output. Mode 0 writes
 * script.js and passes its path. Mode 1 passes an inline loader that reads exactly the script's
 * byte count from stdin and runs it in a new vm context, and the constructor then writes those
 * bytes to stdin. waitForExitValue copies stdout on a Connect thread, to the toFile path or to the
 * info log. Meanwhile it logs stderr lines as errors on the calling thread, then waits for and
 * returns the exit code.
 */
package com.googlecode.ralnevia.badgerfish;

import com.googlecode.ralnevia.arche.Arche;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class NodeJS {

	/**
	 * Takes its logger through Connect's descriptor rather than a NodeJS one.
	 */
	private final static Arche arche = Arche.getArche(Connect.class);

	private final static Logger logger = (Logger) arche.getInstance();

	private final static String cmdNodeJS = "/usr/local/bin/node";

	private final ProcessBuilder shell = new ProcessBuilder();

	private final Process process;

	private final File outputfile;

	/**
	 * Mode 0 runs the script from a file, mode 1 feeds it through stdin.
	 */
	public NodeJS(Badgerfish badgerfish, int mode) {

		byte[] script = null;
		List<String> cmd;
		Map<String, String> env;

		outputfile = badgerfish.toFile();

		env = shell.environment();

		// Only the child's environment is changed: /usr/local/bin is appended to its PATH.
		env.put("PATH", env.get("PATH") + ":/usr/local/bin");

		logger.info(env.get("PATH"));

		cmd = shell.command();
		
		cmd.add(cmdNodeJS);

		switch (mode) {
		case 0:
			File file = badgerfish.fromFile();
			cmd.add(file.getPath());
			break;
		case 1:
			script = badgerfish.getScript().getBytes(StandardCharsets.UTF_8);
			cmd.add("-e");
			// n is a byte count, and the loop calls readSync until all n bytes arrived because one
			// read may return fewer; a 1500-byte script yields var n=1500, and the sandbox exposes
			// only process and require.
			cmd.add("var vm=require('vm');" + "var fs=require('fs');"
					+ "var n=" + script.length + ";" + "var i=0;"
					+ "var b=new Buffer(n);" + "while(i<n){"
					+ "i+=fs.readSync(0,b,i,n-i,null);" + "}"
					+ "var sandbox={process:process,require:require};"
					+ "vm.runInNewContext(b.toString('utf8'),sandbox,'test.js');");
			break;
		// Any other mode starts node with no script argument.
		default:
			break;
		}

		logger.debug("Running NodeJS");

		Process process = null;

		try {
			
			// If the absolute node path cannot be started, the command is retried with plain
			// "node" as the executable.
			process = shell.start();
			
		} catch (IOException e1) {
			
			// fall back to the node found on the PATH
			cmd.set(0, "node");
			
			try {
				
				process = shell.start();
				
			} catch (IOException ee) {
				
				logger.error(e1.getMessage(), ee);
			}
		}

		this.process = process;

		// In mode 1 the bytes are written and stdin is closed, feeding the loader's readSync loop.
		switch (mode) {
		case 1:
			OutputStream output;

			output = process.getOutputStream();

			try {
				output.write(script);
				output.close();
			} catch (IOException e1) {
				logger.error(e1.getMessage(), e1);
			}

			break;
		default:
			break;
		}
	}

	public int waitForExitValue() {

		BufferedReader reader;
		OutputStream output = null;
		String line;
		Connect connect = null;
		Thread t;

		if (outputfile == null) {
			logger.debug("Writing stdout to info log");
		} else {
			logger.debug("Writing stdout to file: "
					+ outputfile.getAbsolutePath());
			try {
				output = new FileOutputStream(outputfile);
			} catch (FileNotFoundException e) {
				logger.error(e.getMessage(), e);
			}
		}

		// stdout is drained on its own thread while stderr is read here, so the child is not held
		// up by one full pipe while the other is read.
		connect = new Connect(process.getInputStream(), output);
		t = new Thread(connect);
		t.start();

		reader = new BufferedReader(new InputStreamReader(
				process.getErrorStream()));

		try {
			while ((line = reader.readLine()) != null) {
				logger.error(line);
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		try {
			// Joining first makes the exception stored by the Connect thread visible to done.
			t.join();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}

		connect.done();

		try {
			process.waitFor();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}

		// For getScript's exit handler this is CPX.COUNTER[0]+CPX.COUNTER[1].
		return process.exitValue();
	}
}
