/*
 * Receives MQTT messages, parses each payload as a UTF-8 JSON object and rebroadcasts it inside
 * the app: the "action" member becomes the Intent action and every other member a String extra. A
 * "RECORD" action also posts a notification that opens VoiceActivity for the watch named in
 * "baby_number". Lost connections are only logged.
 */
package com.hi.huluwa.http;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hi.huluwa.R;
import com.hi.huluwa.activity.VoiceActivity;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.model.LoginRspDto;
import com.hi.huluwa.model.RequestLoginUserInfoJson;
import com.hi.huluwa.utils.LogUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Turns each push, a JSON object {"action": ..., extras...}, into the ordered in-app broadcast the
 * screens register for. A new watch message ("RECORD") is also notified.
 */
public class MqttCallbackHandler implements MqttCallback {
	private final Context context;

	public MqttCallbackHandler(Context context) {
		this.context = context;
	}

	@Override
	public void connectionLost(Throwable cause) {
		LogUtil.log("mqtt connectionLost " + cause);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		// A payload that is not a JSON object, or has no "action" member, throws here before
		// anything is broadcast.
		JsonObject push = JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject();
		Intent intent = new Intent(push.get("action").getAsString());
		intent.setPackage(context.getPackageName());
		for (Map.Entry<String, JsonElement> entry : push.entrySet()) {
			if (!"action".equals(entry.getKey())) {
				// getAsString throws for a nested object or array, so every extra value must be a
				// JSON primitive.
				intent.putExtra(entry.getKey(), entry.getValue().getAsString());
			}
		}
		// The package set above limits the receivers to this app.
		context.sendOrderedBroadcast(intent, null);
		if ("RECORD".equals(intent.getAction())) {
			notifyRecord(intent.getStringExtra("baby_number"));
		}
	}

	/**
	 * The notification id is the watch's index in the login terminals, the id VoiceActivity cancels.
	 */
	private void notifyRecord(String baby) {
		// Stays 0 when there is no login data or no terminal matches; with duplicate numbers the
		// last index wins, e.g. matches at 1 and 3 give 3.
		int id = 0;
		LoginRspDto loginData = BabyMainApplication.getInstance().getLoginData();
		if (loginData != null) {
			List<RequestLoginUserInfoJson> terminals = loginData.getTerminals();
			for (int i = 0; i < terminals.size(); i++) {
				if (terminals.get(i).getPhonenum().equals(baby)) {
					id = i;
				}
			}
		}
		Intent open = new Intent(context, VoiceActivity.class).setAction("RECORD").putExtra("baby", baby)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The id doubles as the request code, giving one PendingIntent per watch whose "baby"
		// extra FLAG_UPDATE_CURRENT refreshes.
		PendingIntent pending = PendingIntent.getActivity(context, id, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and later require a channel; creating one that already exists only updates
			// it.
			manager.createNotificationChannel(new NotificationChannel("record", "留言",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "record");
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.amp7).setContentTitle(context.getString(R.string.app_name))
				.setContentText("手表(" + baby + ")收到一条新留言").setContentIntent(pending).setAutoCancel(true);
		// Same id as the request code, so a new message for a watch replaces that watch's earlier
		// notification.
		manager.notify(id, builder.build());
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
