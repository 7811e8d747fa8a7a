/*
 * Checks AbstractLogger through a subclass that only records the last formatted message and
 * throwable. It covers which levels are on by default, how placeholders are filled, how the
 * per-level counters move, and how a trailing exception is split from the format arguments.
 */
package com.googlecode.ralnevia.arche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.slf4j.MarkerFactory;

public class AbstractLoggerTest {

	/**
	 * Every level hook writes to the same two fields, so each assertion reads whatever the last
	 * enabled call produced.
	 */
	private static class CountingLogger extends AbstractLogger {

		private static final long serialVersionUID = 1L;

		private String message = null;

		private Throwable t = null;

		private void keep(String message, Throwable t) {
			this.message = message;
			this.t = t;
		}

		@Override
		protected void log_trace(String message, Throwable t) {
			keep(message, t);
		}

		@Override
		protected void log_debug(String message, Throwable t) {
			keep(message, t);
		}

		@Override
		protected void log_info(String message, Throwable t) {
			keep(message, t);
		}

		@Override
		protected void log_warn(String message, Throwable t) {
			keep(message, t);
		}

		@Override
		protected void log_error(String message, Throwable t) {
			keep(message, t);
		}
	}

	@Test
	public void countsAndFormatsOnlyEnabledLevels() {
		CountingLogger logger = new CountingLogger();
		// Counters are read first, so each check covers only the change made by one call.
		int debug = logger.getDebugCount();
		int info = logger.getInfoCount();
		int warn = logger.getWarnCount();
		int trace = logger.getTraceCount();

		// Debug is off at the default level, so nothing reaches the hook and the count stays put;
		// info below is on.
		logger.debug("hidden {}", 1);
		assertNull(logger.message);
		assertEquals(debug, logger.getDebugCount());

		logger.info("{} and {}", "a", "b");
		assertEquals("a and b", logger.message);
		assertEquals(info + 1, logger.getInfoCount());

		logger.warn(MarkerFactory.getMarker("M"), "marked");
		assertEquals("marked", logger.message);
		assertEquals(warn + 1, logger.getWarnCount());

		// Setting the level to 0 lets trace through.
		logger.currentLogLevel = 0;
		logger.trace("shown");
		assertEquals("shown", logger.message);
		assertEquals(trace + 1, logger.getTraceCount());
	}

	@Test
	public void trailingThrowableIsPassedOn() {
		CountingLogger logger = new CountingLogger();
		Exception e = new Exception();

		// The final Throwable is not used as a placeholder value but passed on as t, both with one
		// and with two formatted arguments.
		logger.error("failed {}", "x", e);
		assertEquals("failed x", logger.message);
		assertSame(e, logger.t);

		logger.error("{} {}", "a", "b", e);
		assertEquals("a b", logger.message);
		assertSame(e, logger.t);
	}
}
