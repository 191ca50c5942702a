/*
 * A bound Service whose sendSMS texts a number through the default SmsManager, splitting long text
 * into parts. Clients bind, then call getService() on the returned MsgBinder to reach it.
 */
package com.hi.huluwa.http;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Relays the server's content to the watch by SMS. The send and delivery reports come back as the
 * "lab.sodino.sms.send" and "lab.sodino.sms.delivery" broadcasts.
 */
public class SmsService extends Service {
	private final IBinder binder = new MsgBinder();

	public class MsgBinder extends Binder {
		public SmsService getService() {
			return SmsService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void sendSMS(String number, String text, int type) {
		SmsManager smsManager = SmsManager.getDefault();
		// type is the request code, so each type gets its own pair of report PendingIntents, both
		// limited to this package.
		PendingIntent sent = PendingIntent.getBroadcast(this, type,
				new Intent("lab.sodino.sms.send").setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		PendingIntent delivery = PendingIntent.getBroadcast(this, type,
				new Intent("lab.sodino.sms.delivery").setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		ArrayList<String> parts = smsManager.divideMessage(text);
		// Every part shares the same sent and delivery intents, so a three-part message can fire
		// each report broadcast up to three times.
		if (parts.size() > 1) {
			ArrayList<PendingIntent> sents = new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveries = new ArrayList<PendingIntent>();
			for (int i = 0; i < parts.size(); i++) {
				sents.add(sent);
				deliveries.add(delivery);
			}
			smsManager.sendMultipartTextMessage(number, null, parts, sents, deliveries);
		} else {
			smsManager.sendTextMessage(number, null, text, sent, delivery);
		}
	}
}
