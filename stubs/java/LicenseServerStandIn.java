/*
 * Listens on a system-chosen loopback port, sets it as https.proxyPort, and answers every request
 * head with 403 and an empty body, so HTTPS requests through that proxy fail.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Stand-in for the licence server (https://license.example/ls), which can't be had here. It is
 * the HTTPS proxy of the JVM that runs the tests and the start command (surefire sets
 * https.proxyHost to 127.0.0.1; this sets https.proxyPort to its own port on this machine) and
 * refuses every request: each one, CONNECT tunnels included, is answered 403 Forbidden, so a
 * licence request fails and ScanController.sendRequest returns "-1". Surefire starts it as a
 * JUnit RunListener before the first test.
 */
public class LicenseServerStandIn extends RunListener {

	@Override
	public void testRunStarted(Description description) throws IOException {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try (Socket client = server.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
						for (String line; (line = request.readLine()) != null && !line.isEmpty();) {
							// the request head is read and refused whole
						}
						OutputStream response = client.getOutputStream();
						response.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
						response.flush();
					} catch (IOException e) {
						System.err.println("LicenseServerStandIn: " + e);
					}
				}
			}
		}, "LicenseServerStandIn");
		thread.setDaemon(true);
		thread.start();
	}
}
