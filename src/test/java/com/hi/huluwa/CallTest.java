package com.hi.huluwa;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.activity.setting.SettingCall;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.service.NetworkMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.util.Map;

import platform.Host;
import platform.WatchPlatform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private static final String WATCH = "13912345678";
	private WatchPlatform platform;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		platform = Host.startPlatform();
		Host.prepare();
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	/** Logs in with the watch asleep now (or not) and opens the screen. */
	private ActivityController<SettingCall> open(boolean asleep) throws Exception {
		JsonArray sleeps = new JsonArray();
		if (asleep) {
			JsonObject s = new JsonObject();
			s.addProperty("starttime", LocalTime.now().minusHours(1).toString().substring(0, 5));
			s.addProperty("endtime", LocalTime.now().plusHours(1).toString().substring(0, 5));
			sleeps.add(s);
		}
		synchronized (platform) {
			platform.state().configs.add("sleeps", sleeps);
		}
		if (BabyMainApplication.getInstance().getLoginData() == null) {
			assertNotNull(Host.login("13800138000", "123456"));
		}
		return Robolectric.buildActivity(SettingCall.class).setup();
	}

	private static EditText field(Activity a) {
		return (EditText) a.findViewById(R.id.call_number);
	}

	private static void call(Activity a, String number) {
		field(a).setText(number);
		a.findViewById(R.id.btn_update).performClick();
	}

	/** NetworkMonitor connects on the connectivity change; a probe push shows it is subscribed. */
	private void connectPush() throws Exception {
		System.out.println("T0 " + System.currentTimeMillis());
		Robolectric.buildService(NetworkMonitor.class).create();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		final boolean[] got = { false };
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got[0] = true;
			}
		}, new IntentFilter("probe"));
		for (int i = 0; i < 40 && !got[0]; i++) {
			platform.push("13800138000", "probe", Map.of());
			Host.waitFor(() -> got[0], 500);
			System.out.println("T " + i + " " + System.currentTimeMillis() + " " + platform.state().pushTopic + " " + (BabyMainApplication.client != null && BabyMainApplication.client.isConnected()));
		}
		System.out.println("PROBE " + got[0] + " " + System.currentTimeMillis());
		assertTrue(got[0]);
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void watchCallsTheNumberAndTheResultIsShown() throws Exception {
		System.out.println("TA " + System.currentTimeMillis());
		ActivityController<SettingCall> c = open(false);
		connectPush();
		SettingCall call = c.get();
		call(call, "13600136000");
		assertTrue(Host.waitFor(call::isFinishing, 10000));
		assertEquals("13600136000", platform.state().lastCallNumber);
		assertEquals(call.getString(R.string.call_open_success), ShadowToast.getTextOfLatestToast());
		System.out.println("T2 " + System.currentTimeMillis());
		c.pause().stop().destroy();

		// the watch is offline: ERROR keeps the screen with the hint; the field holds the last number
		platform.state().watchOnline = false;
		SettingCall again = Robolectric.buildActivity(SettingCall.class).setup().get();
		assertEquals("13600136000", field(again).getText().toString());
		again.findViewById(R.id.btn_update).performClick();
		String hint = again.getString(R.string.call_open_failure);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), hint), 10000));
		assertFalse(again.isFinishing());
		System.out.println("T3 " + System.currentTimeMillis());
	}
}
