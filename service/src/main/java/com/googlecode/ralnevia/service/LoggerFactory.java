/*
 * Implements SLF4J's ILoggerFactory by delegating each lookup to SLF4J's static factory.
 */
package com.googlecode.ralnevia.service;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class LoggerFactory implements ILoggerFactory {

	@Override
	public Logger getLogger(String name) {
		// Fully qualified because this class shadows the simple name LoggerFactory.
		return org.slf4j.LoggerFactory.getLogger(name);
	}

}
