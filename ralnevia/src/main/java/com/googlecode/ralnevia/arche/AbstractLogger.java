/*
 * Implements every SLF4J Logger level method on top of five abstract sink methods, one per level,
 * which subclasses supply. Each call is first checked against the per-instance threshold
 * currentLogLevel, which starts at INFO. Formatting calls then go through MessageFormatter, and
 * log picks the sink with a switch and bumps that level's counter. The counters are static, so
 * they are shared by every instance and subclass. Marker-taking variants come from
 * MarkerIgnoringBase, which drops the marker.
 */
package com.googlecode.ralnevia.arche;

import org.slf4j.Logger;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

public abstract class AbstractLogger extends MarkerIgnoringBase implements
		Logger {

	private static final long serialVersionUID = -5176655472848702090L;

	/**
	 * Levels are spaced by 10 and enabled when their number is at least currentLogLevel; with the
	 * default INFO (20), WARN (30) passes and DEBUG (10) is dropped.
	 */
	private static final int LOG_LEVEL_TRACE = 0;
	private static final int LOG_LEVEL_DEBUG = 10;
	private static final int LOG_LEVEL_INFO = 20;
	private static final int LOG_LEVEL_WARN = 30;
	private static final int LOG_LEVEL_ERROR = 40;

	/**
	 * Static, so each counter totals messages of its level across all AbstractLogger instances;
	 * only messages that passed the level check are counted.
	 */
	private static int trace_count = 0;
	private static int debug_count = 0;
	private static int info_count = 0;
	private static int warn_count = 0;
	private static int error_count = 0;

	/**
	 * Protected so subclasses can change the threshold; 0 enables every level and any value above
	 * 40 disables all of them.
	 */
	protected int currentLogLevel = LOG_LEVEL_INFO;

	protected abstract void log_trace(String message, Throwable t);

	protected abstract void log_debug(String message, Throwable t);

	protected abstract void log_info(String message, Throwable t);

	protected abstract void log_warn(String message, Throwable t);

	protected abstract void log_error(String message, Throwable t);

	/**
	 * The check is repeated here because the plain-message methods call log directly; a level
	 * outside the five constants falls to default and is neither counted nor written.
	 */
	private void log(int level, String message, Throwable t) {
		if (!isLevelEnabled(level)) {
			return;
		}
		switch (level) {
		case LOG_LEVEL_TRACE:
			AbstractLogger.trace_count++;
			log_trace(message, t);
			break;
		case LOG_LEVEL_DEBUG:
			AbstractLogger.debug_count++;
			log_debug(message, t);
			break;
		case LOG_LEVEL_INFO:
			AbstractLogger.info_count++;
			log_info(message, t);
			break;
		case LOG_LEVEL_WARN:
			AbstractLogger.warn_count++;
			log_warn(message, t);
			break;
		case LOG_LEVEL_ERROR:
			AbstractLogger.error_count++;
			log_error(message, t);
			break;
		default:
			break;
		}
	}

	/**
	 * Checking before formatting spares disabled levels the formatting cost; MessageFormatter
	 * fills {} placeholders and returns a trailing unused Throwable separately, so debug("x={}",
	 * 5, ex) logs "x=5" with ex as the throwable.
	 */
	private void formatAndLog(int level, String format, Object arg1, Object arg2) {
		if (!isLevelEnabled(level)) {
			return;
		}
		FormattingTuple tp = MessageFormatter.format(format, arg1, arg2);
		log(level, tp.getMessage(), tp.getThrowable());
	}

	private void formatAndLog(int level, String format, Object... arguments) {
		if (!isLevelEnabled(level)) {
			return;
		}
		FormattingTuple tp = MessageFormatter.arrayFormat(format, arguments);
		log(level, tp.getMessage(), tp.getThrowable());
	}

	/**
	 * Uses >= so the threshold level itself is enabled.
	 */
	private boolean isLevelEnabled(int logLevel) {
		return (logLevel >= currentLogLevel);
	}

	@Override
	public final boolean isTraceEnabled() {
		return isLevelEnabled(LOG_LEVEL_TRACE);
	}

	/**
	 * Returns the shared static count, not a count for this logger alone.
	 */
	public final int getTraceCount() {
		return trace_count;
	}

	@Override
	public final void trace(String msg) {
		log(LOG_LEVEL_TRACE, msg, null);
	}

	@Override
	public final void trace(String format, Object param1) {
		// The one-argument form reuses the two-argument formatter with a null second argument,
		// which fills no placeholder and is not taken as a throwable.
		formatAndLog(LOG_LEVEL_TRACE, format, param1, null);
	}

	@Override
	public final void trace(String format, Object param1, Object param2) {
		formatAndLog(LOG_LEVEL_TRACE, format, param1, param2);
	}

	@Override
	public final void trace(String format, Object... argArray) {
		formatAndLog(LOG_LEVEL_TRACE, format, argArray);
	}

	/**
	 * Java picks this overload over the Object one when the second argument's static type is
	 * Throwable, so msg is passed on unformatted together with t.
	 */
	@Override
	public final void trace(String msg, Throwable t) {
		log(LOG_LEVEL_TRACE, msg, t);
	}

	@Override
	public final boolean isDebugEnabled() {
		return isLevelEnabled(LOG_LEVEL_DEBUG);
	}

	public final int getDebugCount() {
		return debug_count;
	}

	@Override
	public final void debug(String msg) {
		log(LOG_LEVEL_DEBUG, msg, null);
	}

	@Override
	public final void debug(String format, Object param1) {
		formatAndLog(LOG_LEVEL_DEBUG, format, param1, null);
	}

	@Override
	public final void debug(String format, Object param1, Object param2) {
		formatAndLog(LOG_LEVEL_DEBUG, format, param1, param2);
	}

	@Override
	public final void debug(String format, Object... argArray) {
		formatAndLog(LOG_LEVEL_DEBUG, format, argArray);
	}

	@Override
	public final void debug(String msg, Throwable t) {
		log(LOG_LEVEL_DEBUG, msg, t);
	}

	@Override
	public final boolean isInfoEnabled() {
		return isLevelEnabled(LOG_LEVEL_INFO);
	}

	public final int getInfoCount() {
		return info_count;
	}

	@Override
	public final void info(String msg) {
		log(LOG_LEVEL_INFO, msg, null);
	}

	@Override
	public final void info(String format, Object arg) {
		formatAndLog(LOG_LEVEL_INFO, format, arg, null);
	}

	@Override
	public final void info(String format, Object arg1, Object arg2) {
		formatAndLog(LOG_LEVEL_INFO, format, arg1, arg2);
	}

	@Override
	public final void info(String format, Object... argArray) {
		formatAndLog(LOG_LEVEL_INFO, format, argArray);
	}

	@Override
	public final void info(String msg, Throwable t) {
		log(LOG_LEVEL_INFO, msg, t);
	}

	@Override
	public final boolean isWarnEnabled() {
		return isLevelEnabled(LOG_LEVEL_WARN);
	}

	public final int getWarnCount() {
		return warn_count;
	}

	@Override
	public final void warn(String msg) {
		log(LOG_LEVEL_WARN, msg, null);
	}

	@Override
	public final void warn(String format, Object arg) {
		formatAndLog(LOG_LEVEL_WARN, format, arg, null);
	}

	@Override
	public final void warn(String format, Object arg1, Object arg2) {
		formatAndLog(LOG_LEVEL_WARN, format, arg1, arg2);
	}

	@Override
	public final void warn(String format, Object... argArray) {
		formatAndLog(LOG_LEVEL_WARN, format, argArray);
	}

	@Override
	public final void warn(String msg, Throwable t) {
		log(LOG_LEVEL_WARN, msg, t);
	}

	@Override
	public final boolean isErrorEnabled() {
		return isLevelEnabled(LOG_LEVEL_ERROR);
	}

	public final int getErrorCount() {
		return error_count;
	}

	@Override
	public final void error(String msg) {
		log(LOG_LEVEL_ERROR, msg, null);
	}

	@Override
	public final void error(String format, Object arg) {
		formatAndLog(LOG_LEVEL_ERROR, format, arg, null);
	}

	@Override
	public final void error(String format, Object arg1, Object arg2) {
		formatAndLog(LOG_LEVEL_ERROR, format, arg1, arg2);
	}

	@Override
	public final void error(String format, Object... argArray) {
		formatAndLog(LOG_LEVEL_ERROR, format, argArray);
	}

	@Override
	public final void error(String msg, Throwable t) {
		log(LOG_LEVEL_ERROR, msg, t);
	}

}
