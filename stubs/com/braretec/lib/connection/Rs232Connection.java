/*
 * Stand-in for the connection library com.braretec.lib.connection, which can't be had here:
 * written from the calls of Model, RecvThread and the dialogs, with only the members they use.
 * The serial port itself is handed on to nrjavaserial (gnu.io).
 */
package com.braretec.lib.connection;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Verbindung zum Reader über eine serielle Schnittstelle. Data bits, stop bits, parity and flow
 * control are gnu.io's own SerialPort codes and pass straight through.
 */
public class Rs232Connection extends StreamConnection {

	private final String port;
	private final int baud;
	private final int dataBit;
	private final int stopBit;
	private final int parity;
	private final int flowControl;
	private SerialPort serialPort;

	public Rs232Connection(String port, int baud, int dataBit, int stopBit, int parity, int flowControl) {
		super("Serial", 2000);
		this.port = port;
		this.baud = baud;
		this.dataBit = dataBit;
		this.stopBit = stopBit;
		this.parity = parity;
		this.flowControl = flowControl;
	}

	/**
	 * Die Namen der seriellen Schnittstellen, die gnu.io kennt
	 */
	public static String[] getSerialPorts() throws CommConnectionException {
		List<String> ports = new ArrayList<>();
		Enumeration<?> ids = CommPortIdentifier.getPortIdentifiers();
		while (ids.hasMoreElements()) {
			CommPortIdentifier id = (CommPortIdentifier) ids.nextElement();
			if (CommPortIdentifier.PORT_SERIAL == id.getPortType()) {
				ports.add(id.getName());
			}
		}
		return ports.toArray(new String[0]);
	}

	@Override
	public void connect() throws CommConnectionException {
		try {
			serialPort = (SerialPort) CommPortIdentifier.getPortIdentifier(port).open("comterm", connectionTimeout);
			serialPort.setSerialPortParams(baud, dataBit, stopBit, parity);
			serialPort.setFlowControlMode(flowControl);
			if (0 < recvTimeout) {
				serialPort.enableReceiveTimeout(recvTimeout);
			}
			in = serialPort.getInputStream();
			out = serialPort.getOutputStream();
		} catch (NoSuchPortException | PortInUseException | UnsupportedCommOperationException | IOException e) {
			if (null != serialPort) {
				serialPort.close();
			}
			throw error("connect", e);
		}
	}

	@Override
	public void disconnect() throws CommConnectionException {
		if (null != serialPort) {
			serialPort.close();
		}
	}

	/**
	 * gnu.io's read gives -1 when the receive timeout passed without data.
	 */
	@Override
	public int recv() throws CommConnectionException {
		try {
			return in.read();
		} catch (IOException e) {
			throw error("receive", e);
		}
	}
}
