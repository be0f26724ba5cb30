package com.britevel.mqtt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the hosts' part for the tests and the example: runs Debian's mosquitto as the broker, binds
 * Paho's MqttService under Robolectric as a device's OS would, and idles the main looper while
 * waiting for StateListener callbacks.
 */
public class TestHost {
	static final String USER = "user";
	static final String PASSWORD = "secret";

	private final File dir;
	private final int port = freePort();
	private final int guardedPort = freePort();
	private Process mosquitto;

	/**
	 * Writes the config (an anonymous listener and one that requires USER and PASSWORD) and starts
	 * mosquitto with it.
	 */
	public TestHost() throws Exception {
		dir = Files.createTempDirectory("mosquitto").toFile();
		String passwords = new File(dir, "passwd").getPath();
		assertTrue(new ProcessBuilder("mosquitto_passwd", "-c", "-b", passwords, USER, PASSWORD).start().waitFor() == 0);
		Files.writeString(new File(dir, "mosquitto.conf").toPath(), "per_listener_settings true\n"
				+ "user root\n"
				+ "listener " + port + " localhost\n"
				+ "allow_anonymous true\n"
				+ "listener " + guardedPort + " localhost\n"
				+ "allow_anonymous false\n"
				+ "password_file " + passwords + "\n");
		start();
	}

	public String uri() {
		return "tcp://localhost:" + port;
	}

	public String guardedUri() {
		return "tcp://localhost:" + guardedPort;
	}

	/**
	 * Starts mosquitto and returns once it accepts connections.
	 */
	public void start() throws Exception {
		mosquitto = new ProcessBuilder("mosquitto", "-c", new File(dir, "mosquitto.conf").getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "mosquitto.log")).start();
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (IOException e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	public void stop() throws InterruptedException {
		mosquitto.destroy();
		mosquitto.waitFor();
	}

	/**
	 * Registers MqttService so that MqttAndroidClient's bindService reaches it.
	 */
	public static void bindService() {
		Application application = RuntimeEnvironment.getApplication();
		MqttService service = Robolectric.setupService(MqttService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, MqttService.class), service.onBind(new Intent()));
	}

	/**
	 * Idles the main looper between short sleeps until the condition holds, for 20 seconds at most.
	 */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Connects a plain Paho client that adds "topic=payload" to seen for each message on filter.
	 */
	public static org.eclipse.paho.client.mqttv3.MqttClient watch(String uri, String filter, List<String> seen) throws Exception {
		org.eclipse.paho.client.mqttv3.MqttClient watcher = new org.eclipse.paho.client.mqttv3.MqttClient(uri, UUID.randomUUID().toString(), new MemoryPersistence());
		watcher.connect();
		watcher.subscribe(filter, 2, (topic, message) -> seen.add(topic + "=" + message));
		return watcher;
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A StateListener that records each event as a line, and prints it too when asked.
	 */
	public static class Events extends CopyOnWriteArrayList<String> implements MqttClient.StateListener {
		private final boolean print;

		public Events(boolean print) {
			this.print = print;
		}

		@Override
		public boolean add(String event) {
			if (print) {
				System.out.println(event);
			}
			return super.add(event);
		}

		@Override
		public void onReceived(String topic, String message) {
			add("received " + topic + " " + message);
		}

		@Override
		public void connectSuccess() {
			add("connected");
		}

		@Override
		public void subscribeSuccess(String topic) {
			add("subscribed " + topic);
		}

		@Override
		public void unsubscribeSuccess(String topic) {
			add("unsubscribed " + topic);
		}

		@Override
		public void reconnectSuccess(String serverUrl) {
			add("reconnected " + serverUrl);
		}

		@Override
		public void connectFailure(boolean isConnected) {
			add("connect failure " + isConnected);
		}

		@Override
		public void connectionLost() {
			add("connection lost");
		}
	}
}
