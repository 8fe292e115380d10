/*
 * Stand-in for the connection library com.braretec.lib.connection, which can't be had here:
 * written from the calls of Model, RecvThread and the dialogs, with only the members they use.
 */
package com.braretec.lib.connection;

/**
 * Fehler einer Verbindung: eine kurze Beschreibung und die Meldung der Ursache
 */
public class CommConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorDescription;

	public CommConnectionException(String errorDescription, String message) {
		super(message);
		this.errorDescription = errorDescription;
	}

	/**
	 * getMessage() gives the cause's own message, or its class name when it has none.
	 */
	public CommConnectionException(String errorDescription, Throwable cause) {
		super(null != cause.getMessage() ? cause.getMessage() : cause.getClass().getName(), cause);
		this.errorDescription = errorDescription;
	}

	public String getErrorDescription() {
		return errorDescription;
	}
}
