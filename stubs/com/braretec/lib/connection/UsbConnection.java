/*
 * Stand-in for the connection library com.braretec.lib.connection, which can't be had here:
 * written from the calls of Model, RecvThread and the dialogs, with only the members they use.
 * The USB chip is reached through jd2xx.JD2XX.
 */
package com.braretec.lib.connection;

import java.io.IOException;
import java.util.ArrayList;

import jd2xx.JD2XX;

/**
 * Verbindung zum Reader über einen FTDI USB Chip, gewählt über die Seriennummer
 */
public class UsbConnection implements ICommConnection {

	private final String serialNumber;
	private final int baud;
	private int recvTimeout = 0;
	private JD2XX jd;

	public UsbConnection(String serialNumber, int baud) {
		this.serialNumber = serialNumber;
		this.baud = baud;
	}

	/**
	 * Die angeschlossenen USB Geräte, als Liste, aus der Einträge entfernt werden dürfen
	 */
	public static ArrayList<JD2XX.DeviceInfo> getUSBDevices() throws CommConnectionException {
		ArrayList<JD2XX.DeviceInfo> devices = new ArrayList<>();
		try {
			JD2XX tmp = new JD2XX();
			int count = tmp.createDeviceInfoList();
			for (int i = 0; i < count; i++) {
				devices.add(tmp.getDeviceInfoDetail(i));
			}
		} catch (IOException e) {
			throw new CommConnectionException("USB device list failed.", e);
		}
		return devices;
	}

	@Override
	public void connect() throws CommConnectionException {
		try {
			jd = new JD2XX();
			jd.openBySerialNumber(serialNumber);
			jd.setBaudRate(baud);
			jd.setTimeouts(recvTimeout, 0);
		} catch (IOException e) {
			throw new CommConnectionException("USB connect failed.", e);
		}
	}

	@Override
	public void disconnect() throws CommConnectionException {
		try {
			jd.close();
		} catch (IOException e) {
			throw new CommConnectionException("USB disconnect failed.", e);
		}
	}

	@Override
	public void send(String data) throws CommConnectionException {
		send(data.getBytes());
	}

	@Override
	public void send(byte[] data) throws CommConnectionException {
		try {
			jd.write(data);
		} catch (IOException e) {
			throw new CommConnectionException("USB send failed.", e);
		}
	}

	@Override
	public int recv() throws CommConnectionException {
		byte[] b = new byte[1];
		try {
			if (1 == jd.read(b)) {
				return b[0] & 0xFF;
			}
			return -1;
		} catch (IOException e) {
			throw new CommConnectionException("USB receive failed.", e);
		}
	}

	@Override
	public boolean dataAvailable() {
		try {
			return jd.getQueueStatus() > 0;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void setRecvTimeout(int ms) {
		recvTimeout = ms;
	}

	/**
	 * Opening a USB device does not wait, so there is nothing to bound.
	 */
	@Override
	public void setConnectionTimeout(int ms) {
	}
}
