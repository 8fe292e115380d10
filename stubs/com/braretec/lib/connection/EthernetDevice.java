/*
 * Stand-in for the connection library com.braretec.lib.connection, which can't be had here:
 * written from the calls of Model, RecvThread and the dialogs, with only the members they use.
 */
package com.braretec.lib.connection;

/**
 * Ein Gerät, das auf eine Suche von UdpConnection geantwortet hat
 */
public class EthernetDevice {

	private final String ipAddress;
	private final String deviceName;

	public EthernetDevice(String ipAddress, String deviceName) {
		this.ipAddress = ipAddress;
		this.deviceName = deviceName;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
