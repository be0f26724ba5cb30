/*
 * Holds the four topic and payload pairs (last will, connected, disconnected, pong) that
 * MqttClient publishes or registers around its connection life cycle. MqttClient reads them
 * through the getters: the last-will pair goes into the connect options, the connected pair is
 * published after a connect or reconnect, the disconnect pair is published just before
 * disconnecting, and the pong pair is published by sendPongMessage. A null topic turns that hook
 * off, and a null message is sent as an empty payload.
 */
package com.britevel.mqtt;

public class HookMessage {
	/**
	 * Changing the last-will fields after the object is handed to MqttClient does not change the
	 * registered will, because MqttClient only reads them when it is built or when setHookMessage
	 * is called.
	 */
	private String lastWillTopic;
	private String connectedTopic;
	private String disconnectTopic;
	private String pongTopic;
	private String lastWillMessage;
	private String connectedMessage;
	private String disconnectMessage;
	private String pongMessage;

	/**
	 * Accepts nulls for every field; topics and messages must be passed in the order declared
	 * above, since all eight are plain strings and a swap is not detected.
	 */
	public HookMessage(String lastWillTopic, String connectedTopic, String disconnectTopic, String pongTopic, String lastWillMessage, String connectedMessage, String disconnectMessage, String pongMessage) {
		this.lastWillTopic = lastWillTopic;
		this.connectedTopic = connectedTopic;
		this.disconnectTopic = disconnectTopic;
		this.pongTopic = pongTopic;
		this.lastWillMessage = lastWillMessage;
		this.connectedMessage = connectedMessage;
		this.disconnectMessage = disconnectMessage;
		this.pongMessage = pongMessage;
	}

	public String getPongTopic() {
		return pongTopic;
	}

	public void setPongTopic(String pongTopic) {
		this.pongTopic = pongTopic;
	}

	public String getPongMessage() {
		return pongMessage;
	}

	public void setPongMessage(String pongMessage) {
		this.pongMessage = pongMessage;
	}

	public String getLastWillTopic() {
		return lastWillTopic;
	}

	public void setLastWillTopic(String lastWillTopic) {
		this.lastWillTopic = lastWillTopic;
	}

	public String getConnectedTopic() {
		return connectedTopic;
	}

	public void setConnectedTopic(String connectedTopic) {
		this.connectedTopic = connectedTopic;
	}

	public String getDisconnectTopic() {
		return disconnectTopic;
	}

	public void setDisconnectTopic(String disconnectTopic) {
		this.disconnectTopic = disconnectTopic;
	}

	public String getLastWillMessage() {
		return lastWillMessage;
	}

	public void setLastWillMessage(String lastWillMessage) {
		this.lastWillMessage = lastWillMessage;
	}

	public String getConnectedMessage() {
		return connectedMessage;
	}

	public void setConnectedMessage(String connectedMessage) {
		this.connectedMessage = connectedMessage;
	}

	public String getDisconnectMessage() {
		return disconnectMessage;
	}

	public void setDisconnectMessage(String disconnectMessage) {
		this.disconnectMessage = disconnectMessage;
	}

	/**
	 * Collects the same eight values through chained setters; any value not set stays null, which
	 * disables that hook's topic or sends an empty payload.
	 */
	public static class Builder {
		private String lastWillTopic;
		private String connectedTopic;
		private String disconnectTopic;
		private String pongTopic;
		private String lastWillMessage;
		private String connectedMessage;
		private String disconnectMessage;
		private String pongMessage;

		public Builder setLastWillTopic(String lastWillTopic) {
			this.lastWillTopic = lastWillTopic;
			return this;
		}

		public Builder setConnectedTopic(String connectedTopic) {
			this.connectedTopic = connectedTopic;
			return this;
		}

		public Builder setDisconnectTopic(String disconnectTopic) {
			this.disconnectTopic = disconnectTopic;
			return this;
		}

		public Builder setPongTopic(String pongTopic) {
			this.pongTopic = pongTopic;
			return this;
		}

		public Builder setLastWillMessage(String lastWillMessage) {
			this.lastWillMessage = lastWillMessage;
			return this;
		}

		public Builder setConnectedMessage(String connectedMessage) {
			this.connectedMessage = connectedMessage;
			return this;
		}

		public Builder setDisconnectMessage(String disconnectMessage) {
			this.disconnectMessage = disconnectMessage;
			return this;
		}

		public Builder setPongMessage(String pongMessage) {
			this.pongMessage = pongMessage;
			return this;
		}

		/**
		 * Each call creates a new HookMessage from the builder's current values, so one builder
		 * can produce several instances.
		 */
		public HookMessage build() {
			return new HookMessage(lastWillTopic, connectedTopic, disconnectTopic, pongTopic, lastWillMessage, connectedMessage, disconnectMessage, pongMessage);
		}
	}
}
