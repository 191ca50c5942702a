/*
 * Drives the pedometer screen, GsensorActivity, under Robolectric against the watch platform that
 * Host starts before each test and stops after it. Each test opens the screen, logging in first
 * when asked. It then checks that the weekly total text, the graph's private fields (read by
 * reflection), the step cache in the "pre" preferences and the platform's own state agree. Pushes
 * are handed straight to MqttCallbackHandler, and dialogs are answered by clicking a view that
 * shows the button's text.
 */
package com.hi.huluwa;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.activity.setting.GsensorActivity;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.http.MqttCallbackHandler;
import com.hi.huluwa.widget.MySlipSwitch;
import com.jjoe64.graphview.GraphView;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import platform.Host;
import platform.WatchPlatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GsensorTest {
	/**
	 * WATCH prefixes the cache keys of the current watch. ZEROS is the List.toString form of seven
	 * zero days, so it compares directly with saved() and platformSteps().
	 */
	private static final String WATCH = "13912345678", ZEROS = "[0, 0, 0, 0, 0, 0, 0]";
	private WatchPlatform platform;

	@Before
	public void setUp() throws Exception {
		platform = Host.startPlatform();
		Host.prepare();
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	/**
	 * With login true, Host.login runs first. With false, the screen opens on whatever session and
	 * current watch an earlier call left.
	 */
	private GsensorActivity open(boolean login) throws Exception {
		if (login) {
			Host.login("13800138000", "123456");
		}
		return Robolectric.buildActivity(GsensorActivity.class).setup().get();
	}

	private static String total(Activity a) {
		return ((TextView) a.findViewById(R.id.tvView)).getText().toString();
	}

	private static boolean shows(Activity a, int steps) throws Exception {
		// Polls for up to 10 seconds until the total reads "本周累计\n<steps>步". It returns false on
		// timeout, which is why every caller wraps it in assertTrue.
		return Host.waitFor(() -> total(a).equals("本周累计\n" + steps + "步"), 10000);
	}

	/** A field of the graph on the screen. */
	private static Object graph(Activity a, String field) throws Exception {
		// The GraphView is the first child of the R.id.graph container. Its private field is read
		// by reflection, so a renamed field fails with NoSuchFieldException.
		Field f = GraphView.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(((ViewGroup) a.findViewById(R.id.graph)).getChildAt(0));
	}

	/** The steps cached in prefs "pre" for the watch. */
	private static String saved() {
		// Reads step_size entries for WATCH, with -1 for a missing step_i, and returns
		// List.toString so the result compares with platformSteps(). With no cache the count is 0
		// and the result is "[]".
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("pre", 0);
		List<Integer> steps = new ArrayList<>();
		for (int i = 0; i < sp.getInt(WATCH + "step_size", 0); i++) {
			steps.add(sp.getInt(WATCH + "step_" + i, -1));
		}
		return steps.toString();
	}

	private String platformSteps() {
		synchronized (platform) {
			return platform.state().steps.toString();
		}
	}

	/** A push as it arrives over MQTT. */
	private static void push(String action) throws Exception {
		// Wraps the action in {"action":"..."} and hands it to messageArrived on topic
		// app13800138000, the logged-in number's topic, without going through a broker.
		new MqttCallbackHandler(RuntimeEnvironment.getApplication()).messageArrived("app13800138000",
				new MqttMessage(("{\"action\":\"" + action + "\"}").getBytes()));
	}

	private static void press(String button) {
		ArrayList<View> found = new ArrayList<>();
		// Clicks the first view in the latest dialog that shows the text; if the dialog has no
		// such text, get(0) throws.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, button,
				View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private static View bar(Activity a, int id) {
		// The switch and the title live in the action bar's custom view, not in the activity
		// layout.
		return a.getActionBar().getCustomView().findViewById(id);
	}

	private static int gSensor(boolean login) {
		BabyMainApplication app = BabyMainApplication.getInstance();
		// login true reads the committed configs of the login data; false reads the temporary
		// settings copy that the screen edits.
		return (login ? app.getLoginData().getConfigs() : app.getTempSettingData()).getgSensor();
	}

	private int platformGSensor() {
		synchronized (platform) {
			return platform.state().configs.get("gSensor").getAsInt();
		}
	}

	@Test
	public void openFetchesTheWeekAndShowsTheTotal() throws Exception {
		GsensorActivity a = open(true);
		// 27200 is the week total of the platform's initial steps, and the "刷新成功" toast confirms
		// that the fetch ran.
		assertTrue(shows(a, 27200));
		assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
		assertEquals(platformSteps(), graph(a, "hintDatas").toString());
		assertEquals(platformSteps(), saved());
		String[] names = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" }, labels = new String[7];
		for (int i = 0; i < 6; i++) {
			// Builds the six labels before today; i = 0 is six days back. For example, if today is
			// Wednesday, that day is Thursday, whose getValue of 4 picks names[3], "周四".
			labels[i] = names[LocalDate.now().minusDays(6 - i).getDayOfWeek().getValue() - 1];
		}
		labels[6] = "今天";
		assertArrayEquals(labels, (String[]) graph(a, "horizontalLabels"));
	}

	@Test
	public void refreshFetchesAgainAndRedraws() throws Exception {
		GsensorActivity a = open(true);
		assertTrue(shows(a, 27200));
		synchronized (platform) {
			// Index 6 is today. Setting it to 2500 moves the total from 27200 to 28200, so it held
			// 1500 before; the new total appears only after the refresh button fetches again.
			platform.state().steps.set(6, 2500);
		}
		a.findViewById(R.id.image_refresh).performClick();
		assertTrue(shows(a, 28200));
		assertEquals(platformSteps(), graph(a, "hintDatas").toString());
		assertEquals(platformSteps(), saved());
	}

	@Test
	public void clearByPushOrButtonZeroesAndSaves() throws Exception {
		GsensorActivity a = open(true);
		assertTrue(shows(a, 27200));
		// cleared elsewhere: only the push comes
		push("clear_gsensor");
		// The push zeroes the screen and the cache but leaves the platform's steps alone, which is
		// why the refresh that follows shows 27200 again.
		assertTrue(shows(a, 0));
		assertEquals(ZEROS, saved());
		assertEquals("清除计步信息成功", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.image_refresh).performClick();
		assertTrue(shows(a, 27200));
		// Unlike the push, the delete button clears the platform's steps too, so both
		// platformSteps() and the cache end as ZEROS.
		a.findViewById(R.id.image_del).performClick();
		assertTrue(shows(a, 0));
		assertEquals(ZEROS, platformSteps());
		assertEquals(ZEROS, saved());
	}

	@Test
	public void switchSendsTheSettingAndCommitsIt() throws Exception {
		GsensorActivity a = open(true);
		assertTrue(shows(a, 27200));
		MySlipSwitch sw = (MySlipSwitch) bar(a, R.id.gsensor_switch);
		assertTrue(sw.getSwitchState());
		sw.performClick();
		press("确定");
		// Waits until the platform, the committed login config and the toast all show the change;
		// the switch only reads off after that.
		assertTrue(Host.waitFor(() -> platformGSensor() == 0 && gSensor(true) == 0
				&& "设置成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(sw.getSwitchState());
		// the platform's push after the poll answer ends nothing more: one toast
		push("setting");
		// Two toasts have been shown so far, "刷新成功" and "设置成功". A third within 500 ms would mean
		// the late push caused a second success.
		assertFalse(Host.waitFor(() -> ShadowToast.shownToastCount() > 2, 500));

		// switched on again, the push comes before the poll
		sw.performClick();
		press("确定");
		// Waiting for pendingConfigs makes sure the command reached the platform before the push
		// is sent. The toast count then reaches exactly 3, one for this change.
		assertTrue(Host.waitFor(() -> platform.state().pendingConfigs != null, 10000));
		push("setting");
		assertTrue(Host.waitFor(() -> gSensor(true) == 1 && ShadowToast.shownToastCount() == 3, 10000));
		assertTrue(sw.getSwitchState());
	}

	@Test
	public void cancelOrFailureRestoresTheSwitch() throws Exception {
		GsensorActivity a = open(true);
		assertTrue(shows(a, 27200));
		MySlipSwitch sw = (MySlipSwitch) bar(a, R.id.gsensor_switch);
		// Setting the temp copy to 0 checks that cancelling restores it to the committed 1, not
		// only the switch.
		BabyMainApplication.getInstance().getTempSettingData().setgSensor(0);
		sw.performClick();
		press("取消");
		assertTrue(sw.getSwitchState());
		assertEquals(1, gSensor(false));

		sw.performClick();
		press("确定");
		assertTrue(Host.waitFor(() -> platform.state().pendingConfigs != null, 10000));
		// the platform drops the command before the poll: GetSetting fails
		synchronized (platform) {
			platform.state().pendingConfigs = null;
		}
		// With the command dropped, the screen turns the switch back on, and the temp copy, the
		// login config and the platform all keep 1.
		assertTrue(Host.waitFor(() -> sw.getSwitchState(), 10000));
		assertEquals(1, gSensor(false));
		assertEquals(1, gSensor(true));
		assertEquals(1, platformGSensor());
	}

	@Test
	public void titleNamesTheCurrentWatchOrItsNumber() throws Exception {
		synchronized (platform) {
			// Without a nickName, the title falls back to the watch number.
			platform.state().terminals.get(0).getAsJsonObject().remove("nickName");
		}
		GsensorActivity a = open(true);
		assertEquals("计步器(" + WATCH + ")", ((TextView) bar(a, R.id.nickname)).getText().toString());
		Utils.setCurrentBabyAddr(a, "13987654321");
		// After the current watch is switched to the second number, open(false) keeps the session,
		// and the title uses that watch's nickname, "二宝".
		a = open(false);
		assertEquals("计步器(二宝)", ((TextView) bar(a, R.id.nickname)).getText().toString());
	}

	@Test
	public void weekdaysRunUpToTodayLast() throws Exception {
		Method week = GsensorActivity.class.getDeclaredMethod("getWeekData", int.class, Integer[].class);
		week.setAccessible(true);
		// getWeekData is called on an activity that is built but never set up, so it needs no
		// layout or session.
		GsensorActivity a = Robolectric.buildActivity(GsensorActivity.class).get();
		Integer[] days = new Integer[7];
		// Sunday, Wednesday and Saturday (Calendar: 1 = Sunday)
		assertArrayEquals(new String[] { "周一", "周二", "周三", "周四", "周五", "周六", "今天" }, (String[]) week.invoke(a, 1, days));
		assertArrayEquals(new Integer[] { 2, 3, 4, 5, 6, 7, 1 }, days);
		// For 4 (Wednesday), the week runs from Thursday (5) through Tuesday (3), wrapping past
		// Saturday (7) to Sunday (1).
		assertArrayEquals(new String[] { "周四", "周五", "周六", "周日", "周一", "周二", "今天" }, (String[]) week.invoke(a, 4, days));
		assertArrayEquals(new Integer[] { 5, 6, 7, 1, 2, 3, 4 }, days);
		assertArrayEquals(new String[] { "周日", "周一", "周二", "周三", "周四", "周五", "今天" }, (String[]) week.invoke(a, 7, days));
	}

	@Test
	public void cacheIsUsedOnlyOnTheSameDayForTheSameWatch() throws Exception {
		// Writes two caches of seven 100-step days, keyed by the number plus "step_size",
		// "last_date" and "step_i". One belongs to this watch and is dated yesterday; the other
		// belongs to another watch and is dated today.
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("pre", 0).edit();
		String[][] caches = { { WATCH, LocalDate.now().minusDays(1).toString() },
				{ "13987654321", LocalDate.now().toString() } };
		for (String[] c : caches) {
			e.putInt(c[0] + "step_size", 7).putString(c[0] + "last_date", c[1]);
			for (int i = 0; i < 7; i++) {
				e.putInt(c[0] + "step_" + i, 100);
			}
		}
		e.commit();
		// yesterday's cache and another watch's are not drawn: the steps are fetched
		GsensorActivity a = open(true);
		// The total stays empty until the fetch, so neither cache was drawn.
		assertEquals("", total(a));
		assertTrue(shows(a, 27200));
		// this watch's cache of today is drawn at once, with its hints
		a = open(false);
		// The first open saved today's fetch, so the second shows 27200 at once rather than the
		// 700 of the stale cache.
		assertEquals("本周累计\n27200步", total(a));
		assertEquals(platformSteps(), graph(a, "hintDatas").toString());
	}
}
