/*
 * Wraps the Paho Android MQTT client to connect, publish, subscribe and disconnect, and forwards
 * connection and message events to an optional StateListener. The constructor builds the
 * underlying client, registers this object as its callback and prepares the connect options,
 * including the last will from the HookMessage. Connect, subscribe and unsubscribe are
 * asynchronous and report through listener callbacks. Hook messages are published automatically on
 * connect, reconnect and disconnect. After disconnect or close the underlying client is released,
 * so a new MqttClient is needed to connect again.
 */
package com.britevel.mqtt;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient implements MqttCallbackExtended {
	private static final String TAG = MqttClient.class.getSimpleName();
	/**
	 * Keep-alive interval and connect timeout are passed to MqttConnectOptions, which takes both
	 * in seconds.
	 */
	private static final int KEEP_ALIVE_INTERVAL = 30;
	private static final int CONNECTION_TIMEOUT = 10;
	private static final int DEFAULT_QOS = 2;
	/**
	 * Used by subscribe(topic) and by setWill when it runs; sendMessage does not apply this value.
	 */
	private int qos = DEFAULT_QOS;

	private String clientId;

	private boolean isDebug;
	private MqttAndroidClient mqttAndroidClient;
	private MqttConnectOptions connectOptions;
	private HookMessage hookMessage;
	private StateListener stateListener;

	public MqttClient(Context context, String serverUri, String clientId) {
		this(context, serverUri, clientId, null, false);
	}

	public MqttClient(Context context, String serverUri, String clientId, boolean isAppendTimestamp) {
		this(context, serverUri, clientId, null, isAppendTimestamp);
	}

	public MqttClient(Context context, String serverUri, String clientId, HookMessage hookMessage, boolean isAppendTimestamp) {
		// With isAppendTimestamp set, "device" becomes "device_" followed by the current
		// milliseconds, so two clients started from one base id do not share a client id.
		this.clientId = clientId + (isAppendTimestamp ? "_" + System.currentTimeMillis() : "");
		this.hookMessage = hookMessage;
		// Messages are kept only in memory and arrivals are acknowledged automatically.
		mqttAndroidClient = new MqttAndroidClient(
				context,
				serverUri,
				this.clientId,
				new MemoryPersistence(),
				MqttAndroidClient.Ack.AUTO_ACK
		);
		mqttAndroidClient.setCallback(this);

		connectOptions = new MqttConnectOptions();
		connectOptions.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);
		connectOptions.setConnectionTimeout(CONNECTION_TIMEOUT);
		// Automatic reconnect is what later triggers connectComplete with reconnect true; a clean
		// session means the broker keeps no earlier session state for this client id.
		connectOptions.setAutomaticReconnect(true);
		connectOptions.setCleanSession(true);
		// Must run after connectOptions exists, because it writes the will into it.
		setWill();
	}

	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean debug) {
		isDebug = debug;
	}

	/**
	 * If the new hook has no last-will topic, setWill does nothing and any will set earlier stays
	 * in the connect options.
	 */
	public void setHookMessage(HookMessage hookMessage) {
		this.hookMessage = hookMessage;
		setWill();
	}

	/**
	 * A will already set keeps the QoS it was set with; only later subscribe and setWill calls use
	 * the new value.
	 */
	public void setQos(int qos) {
		this.qos = qos;
	}

	public int getQos() {
		return qos;
	}

	/**
	 * For monitoring the state of mqtt client
	 *
	 * @param stateListener listener
	 */
	public void setStateListener(StateListener stateListener) {
		this.stateListener = stateListener;
	}

	public String getServerUrl() {
		if (mqttAndroidClient != null) {
			return mqttAndroidClient.getServerURI();
		}

		return null;
	}

	/**
	 * If you need to monitor the start of state you need to set setStateListener
	 */
	public void connect() {
		// Results arrive only through the action listener; a synchronous MqttException is printed
		// and the StateListener is not told.
		try {
			mqttAndroidClient.connect(connectOptions, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					sendConnectedMessage();

					if (stateListener != null) {
						stateListener.connectSuccess();
					}

					Log.i(TAG, "Connect Success: ");

				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

					// A failed connect may still leave the client connected, for example when
					// connect is called again while already connected, so the connected hook is
					// still sent and the state is passed on.
					boolean isConnected = mqttAndroidClient.isConnected();
					if (isConnected) {
						sendConnectedMessage();
					}

					if (stateListener != null) {
						stateListener.connectFailure(isConnected);
					}

					Log.i(TAG, "Connect Failure " + exception.toString());
				}
			});
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		try {
			return mqttAndroidClient.isConnected();
		} catch (IllegalArgumentException e) {
			// After close() the service no longer knows this client's handle.
			return false;
		}
	}

	/**
	 * Releases the service binding and the client; after this isConnected returns false through
	 * its catch.
	 */
	public void close() {
		mqttAndroidClient.unregisterResources();
		mqttAndroidClient.close();
	}

	public void disconnect() {
		try {
			// Published before the disconnect request so it leaves while the connection is still
			// up.
			sendDisconnectMessage();
			mqttAndroidClient.disconnect(null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					// Both outcomes close the client, so it cannot be reconnected afterwards.
					close();
					Log.i(TAG, "disconnect onSuccess");
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					close();
					Log.i(TAG, "disconnect onFailure");
				}
			});
		} catch (NullPointerException | MqttException e) {
			e.printStackTrace();
		}

	}

	public void sendMessage(String topic, String message) {
		// A null message becomes an empty payload; the bytes use the platform default charset.
		if (message == null) {
			message = "";
		}
		MqttMessage mqttMessage = new MqttMessage(message.getBytes());
		try {
			// Published with the default settings of a new MqttMessage, not with the qos field.
			mqttAndroidClient.publish(topic, mqttMessage);
		} catch (NullPointerException | MqttException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also called for the first connect with reconnect false; that case is handled by connect's
	 * onSuccess, so only reconnects notify the listener and resend the connected hook here.
	 */
	@Override
	public void connectComplete(boolean reconnect, String serverURI) {

		if (isDebug) {
			Log.d(TAG, "connectComplete: " + reconnect);
		}

		if (stateListener != null && reconnect) {
			stateListener.reconnectSuccess(serverURI);
		}

		if (reconnect) {
			sendConnectedMessage();
			Log.i(TAG, "reconnect " + reconnect);
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		if (stateListener != null) {
			stateListener.connectionLost();
		}

		// Cause may be null, which is logged as an empty string.
		Log.i(TAG, "connection Lost: " + (cause == null ? "" : cause.getMessage()));
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {

		if (stateListener != null) {
			// message.toString() gives the payload decoded as a string.
			stateListener.onReceived(topic, message.toString());
		}

		if (isDebug) {
			Log.d(TAG, "messageArrived: topic " + topic + ", message " + message.toString());
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// getMessage on the delivery token can throw MqttException, which is why the log line sits
		// in a try.
		try {
			if (isDebug) {
				Log.d(TAG, "deliveryComplete: " + token.getMessage());
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	public void subscribe(String topic) {
		subscribe(topic, qos);
	}

	public void unsubscribe(String topic) {

		try {
			mqttAndroidClient.unsubscribe(topic, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					// Reports the topic that was passed in rather than reading it from the token.
					if (stateListener != null) {
						stateListener.unsubscribeSuccess(topic);
					}
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					if(isDebug) {
						// Checks for a missing or empty topics array before reading the first
						// entry.
						if (asyncActionToken.getTopics() != null && asyncActionToken.getTopics().length > 0) {
							Log.d(TAG, "Failed to unsubscribe " + asyncActionToken.getTopics()[0]);
						}
					}
				}
			});
		} catch (MqttException e) {
			e.printStackTrace();
		}

	}

	public void subscribe(final String topic, int qos) {
		try {
			mqttAndroidClient.subscribe(topic, qos, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					if (stateListener != null) {
						// Reports the first topic from the token, which for this single-topic
						// subscribe is the one requested.
						stateListener.subscribeSuccess(asyncActionToken.getTopics()[0]);
					}
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					if (isDebug) {
						Log.d(TAG, "Failed to subscribe " + asyncActionToken.getTopics()[0]);
					}
				}
			});
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	public void setUserName(String userName) {
		if (userName == null) {
			// A null user name is replaced with a single space rather than left unset.
			userName = " ";
		}
		connectOptions.setUserName(userName);
	}

	public void setPassword(String password) {
		if (password == null) {
			// Same as setUserName: a null password becomes a single space.
			password = " ";
		}
		connectOptions.setPassword(password.toCharArray());
	}

	public void setConnectOptions(MqttConnectOptions connectOptions) {
		// Replaces everything the constructor set, including keep-alive, timeout, reconnect and
		// will; later setUserName, setPassword and setHookMessage calls write into this new
		// object.
		this.connectOptions = connectOptions;
	}

	public MqttConnectOptions getConnectOptions() {
		return connectOptions;
	}

	public void sendConnectedMessage() {
		// Nothing is sent unless a hook with a connected topic is present.
		if (hookMessage != null && hookMessage.getConnectedTopic() != null) {
			sendMessage(hookMessage.getConnectedTopic(), hookMessage.getConnectedMessage());
		}
	}

	public void sendDisconnectMessage() {
		if (hookMessage != null && hookMessage.getDisconnectTopic() != null) {
			sendMessage(hookMessage.getDisconnectTopic(), hookMessage.getDisconnectMessage());
		}
	}

	public void sendPongMessage() {
		if (hookMessage != null && hookMessage.getPongTopic() != null) {
			sendMessage(hookMessage.getPongTopic(), hookMessage.getPongMessage());
		}
	}

	private void setWill() {
		if (hookMessage != null && hookMessage.getLastWillTopic() != null) {
			String lastWillMessage = hookMessage.getLastWillMessage();
			if (lastWillMessage == null) {
				lastWillMessage = "";
			}
			// The will is sent at the current qos and is not retained; a null will message becomes
			// an empty payload.
			connectOptions.setWill(hookMessage.getLastWillTopic(), lastWillMessage.getBytes(), qos, false);
		}
	}

	/**
	 * connectSuccess and connectFailure come from connect, reconnectSuccess and connectionLost
	 * from the Paho callbacks, subscribeSuccess and unsubscribeSuccess from the subscription
	 * listeners, and onReceived from messageArrived.
	 */
	public interface StateListener {
		void onReceived(String topic, String message);

		void connectSuccess();

		void subscribeSuccess(String topic);

		void unsubscribeSuccess(String topic);

		void reconnectSuccess(String serverUrl);

		void connectFailure(boolean isConnected);

		void connectionLost();
	}
}
