/*
 * Stand-in for Cling 1.x (org.teleal.cling), which no registry serves: only what the app's Upnp
 * classes call. search() sends an SSDP M-SEARCH over UDP, reads each answer's LOCATION
 * description over HTTP and adds the device it names to the registry.
 */
package org.teleal.cling.controlpoint;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;

public class ControlPoint {

	private static final Logger log = Logger.getLogger(ControlPoint.class.getName());
	/** Answers may come this long after the search, as its MX header allows. */
	private static final int MX_SECONDS = 2;

	private final AndroidUpnpServiceConfiguration configuration;
	private final Registry registry;

	public ControlPoint(AndroidUpnpServiceConfiguration configuration, Registry registry) {
		this.configuration = configuration;
		this.registry = registry;
	}

	/**
	 * Searches in the background; devices reach the registry as they answer.
	 */
	public void search() {
		new Thread("UPnP search") {
			public void run() {
				searchNow();
			}
		}.start();
	}

	private void searchNow() {
		InetSocketAddress target = configuration.getSearchAddress();
		String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + target.getHostString() + ":"
				+ target.getPort() + "\r\nMAN: \"ssdp:discover\"\r\nMX: " + MX_SECONDS
				+ "\r\nST: upnp:rootdevice\r\n\r\n";
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout((MX_SECONDS + 1) * 1000);
			byte[] data = request.getBytes(StandardCharsets.US_ASCII);
			socket.send(new DatagramPacket(data, data.length, target));
			byte[] buffer = new byte[2048];
			while (true) {
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				socket.receive(answer);
				String location = header(new String(answer.getData(), 0, answer.getLength(),
						StandardCharsets.US_ASCII), "LOCATION");
				if (location != null) {
					addDevice(location);
				}
			}
		} catch (SocketTimeoutException e) {
			// No more answers.
		} catch (Exception e) {
			log.log(Level.WARNING, "UPnP search failed", e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	private void addDevice(String location) {
		try {
			InputStream in = new URL(location).openStream();
			String description = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			registry.addDevice(new RemoteDevice(element(description, "UDN"), location,
					element(description, "manufacturer"), element(description, "modelName")));
		} catch (Exception e) {
			log.log(Level.WARNING, "No description at " + location, e);
		}
	}

	private static String header(String message, String name) {
		Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(\\S+)").matcher(message);
		return m.find() ? m.group(1) : null;
	}

	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">\\s*(.*?)\\s*</" + name + ">", Pattern.DOTALL)
				.matcher(xml);
		return m.find() ? m.group(1) : "";
	}
}
