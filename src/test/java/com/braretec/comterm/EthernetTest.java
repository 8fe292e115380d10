package com.braretec.comterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EthernetTest extends ProgramTest {

	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	private ServerSocket server;
	private Socket client;
	/**
	 * Written by the peer thread and read by the test thread, so both lock on it.
	 */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	/**
	 * A reader on 127.0.0.1 that records what it gets and sends it back
	 */
	@Before
	public void startPeer() throws IOException {
		// Port 0 takes a free port; the backlog is 1 and the socket is bound to loopback only.
		server = new ServerSocket(0, 1, LOCAL);
		new Thread(() -> {
			try {
				// Only one client is accepted; the loop ends when the window or the test closes
				// the socket, and that IOException is swallowed.
				client = server.accept();
				InputStream in = client.getInputStream();
				int c;
				while (-1 != (c = in.read())) {
					synchronized (received) {
						received.write(c);
					}
					client.getOutputStream().write(c);
				}
			} catch (IOException e) {
				// closed by the test
			}
		}).start();
	}

	@After
	public void stopPeer() throws IOException {
		server.close();
	}

	private byte[] received() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	/**
	 * Ethernet is picked before the fields are filled; the dialog's first two plain text fields
	 * are taken as address and port.
	 */
	private Dialog_Connect chooseEthernet(int port) throws Exception {
		click(button("Connect"));
		Dialog_Connect dialog = find(Dialog_Connect.class, d -> true);
		JRadioButton ethernet = find(JRadioButton.class, r -> "Ethernet".equals(r.getText()));
		List<JTextField> fields = textFields(dialog);
		edt(() -> {
			ethernet.doClick();
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText(String.valueOf(port));
			return null;
		});
		return dialog;
	}

	private void connect(int port) throws Exception {
		chooseEthernet(port);
		click(button("OK"));
	}

	private JTextPane editor() throws InterruptedException {
		return find(JTextPane.class, JTextPane::isEditable);
	}

	@Test
	public void aLineGoesOutWithItsBeforeAndAfterTextAndItsEchoIsShown() throws Exception {
		// Swaps the bundled before setting for a checked, non-hex before text "<".
		start(config("<before checked=\"false\" hex=\"false\" />", "<before checked=\"true\" hex=\"false\">&lt;</before>"));
		connect(server.getLocalPort());
		await("connected", () -> enabled("Send"));
		edt(() -> {
			view.setCommands("% comment\nping\t% asks\n", true);
			return null;
		});
		JTextPane editor = editor();
		edt(() -> {
			// Offset 12 lies in "ping\t% asks", the second line, so only that line goes out, with
			// its tab and comment cut and "<" put before it.
			editor.setCaretPosition(12);
			return null;
		});
		click(button("Send"));
		// Timestamps are on in the bundled settings, so each of the two identical lines starts
		// with hh:mm:ss.
		await("echo", () -> answers().matches("(?s).*\\d\\d:\\d\\d:\\d\\d <ping<CR>\n\\d\\d:\\d\\d:\\d\\d <ping<CR>\n"));
		assertEquals("<ping\r", new String(received()));

		// the reader goes away: the connection is closed and the error shown
		client.close();
		// When the peer closes its side, the window must show this error and return to the
		// disconnected state.
		assertEquals("TCP receive failed - Connection closed by the other side", error());
		await("disconnected", () -> enabled("Connect") && !enabled("Send"));
	}

	@Test
	public void connectingToAClosedPortShowsAnError() throws Exception {
		start(null);
		int port = server.getLocalPort();
		// Closing the server first leaves a port that refuses the connection.
		server.close();
		connect(port);
		assertEquals("EthernetConnection: no device found", error());
		assertFalse(edt(() -> enabled("Send")));
	}

	@Test
	public void severalLinesGoOutWithoutEmptyAndCommentLines() throws Exception {
		start(config("<showcommand>true</showcommand>", "<showcommand>false</showcommand>"));
		connect(server.getLocalPort());
		await("connected", () -> enabled("Send lines"));
		edt(() -> {
			view.setCommands("one\t% first\n% only a comment\n\n0x41 42\nnot selected\n", true);
			return null;
		});
		JTextPane editor = editor();
		JCheckBox crc = find(JCheckBox.class, c -> "CRC".equals(c.getText()));
		edt(() -> {
			// The selection 1 to 35 ends inside "0x41 42"; widened to whole lines, it takes the
			// first four lines, so "not selected" stays out and the comment-only and empty lines
			// are skipped.
			editor.select(1, 35);
			crc.setSelected(true);
			return null;
		});
		click(button("Send lines"));
		Model model = new Model(view);
		// The model's hex CRC text is read as two bytes, in the order the text gives them.
		byte[] crcHex = {(byte) Integer.parseInt(model.getCRCHex("0x41 42").substring(0, 2), 16),
				(byte) Integer.parseInt(model.getCRCHex("0x41 42").substring(2), 16)};
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// Each command is followed by its CRC and a carriage return: "one" with its text CRC, then
		// "0x41 42" as bytes 41 42 with its hex CRC.
		expected.write(("one" + model.getCRC("one") + "\r").getBytes());
		expected.write(new byte[] {0x41, 0x42});
		expected.write(crcHex);
		expected.write('\r');
		await("both lines", () -> received().length >= expected.size());
		// A short wait after enough bytes have arrived lets extra bytes show up before the exact
		// compare.
		Thread.sleep(100);
		assertArrayEquals(expected.toByteArray(), received());
	}

	@Test
	public void theDeviceSearchListsTheReplyingDevices() throws Exception {
		System.setProperty("udp.search.address", "127.0.0.1");
		// Two responders on loopback: one answers a text query with a device name, and the other
		// answers a byte query on port 30718. The list is expected to show the first with its name
		// in brackets and the second with the address alone.
		try (DatagramSocket own = reply(10002, "BRARETEC SEARCH", "BRARETEC DEVICE:Test reader");
				DatagramSocket lantronix = reply(30718, "\0\0\0\u00F6", "\0\0\0\u00F7")) {
			start(null);
			Dialog_Connect dialog = chooseEthernet(1);
			click(button("Get"));
			@SuppressWarnings("unchecked")
			JList<String> list = find(JList.class, l -> true);
			assertEquals(Arrays.asList("127.0.0.1 (Test reader)", "127.0.0.1"),
					edt(() -> Arrays.asList(list.getModel().getElementAt(0), list.getModel().getElementAt(1))));
			// Of the OK buttons, the one in the device list dialog is clicked; the address is then
			// expected in the connect dialog and 10001 in its port field.
			click(find(JButton.class, b -> "OK".equals(b.getText()) && SwingUtilities.getWindowAncestor(b) instanceof Dialog_EthernetDevice));
			await("address taken", () -> "127.0.0.1".equals(textFields(dialog).get(0).getText()));
			assertEquals("10001", edt(() -> textFields(dialog).get(1).getText()));
		}
	}

	/**
	 * Answers one search datagram on 127.0.0.1
	 */
	private DatagramSocket reply(int port, String query, String answer) throws IOException {
		// Answers at most one datagram, and only when its bytes, read as ISO-8859-1 so that each
		// char is one byte, equal the query; the reply goes to the sender's address.
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(LOCAL, port));
		new Thread(() -> {
			try {
				DatagramPacket p = new DatagramPacket(new byte[64], 64);
				socket.receive(p);
				if (new String(p.getData(), 0, p.getLength(), "ISO-8859-1").equals(query)) {
					byte[] a = answer.getBytes("ISO-8859-1");
					socket.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by the test
			}
		}).start();
		return socket;
	}
}
