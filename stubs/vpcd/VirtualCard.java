// Stand-in for the card in the card reader: a virtual card for the vsmartcard-vpcd reader driver of pcscd.
package vpcd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Connects to vpcd (host and port from the system properties vpcd.host and vpcd.port; loopback
 * and 35963 by default) and answers it: every message is a 2-byte big-endian length and a payload.
 * A 1-byte payload is a control (0 off, 1 on, 2 reset, 4 ATR request), a longer one an APDU,
 * answered with 6D00 (instruction not supported). The ATR is the first argument in hex; by default
 * an AKIS card's.
 */
public class VirtualCard {

	public static void main(String[] args) throws Exception {
		byte[] atr = hex(args.length > 0 ? args[0] : "3BBA11008131FE4D55454B41452056312E30AE");
		String host = System.getProperty("vpcd.host");
		InetAddress address = host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
		int port = Integer.getInteger("vpcd.port", 35963);
		while (true) {
			try (Socket socket = new Socket(address, port)) {
				System.out.println("Connected to vpcd at " + address.getHostAddress() + ":" + port);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				while (true) {
					byte[] message = new byte[in.readUnsignedShort()];
					in.readFully(message);
					if (message.length == 1) {
						if (message[0] == 4) {
							send(out, atr);
						} else {
							// Power and reset are only logged: unlike a real card, this one keeps
							// no state to reset.
							System.out.println(message[0] == 1 ? "Power on" : message[0] == 2 ? "Reset" : "Power off");
						}
					} else {
						send(out, new byte[] { 0x6D, 0x00 });
					}
				}
			} catch (IOException ex) {
				// vpcd not listening yet or closed the connection: connect again
				Thread.sleep(1000);
			}
		}
	}

	private static void send(DataOutputStream out, byte[] payload) throws IOException {
		out.writeShort(payload.length);
		out.write(payload);
		out.flush();
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
