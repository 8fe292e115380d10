/*
 * Stand-in for the connection library com.braretec.lib.connection, which can't be had here:
 * written from the calls of Model, RecvThread and the dialogs, with only the members they use.
 */
package com.braretec.lib.connection;

/**
 * Eine Verbindung zum Reader (seriell, Ethernet oder USB)
 */
public interface ICommConnection {

	void connect() throws CommConnectionException;

	void disconnect() throws CommConnectionException;

	void send(String data) throws CommConnectionException;

	void send(byte[] data) throws CommConnectionException;

	/**
	 * @return das nächste Byte als 0..255, oder -1 wenn innerhalb des Receive Timeouts nichts kam
	 */
	int recv() throws CommConnectionException;

	/**
	 * @return true, wenn schon weitere Bytes warten
	 */
	boolean dataAvailable();

	void setRecvTimeout(int ms);

	void setConnectionTimeout(int ms);
}
