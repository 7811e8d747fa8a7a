/*
 * Unchecked exception the arche classes throw to wrap parser or I/O failures or to report
 * descriptor errors.
 */
package com.googlecode.ralnevia.arche;

public class ArcheException extends RuntimeException {

	private static final long serialVersionUID = -93021147441420194L;

	public ArcheException(Throwable e) {
		super(e);
	}

	public ArcheException(String message) {
		super(message);
	}

}
