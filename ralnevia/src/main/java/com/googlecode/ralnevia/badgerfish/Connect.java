/*
 * Runnable that drains one input stream. With no output stream, it logs each line at info level.
 * Otherwise it copies bytes in 64 KB chunks into the output and closes both streams. A copy
 * failure is kept and logged only when done() is called, after the thread has been joined.
 */
package com.googlecode.ralnevia.badgerfish;

import com.googlecode.ralnevia.arche.Arche;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.slf4j.Logger;

public class Connect implements Runnable {

	private final static Arche arche = Arche.getArche(Connect.class);

	private final static Logger logger = (Logger) arche.getInstance();

	private byte[] buffer = new byte[64 * 1024];

	private final InputStream input;

	private final OutputStream output;

	private IOException e = null;

	public Connect(InputStream input, OutputStream output) {
		this.input = input;
		this.output = output;
	}

	@Override
	public void run() {

		BufferedReader reader;
		String line;
		int n;

		if (output == null) {

			reader = new BufferedReader(new InputStreamReader(input));
			try {
				while ((line = reader.readLine()) != null) {
					logger.info(line);
				}
				reader.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		} else {
			// Try-with-resources on existing final fields closes both streams; the loop stops when
			// read returns 0 or -1.
			try (input; output) {
				while ((n = input.read(buffer)) > 0) {
					logger.debug("reading");
					output.write(buffer, 0, n);
				}
			} catch (IOException e) {
				// Kept so that done, called on the joining thread, reports it.
				this.e = e;
			}
		}
	}

	public void done() {
		if (e != null) {
			logger.error(e.getMessage(), e);
		}
	}
}
