/*
 * Follows push from login to delivery. After login a NetworkMonitor is created, and a connectivity
 * broadcast makes it register push with the platform, which hands out a uuid and a topic. The MQTT
 * client then connects and subscribes. The tests check that pushes reach an open screen and a
 * notification, that refused registrations are retried a bounded number of times, and how a
 * network loss is handled in the background, in the foreground and on return.
 */
package com.hi.huluwa;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.hi.huluwa.activity.Map2Activity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.activity.VoiceActivity;
import com.hi.huluwa.activity.setting.SettingCall;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.model.BabyData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import platform.Host;
import platform.State;
import platform.WatchPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String MASTER = "13800138000", WATCH = "13912345678";
	private WatchPlatform platform;
	private Application app;

	@Before
	public void setUp() throws Exception {
		platform = Host.startPlatform();
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// the client and paho's broadcast manager are static: the next run must not hear this one
		if (BabyMainApplication.client != null) {
			BabyMainApplication.client.unregisterResources();
			BabyMainApplication.client = null;
		}
		platform.stop();
	}

	/** Logs in and creates the NetworkMonitor that the start asked for. */
	private void startMonitor() throws Exception {
		Host.login(MASTER, "123456");
		Host.startNetworkMonitor();
	}

	private void connectivityChanges() {
		// Each network change the tests make is announced through this broadcast, which is what
		// the monitor reacts to.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Subscriptions the broker confirmed, as MqttActionListener logs them. */
	private static long subscribes() {
		// ShadowLog keeps every log line of a test, so the count grows: 1 after the first
		// subscribe and 2 after a reconnect.
		return ShadowLog.getLogsForTag("Baby").stream().filter(l -> l.msg.contains("SUBSCRIBE ok")).count();
	}

	private State state() {
		return platform.state();
	}

	@Test
	public void pushReachesTheOpenScreen() throws Exception {
		startMonitor();
		// a phone without a mobile radio connects over wifi alone
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Removing the mobile network info checks that wifi alone is enough to subscribe.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		connectivityChanges();
		assertTrue(Host.waitFor(() -> subscribes() == 1, 15000));
		// The uuid saved in "pre" matches the one the platform handed out, and the topic is "app"
		// plus the login number.
		assertEquals(state().uuid, app.getSharedPreferences("pre", Context.MODE_PRIVATE).getString("uuid", null));
		assertTrue(Utils.hasSetPush(app));
		assertEquals("app" + MASTER, state().pushTopic);
		assertTrue(BabyMainApplication.client.isConnected());

		SettingCall call = Robolectric.buildActivity(SettingCall.class).setup().get();
		// A CALL push with result SUCCESS finishes the open SettingCall screen and shows its
		// success toast.
		assertTrue(platform.push(MASTER, "CALL", Map.of("result", "SUCCESS")));
		assertTrue(Host.waitFor(call::isFinishing, 10000));
		assertEquals(app.getString(R.string.call_open_success), ShadowToast.getTextOfLatestToast());

		// A watch message becomes one notification whose intent opens VoiceActivity with action
		// RECORD and the watch number in "baby".
		platform.watchSendsMessage(WATCH, "babyt", "我到家了", null, 0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Host.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(VoiceActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("RECORD", open.getAction());
		assertEquals(WATCH, open.getStringExtra("baby"));
	}

	@Test
	public void setPushRefusedIsRetriedThenGivenUp() throws Exception {
		startMonitor();
		// four attempts in all, then push stays unset
		synchronized (platform) {
			state().setPushRefusals = 10;
		}
		connectivityChanges();
		// Ten refusals drop to 6 after four attempts (10 - 4), and the counter staying at 6 for
		// another second shows there is no fifth attempt.
		assertTrue(Host.waitFor(() -> state().setPushRefusals == 6, 10000));
		// waitFor with a condition that is never true serves as a fixed pause.
		Host.waitFor(() -> false, 1000);
		assertEquals(6, state().setPushRefusals);
		assertFalse(Utils.hasSetPush(app));
		assertNull(state().pushTopic);
		assertNull(BabyMainApplication.client);
		String uuid = state().uuid;

		// the next change asks again with the saved uuid; two refusals are retried through
		synchronized (platform) {
			state().setPushRefusals = 2;
		}
		connectivityChanges();
		assertTrue(Host.waitFor(() -> BabyMainApplication.client != null && BabyMainApplication.client.isConnected(), 15000));
		// Both refusals are used up and the third attempt succeeds, leaving 0, and the uuid from
		// the first round is reused.
		assertEquals(0, state().setPushRefusals);
		assertEquals(uuid, state().uuid);
		assertTrue(Utils.hasSetPush(app));
		assertEquals("app" + MASTER, state().pushTopic);
	}

	@Test
	public void networkLostThenBack() throws Exception {
		startMonitor();
		connectivityChanges();
		assertTrue(Host.waitFor(() -> subscribes() == 1, 15000));
		BabyData babyData = BabyMainApplication.getInstance().getBabyData();
		// Non-null ids let the test see whether a loss clears them.
		babyData.setChannelId("channel");
		babyData.setUserId("user");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

		// lost in the background: nothing shown, ids kept
		shadowOf(am).setTasks(tasks(new ComponentName("com.android.launcher", "com.android.launcher.Launcher")));
		connectivityChanges();
		Host.waitFor(() -> false, 200);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("channel", ReflectionHelpers.getField(babyData, "channelId"));

		// lost in the foreground: toast, ids cleared
		shadowOf(am).setTasks(tasks(new ComponentName(app, Map2Activity.class)));
		connectivityChanges();
		Host.waitFor(() -> false, 200);
		assertEquals("您的网络连接已中断", ShadowToast.getTextOfLatestToast());
		assertNull(ReflectionHelpers.getField(babyData, "channelId"));
		assertNull(ReflectionHelpers.getField(babyData, "userId"));

		// back: push is set, so it subscribes at once without asking for the uuid again
		synchronized (platform) {
			// Clearing the platform's uuid shows that the reconnect does not register push again,
			// since a registration would set it.
			state().uuid = null;
		}
		shadowOf(mobile).setConnectionStatus(NetworkInfo.State.CONNECTED);
		connectivityChanges();
		assertTrue(Host.waitFor(() -> subscribes() == 2, 15000));
		assertNull(state().uuid);
	}

	private static List<ActivityManager.RunningTaskInfo> tasks(ComponentName top) {
		// A single running task with the given top activity, for the shadow ActivityManager to
		// report.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		return Collections.singletonList(task);
	}
}
