/*
 * Stand-in for the FTDI D2XX Java binding jd2xx.JD2XX, which no registry here serves: the USB
 * chip is a device. Only the members UsbConnection calls. Its devices are named by the system
 * property "jd2xx.devices", entries separated by ';', each "description,serial,path"; a device
 * reads and writes the file at its path (for example a pty made by socat).
 */
package jd2xx;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JD2XX {

	public static final String DEVICES_PROPERTY = "jd2xx.devices";

	public static class DeviceInfo {
		public String description;
		public String serial;
		String path;
	}

	private List<DeviceInfo> devices = new ArrayList<>();
	private FileInputStream in;
	private FileOutputStream out;
	private int readTimeout = 0;

	public int createDeviceInfoList() {
		devices = new ArrayList<>();
		String list = System.getProperty(DEVICES_PROPERTY, "");
		for (String entry : list.split(";")) {
			String[] fields = entry.split(",");
			if (3 == fields.length) {
				DeviceInfo info = new DeviceInfo();
				info.description = fields[0].trim();
				info.serial = fields[1].trim();
				info.path = fields[2].trim();
				devices.add(info);
			}
		}
		return devices.size();
	}

	public DeviceInfo getDeviceInfoDetail(int dn) throws IOException {
		if (dn < 0 || dn >= devices.size()) {
			throw new IOException("no device " + dn);
		}
		return devices.get(dn);
	}

	public void openBySerialNumber(String serial) throws IOException {
		createDeviceInfoList();
		for (DeviceInfo info : devices) {
			if (info.serial.equals(serial)) {
				in = new FileInputStream(info.path);
				out = new FileOutputStream(info.path);
				return;
			}
		}
		throw new IOException("device not found: " + serial);
	}

	/**
	 * The file behind the device has no baud rate.
	 */
	public void setBaudRate(int baud) throws IOException {
	}

	public void setTimeouts(int readTimeout, int writeTimeout) throws IOException {
		this.readTimeout = readTimeout;
	}

	/**
	 * Waits up to the read timeout for data, then reads what is there.
	 */
	public int read(byte[] b) throws IOException {
		long end = System.currentTimeMillis() + readTimeout;
		while (0 == in.available() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				break;
			}
		}
		int n = Math.min(in.available(), b.length);
		return n > 0 ? in.read(b, 0, n) : 0;
	}

	public int write(byte[] b) throws IOException {
		out.write(b);
		out.flush();
		return b.length;
	}

	public int getQueueStatus() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
		out.close();
	}
}
