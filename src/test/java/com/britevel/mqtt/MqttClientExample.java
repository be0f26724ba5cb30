package com.britevel.mqtt;

import static com.britevel.mqtt.TestHost.await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * What an app does with the library, against a broker that is already running. Its input comes
 * from the system properties broker (default tcp://localhost:1883), topic and messages (comma
 * separated); it is left out of the default test run, see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttClientExample {
	@Test
	public void run() {
		String broker = System.getProperty("broker", "tcp://localhost:1883");
		String topic = System.getProperty("topic", "demo");
		String[] messages = System.getProperty("messages", "hello").split(",");
		TestHost.bindService();

		HookMessage hookMessage = new HookMessage.Builder()
				.setConnectedTopic(topic + "/status").setConnectedMessage("connected")
				.setDisconnectTopic(topic + "/status").setDisconnectMessage("disconnected")
				.setLastWillTopic(topic + "/status").setLastWillMessage("lost")
				.setPongTopic(topic + "/pong").setPongMessage("pong")
				.build();
		MqttClient client = new MqttClient(RuntimeEnvironment.getApplication(), broker, "example", hookMessage, true);
		TestHost.Events events = new TestHost.Events(true);
		client.setStateListener(events);

		client.connect();
		await(() -> events.stream().anyMatch(event -> event.startsWith("connect")));
		if (!client.isConnected()) {
			return;
		}
		client.subscribe(topic + "/#");
		await(() -> events.contains("subscribed " + topic + "/#"));
		for (String message : messages) {
			client.sendMessage(topic, message);
		}
		client.sendPongMessage();
		await(() -> events.contains("received " + topic + "/pong pong")
				&& events.containsAll(Arrays.stream(messages).map(message -> "received " + topic + " " + message).toList()));
		client.unsubscribe(topic + "/#");
		await(() -> events.contains("unsubscribed " + topic + "/#"));
		client.disconnect();
		await(() -> !client.isConnected());
	}
}
