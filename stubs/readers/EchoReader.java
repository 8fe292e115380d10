/*
 * Stand-in for a reader on Ethernet, which is a device and not rebuilt here: it listens on TCP
 * port "reader.port" (10001) of 127.0.0.1 and sends back every byte it receives, connection after
 * connection, and answers both searches of UdpConnection on 127.0.0.1, the reader's own one with
 * the name "reader.name".
 */
package readers;

import com.braretec.lib.connection.UdpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class EchoReader {

	public static void main(String[] args) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		int port = Integer.getInteger("reader.port", 10001);
		String name = System.getProperty("reader.name", "Reader");
		answer(new DatagramSocket(new InetSocketAddress(local, UdpConnection.BRARETEC_SEARCH_PORT)),
				UdpConnection.BRARETEC_SEARCH, concat(UdpConnection.BRARETEC_REPLY, name.getBytes()));
		answer(new DatagramSocket(new InetSocketAddress(local, UdpConnection.LANTRONIX_SEARCH_PORT)),
				UdpConnection.LANTRONIX_SEARCH, concat(UdpConnection.LANTRONIX_REPLY, new byte[26]));
		try (ServerSocket server = new ServerSocket(port, 5, local)) {
			System.out.println("reader " + name + " on 127.0.0.1:" + port);
			while (true) {
				Socket client = server.accept();
				new Thread(() -> echo(client)).start();
			}
		}
	}

	private static void echo(Socket client) {
		try (Socket s = client; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			byte[] buffer = new byte[1024];
			int n;
			while (-1 != (n = in.read(buffer))) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			System.out.println("connection ended - " + e.getMessage());
		}
	}

	private static void answer(DatagramSocket socket, byte[] query, byte[] reply) {
		Thread t = new Thread(() -> {
			byte[] buffer = new byte[512];
			while (true) {
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(p);
					if (Arrays.equals(Arrays.copyOf(p.getData(), p.getLength()), query)) {
						socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
					}
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
