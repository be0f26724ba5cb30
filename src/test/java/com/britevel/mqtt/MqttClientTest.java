/*
 * Exercises the client library against a live mosquitto: each test runs after the class-wide
 * broker is started and MqttService is bound, builds a client whose StateListener records events,
 * and uses await to idle the looper until those events or the messages caught by a plain Paho
 * watcher show up. Watchers subscribe before the client acts so nothing it publishes is missed,
 * and each test uses its own topic prefix so leftover watchers from earlier tests see nothing of
 * it.
 */
package com.britevel.mqtt;

import static com.britevel.mqtt.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each job of the library against a real mosquitto, with Robolectric as the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttClientTest {
	/**
	 * Static so one broker process serves the whole class; reconnectsAfterBrokerRestart stops and
	 * restarts it, which reuses the same ports and config.
	 */
	private static TestHost host;
	private final TestHost.Events events = new TestHost.Events(false);
	/**
	 * Written from the watcher's callback thread while await polls it on the test thread, hence a
	 * copy-on-write list.
	 */
	private final List<String> seen = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startBroker() throws Exception {
		host = new TestHost();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		host.stop();
	}

	@Before
	public void bindService() {
		// Runs before every test because Robolectric gives each test a fresh application, which
		// needs the service registered again.
		TestHost.bindService();
	}

	private MqttClient client(String uri, HookMessage hookMessage) {
		MqttClient client = new MqttClient(RuntimeEnvironment.getApplication(), uri, "test", hookMessage, true);
		client.setStateListener(events);
		return client;
	}

	private MqttClient connected(HookMessage hookMessage) {
		MqttClient client = client(host.uri(), hookMessage);
		client.connect();
		// Events accumulate for the whole test, so this only waits for the first successful
		// connect.
		await(() -> events.contains("connected"));
		return client;
	}

	@Test
	public void connectPublishesConnectedPairAndReportsRefusal() throws Exception {
		// The watcher is connected first so the connected pair, published right after connect,
		// reaches it.
		TestHost.watch(host.uri(), "connect/#", seen);
		MqttClient client = connected(new HookMessage.Builder().setConnectedTopic("connect/state").setConnectedMessage("up").build());
		await(() -> seen.contains("connect/state=up"));
		assertTrue(client.isConnected());

		MqttClient refused = client(host.guardedUri(), null);
		refused.setUserName(TestHost.USER);
		refused.setPassword("wrong");
		refused.connect();
		// A wrong password on the guarded listener is expected to arrive as connectFailure(false),
		// since the client never got connected.
		await(() -> events.contains("connect failure false"));
	}

	@Test
	public void signInWithUserNameAndPassword() {
		MqttClient client = client(host.guardedUri(), null);
		client.setUserName(TestHost.USER);
		client.setPassword(TestHost.PASSWORD);
		client.connect();
		await(() -> events.contains("connected"));
		assertTrue(client.isConnected());
	}

	@Test
	public void sendMessagePublishesNullAsEmptyPayload() throws Exception {
		TestHost.watch(host.uri(), "publish/#", seen);
		MqttClient client = connected(null);
		client.sendMessage("publish/a", "one");
		client.sendMessage("publish/a", null);
		// Waiting for both messages before the equality check keeps the order assertion
		// meaningful; the null payload shows up as an empty text after "=".
		await(() -> seen.size() == 2);
		assertEquals(List.of("publish/a=one", "publish/a="), seen);
	}

	@Test
	public void subscribeReceivesWhatOthersPublish() throws Exception {
		org.eclipse.paho.client.mqttv3.MqttClient other = TestHost.watch(host.uri(), "subscribe/#", seen);
		MqttClient client = connected(null);
		client.setQos(1);
		client.subscribe("subscribe/a");
		// Covers both subscribe forms: one without a QoS argument and one with an explicit QoS.
		client.subscribe("subscribe/b", 0);
		await(() -> events.contains("subscribed subscribe/a") && events.contains("subscribed subscribe/b"));
		other.publish("subscribe/a", "one".getBytes(), 1, false);
		other.publish("subscribe/b", "two".getBytes(), 1, false);
		await(() -> events.contains("received subscribe/a one") && events.contains("received subscribe/b two"));
	}

	@Test
	public void unsubscribeStopsArrivals() throws Exception {
		org.eclipse.paho.client.mqttv3.MqttClient other = TestHost.watch(host.uri(), "unsubscribe/#", seen);
		MqttClient client = connected(null);
		client.subscribe("unsubscribe/a");
		client.subscribe("unsubscribe/b");
		await(() -> events.contains("subscribed unsubscribe/a") && events.contains("subscribed unsubscribe/b"));
		client.unsubscribe("unsubscribe/a");
		await(() -> events.contains("unsubscribed unsubscribe/a"));
		other.publish("unsubscribe/a", "gone".getBytes(), 1, false);
		other.publish("unsubscribe/b", "kept".getBytes(), 1, false);
		await(() -> events.contains("received unsubscribe/b kept"));
		// "gone" was published before "kept" on the same connection, so once "kept" arrived,
		// "gone" would already have been delivered had the unsubscribe not worked.
		assertFalse(events.contains("received unsubscribe/a gone"));
	}

	@Test
	public void sendPongMessageSkipsNullTopic() throws Exception {
		TestHost.watch(host.uri(), "pong/#", seen);
		HookMessage hookMessage = new HookMessage.Builder().setPongTopic("pong/state").setPongMessage("pong").build();
		MqttClient client = connected(hookMessage);
		client.sendPongMessage();
		// The test expects the client to read the pong topic at each call, so nulling it on the
		// shared instance makes the next call publish nothing.
		hookMessage.setPongTopic(null);
		client.sendPongMessage();
		// A marker: when it arrives, anything the second pong call had sent would already be in
		// seen.
		client.sendMessage("pong/end", "end");
		await(() -> seen.contains("pong/end=end"));
		assertEquals(List.of("pong/state=pong", "pong/end=end"), seen);
	}

	@Test
	public void disconnectPublishesDisconnectPairFirst() throws Exception {
		TestHost.watch(host.uri(), "disconnect/#", seen);
		MqttClient client = connected(new HookMessage.Builder().setDisconnectTopic("disconnect/state").setDisconnectMessage("down").build());
		client.disconnect();
		// The disconnect pair must reach the broker before the connection closes.
		await(() -> seen.contains("disconnect/state=down") && !client.isConnected());
	}

	@Test
	public void brokerPublishesLastWillWhenClientDrops() throws Exception {
		TestHost.watch(host.uri(), "will/#", seen);
		HookMessage will = new HookMessage.Builder().setLastWillTopic("will/state").setLastWillMessage("lost").build();
		MqttClient fromConstructor = new MqttClient(RuntimeEnvironment.getApplication(), host.uri(), "will-a", will, false);
		MqttClient fromSetter = new MqttClient(RuntimeEnvironment.getApplication(), host.uri(), "will-b");
		fromSetter.setHookMessage(will);
		for (MqttClient client : List.of(fromConstructor, fromSetter)) {
			client.setStateListener(events);
			client.connect();
		}
		// Counting is needed because both clients report the same "connected" event.
		await(() -> Collections.frequency(events, "connected") == 2);
		// Another connection that takes over a client id makes the broker publish the will.
		for (String clientId : List.of("will-a", "will-b")) {
			new org.eclipse.paho.client.mqttv3.MqttClient(host.uri(), clientId, new MemoryPersistence()).connect();
		}
		// One will per taken-over client id, two in all.
		await(() -> seen.size() == 2);
		assertEquals(List.of("will/state=lost", "will/state=lost"), seen);
	}

	@Test
	public void reconnectsAfterBrokerRestart() throws Exception {
		TestHost.watch(host.uri(), "reconnect/#", seen);
		MqttClient client = connected(new HookMessage.Builder().setConnectedTopic("reconnect/state").setConnectedMessage("up").build());
		await(() -> seen.contains("reconnect/state=up"));
		// Stopping the broker also drops the earlier watcher, so a new one is connected after the
		// restart.
		host.stop();
		await(() -> events.contains("connection lost"));
		host.start();
		// Cleared so the check below only passes if the connected pair is published again after
		// reconnecting.
		seen.clear();
		TestHost.watch(host.uri(), "reconnect/#", seen);
		await(() -> events.contains("reconnected " + host.uri()) && seen.contains("reconnect/state=up"));
	}

	@Test
	public void debugLogsArrivals() throws Exception {
		org.eclipse.paho.client.mqttv3.MqttClient other = TestHost.watch(host.uri(), "debug/#", seen);
		MqttClient client = connected(null);
		client.subscribe("debug/a");
		await(() -> events.contains("subscribed debug/a"));
		other.publish("debug/a", "quiet".getBytes(), 1, false);
		await(() -> events.contains("received debug/a quiet"));
		client.setDebug(true);
		other.publish("debug/a", "loud".getBytes(), 1, false);
		await(() -> events.contains("received debug/a loud"));
		// Only the arrival after setDebug(true) is logged under the "MqttClient" tag; the "quiet"
		// one must not appear.
		assertEquals(List.of("messageArrived: topic debug/a, message loud"), ShadowLog.getLogsForTag("MqttClient").stream()
				.map(log -> log.msg).filter(message -> message.startsWith("messageArrived")).toList());
	}
}
