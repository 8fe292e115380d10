/*
 * Stand-in for the connection library com.braretec.lib.connection, which can't be had here:
 * written from the calls of Model, RecvThread and the dialogs, with only the members they use.
 */
package com.braretec.lib.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gemeinsamer Teil der Verbindungen, die über einen Input- und einen OutputStream laufen
 */
abstract class StreamConnection implements ICommConnection {

	private final String name;
	protected int recvTimeout = 0;
	protected int connectionTimeout;
	protected InputStream in;
	protected OutputStream out;

	/**
	 * @param name steht vor den Fehlerbeschreibungen, e.g. "TCP" gives "TCP send failed."
	 */
	StreamConnection(String name, int connectionTimeout) {
		this.name = name;
		this.connectionTimeout = connectionTimeout;
	}

	CommConnectionException error(String action, Exception cause) {
		return new CommConnectionException(name + " " + action + " failed.", cause);
	}

	@Override
	public void send(String data) throws CommConnectionException {
		send(data.getBytes());
	}

	@Override
	public void send(byte[] data) throws CommConnectionException {
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw error("send", e);
		}
	}

	@Override
	public boolean dataAvailable() {
		try {
			return in.available() > 0;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void setRecvTimeout(int ms) {
		recvTimeout = ms;
	}

	@Override
	public void setConnectionTimeout(int ms) {
		connectionTimeout = ms;
	}
}
