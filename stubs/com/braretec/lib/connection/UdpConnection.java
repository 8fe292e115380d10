/*
 * Stand-in for the connection library com.braretec.lib.connection, which can't be had here:
 * written from the calls of Model, RecvThread and the dialogs, with only the members they use.
 */
package com.braretec.lib.connection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Suche nach Readern im Netzwerk über UDP. Each search sends one datagram and collects the
 * replies until the timeout, one device per replying address. The datagrams go to the address in
 * the system property "udp.search.address", by default the broadcast address.
 */
public class UdpConnection {

	public static final String SEARCH_ADDRESS_PROPERTY = "udp.search.address";

	/** The reader's own search: the query, and a reply that starts with the prefix and carries the name. */
	public static final int BRARETEC_SEARCH_PORT = 10002;
	public static final byte[] BRARETEC_SEARCH = "BRARETEC SEARCH".getBytes();
	public static final byte[] BRARETEC_REPLY = "BRARETEC DEVICE:".getBytes();

	/** The search of the Lantronix device server family. */
	public static final int LANTRONIX_SEARCH_PORT = 30718;
	public static final byte[] LANTRONIX_SEARCH = new byte[] {0x00, 0x00, 0x00, (byte) 0xF6};
	public static final byte[] LANTRONIX_REPLY = new byte[] {0x00, 0x00, 0x00, (byte) 0xF7};

	public static List<EthernetDevice> getBraretecEthernetDevices(int timeoutMs) throws IOException {
		return search(BRARETEC_SEARCH, BRARETEC_SEARCH_PORT, BRARETEC_REPLY, timeoutMs);
	}

	public static List<EthernetDevice> getLantronixEthernetDevices(int timeoutMs) throws IOException {
		return search(LANTRONIX_SEARCH, LANTRONIX_SEARCH_PORT, LANTRONIX_REPLY, timeoutMs);
	}

	/**
	 * The device name is the text of the reply behind the prefix (empty for Lantronix replies).
	 */
	private static List<EthernetDevice> search(byte[] query, int port, byte[] replyPrefix, int timeoutMs) throws IOException {
		List<EthernetDevice> devices = new ArrayList<>();
		InetAddress target = InetAddress.getByName(System.getProperty(SEARCH_ADDRESS_PROPERTY, "255.255.255.255"));
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(query, query.length, target, port));
			long end = System.currentTimeMillis() + timeoutMs;
			byte[] buffer = new byte[512];
			long left;
			while (0 < (left = end - System.currentTimeMillis())) {
				DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
				socket.setSoTimeout((int) left);
				try {
					socket.receive(reply);
				} catch (SocketTimeoutException e) {
					break;
				}
				byte[] data = Arrays.copyOf(reply.getData(), reply.getLength());
				String ip = reply.getAddress().getHostAddress();
				if (data.length >= replyPrefix.length && Arrays.equals(Arrays.copyOf(data, replyPrefix.length), replyPrefix)
						&& devices.stream().noneMatch(d -> ip.equals(d.getIPAddress()))) {
					String name = replyPrefix == LANTRONIX_REPLY ? "" : new String(data, replyPrefix.length, data.length - replyPrefix.length).trim();
					devices.add(new EthernetDevice(ip, name));
				}
			}
		}
		return devices;
	}
}
