/*
 * Logs the result of each MQTT connect or subscribe call and tells a Handler what to do next: a
 * successful connect posts message 25, a failed subscribe posts message 26, and every other
 * outcome is only logged.
 */
package com.hi.huluwa.http;

import android.content.Context;
import android.os.Handler;

import com.hi.huluwa.utils.LogUtil;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Reports the MQTT connect and subscribe results to NetworkMonitor's handler: 25 after a connect
 * (to subscribe), 26 when a subscribe fails.
 */
public class MqttActionListener implements IMqttActionListener {
	public enum Action {
		CONNECT, SUBSCRIBE
	}

	private final Handler handler;
	private final Action action;
	private final String clientId;
	private final String topic;

	public MqttActionListener(Context context, Handler handler, Action action, String clientId, String topic) {
		this.handler = handler;
		this.action = action;
		this.clientId = clientId;
		this.topic = topic;
	}

	@Override
	public void onSuccess(IMqttToken asyncActionToken) {
		LogUtil.log("mqtt " + action + " ok " + clientId + " " + topic);
		// Only a connect success is forwarded; a subscribe success needs no follow-up.
		if (action == Action.CONNECT) {
			handler.obtainMessage(25).sendToTarget();
		}
	}

	@Override
	public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
		LogUtil.log("mqtt " + action + " failed " + clientId + " " + exception);
		// Only a subscribe failure is forwarded; a failed connect is just logged.
		if (action == Action.SUBSCRIBE) {
			handler.obtainMessage(26).sendToTarget();
		}
	}
}
