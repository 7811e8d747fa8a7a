/*
 * Detects the host operating system by running uname -s and matching the start of its output
 * against known kernel names, returning the matching integer constant. If the command cannot be
 * started or no name matches, the result stays UNKNOWN.
 */
package com.googlecode.ralnevia.init;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperatingSystemCheck {
	public static final int UNKNOWN = -1;
	public static final int CYGWIN = 0;
	public static final int DARWIN = 1;
	public static final int LINUX = 2;

	public static int getOS() {
		final Logger logger = LoggerFactory.getLogger(OperatingSystemCheck.class);
		int ostype = UNKNOWN;
		Process process = null;
		ProcessBuilder shell = new ProcessBuilder();
		List<String> cmd = shell.command();
		cmd.add("uname");
		cmd.add("-s");
		try {
			process = shell.start();
		} catch (IOException e) {
			process = null;
		}
		if (process != null) {
			try {
				// The order here must match the constants, because the index of the matching name
				// is returned directly as the OS code.
				byte[][] os = {
					"Cygwin".getBytes("UTF8"),
					"Darwin".getBytes("UTF8"),
					"Linux".getBytes("UTF8")
				};
				byte[] buffer = new byte[1024];
				process.getInputStream().read(buffer);
				for (int i = 0; i < os.length; ++i) {
					int j;
					// This is a prefix comparison, so output such as Linux followed by a newline
					// still matches once j reaches 5.
					for (j = 0; j < os[i].length && buffer[j] == os[i][j]; ++j) {
						// advance while the output matches the name
					}
					if (j == os[i].length) {
						ostype = i;
						break;
					}
				}
			} catch (UnsupportedEncodingException e1) {
				logger.error(e1.getMessage(), e1);
				System.exit(1);
			} catch (IOException e2) {
				logger.error(e2.getMessage(), e2);
			} finally {
				process.destroy();
			}
		}
		return ostype;
	}
}
