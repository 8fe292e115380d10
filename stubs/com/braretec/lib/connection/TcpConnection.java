/*
 * Stand-in for the connection library com.braretec.lib.connection, which can't be had here:
 * written from the calls of Model, RecvThread and the dialogs, with only the members they use.
 */
package com.braretec.lib.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Verbindung zum Reader über einen TCP Socket
 */
public class TcpConnection extends StreamConnection {

	private final String ip;
	private final int port;
	private Socket socket;

	public TcpConnection(String ip, int port) {
		super("TCP", 0);
		this.ip = ip;
		this.port = port;
	}

	@Override
	public void connect() throws CommConnectionException {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), connectionTimeout);
			socket.setSoTimeout(recvTimeout);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException | IllegalArgumentException e) {
			throw error("connect", e);
		}
	}

	@Override
	public void disconnect() throws CommConnectionException {
		try {
			if (null != socket) {
				socket.close();
			}
		} catch (IOException e) {
			throw error("disconnect", e);
		}
	}

	@Override
	public int recv() throws CommConnectionException {
		int c;
		try {
			c = in.read();
		} catch (SocketTimeoutException e) {
			return -1;
		} catch (IOException e) {
			throw error("receive", e);
		}
		// the other side closed the connection
		if (-1 == c) {
			throw new CommConnectionException("TCP receive failed.", "Connection closed by the other side");
		}
		return c;
	}
}
