/*
 * Sends one command over a serial port and over a USB device, and expects the echo of it to come
 * back through the program's connect dialog. Before any test, startPtys creates two socat ptys
 * that copy back every byte they receive, and stores their paths in the system properties that
 * gnu.io and jd2xx read. stopPtys ends both processes after the last test. sendPingOver starts the
 * program, selects the interface, connects, sends "ping" and waits until the echoed line appears.
 */
package com.braretec.comterm;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The readers behind a serial port and behind the USB chip are echoing ptys made by socat.
 */
public class SerialAndUsbTest extends ProgramTest {

	/**
	 * Static so that the class-level setup can fill it and stopPtys can end every process in it.
	 */
	private static final List<Process> ptys = new ArrayList<>();

	@BeforeClass
	public static void startPtys() throws Exception {
		File dir = Files.createTempDirectory("ptys").toFile();
		// gnu.io reads its port list once, so the pty must stand before the first look
		System.setProperty("gnu.io.rxtx.SerialPorts", pty(new File(dir, "serial")));
		// One jd2xx entry, in the form description,serial,path. The test later looks for it as
		// "Test USB (TU42)".
		System.setProperty("jd2xx.devices", "Test USB,TU42," + pty(new File(dir, "usb")));
	}

	private static String pty(File link) throws Exception {
		// socat creates a raw pty with its local echo off and links it at the given path. cat on
		// the other side writes each byte straight back.
		ptys.add(new ProcessBuilder("socat", "PTY,link=" + link + ",raw,echo=0", "EXEC:cat").start());
		// Waits for the link up to 100 × 50 ms = 5 s. The path is returned even if the link never
		// appeared, and then connecting fails later.
		for (int i = 0; i < 100 && !link.exists(); i++) {
			Thread.sleep(50);
		}
		return link.getPath();
	}

	@AfterClass
	public static void stopPtys() {
		for (Process p : ptys) {
			p.destroy();
		}
	}

	/**
	 * Timestamps and command display are given as false, so the answer text can equal exactly one
	 * echoed line.
	 */
	private void sendPingOver(String iface, String device) throws Exception {
		start(config("<timestamp>true</timestamp>", "<timestamp>false</timestamp>",
				"<showcommand>true</showcommand>", "<showcommand>false</showcommand>"));
		JTextPane editor = find(JTextPane.class, JTextPane::isEditable);
		edt(() -> {
			view.setCommands("ping\n", true);
			// The caret goes to the start of the editor, which is on the ping line.
			editor.setCaretPosition(0);
			return null;
		});
		click(button("Connect"));
		JRadioButton radio = find(JRadioButton.class, r -> iface.equals(r.getText()));
		edt(() -> {
			radio.doClick();
			return null;
		});
		// The serial device is matched by the pty path, because that path is the whole of gnu.io's
		// port list.
		find(JComboBox.class, c -> c.isEnabled() && device.equals(c.getSelectedItem()));
		click(button("OK"));
		// An enabled Send button is taken as the sign that the connection is open.
		await("connected", () -> enabled("Send"));
		click(button("Send"));
		// Any extra text in the answers, such as a timestamp or a repeated command, breaks this
		// equality.
		await("echo", () -> "ping<CR>\n".equals(answers()));
	}

	@Test
	public void aCommandGoesBothWaysOverTheSerialPort() throws Exception {
		sendPingOver("Serial", System.getProperty("gnu.io.rxtx.SerialPorts"));
	}

	@Test
	public void aCommandGoesBothWaysOverTheUsbDevice() throws Exception {
		sendPingOver("USB", "Test USB (TU42)");
	}
}
