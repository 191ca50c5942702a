package com.hi.huluwa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.activity.setting.GsensorActivity;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.widget.MySlipSwitch;
import com.jjoe64.graphview.GraphView;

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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import platform.Host;
import platform.WatchPlatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GsensorTest {
	private static final String MASTER = "13800138000", WATCH = "13912345678";
	private static final String[] DAYS = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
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

	private GsensorActivity open() throws Exception {
		Host.login(MASTER, "123456");
		return Robolectric.buildActivity(GsensorActivity.class).setup().get();
	}

	private static String total(Activity a) {
		return ((TextView) a.findViewById(R.id.tvView)).getText().toString();
	}

	private static boolean shows(Activity a, int steps) throws Exception {
		return Host.waitFor(() -> total(a).equals("本周累计\n" + steps + "步"), 10000);
	}

	/** A field of the graph drawn on the screen. */
	private static Object graph(Activity a, String field) throws Exception {
		Field f = GraphView.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(((ViewGroup) a.findViewById(R.id.graph)).getChildAt(0));
	}

	private static List<Integer> saved(String watch) {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("pre", Context.MODE_PRIVATE);
		List<Integer> steps = new ArrayList<>();
		for (int i = 0; i < sp.getInt(watch + "step_size", 0); i++) {
			steps.add(sp.getInt(watch + "step_" + i, -1));
		}
		return steps;
	}

	private List<Integer> platformSteps() {
		synchronized (platform) {
			return new ArrayList<>(platform.state().steps);
		}
	}

	private static void press(String button) {
		ArrayList<View> found = new ArrayList<>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, button,
				View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private static MySlipSwitch pedometerSwitch(Activity a) {
		return (MySlipSwitch) a.getActionBar().getCustomView().findViewById(R.id.gsensor_switch);
	}

	private static int loginGSensor() {
		return BabyMainApplication.getInstance().getLoginData().getConfigs().getgSensor();
	}

	private int platformGSensor() {
		synchronized (platform) {
			return platform.state().configs.get("gSensor").getAsInt();
		}
	}

	@Test
	public void openFetchesTheWeekAndShowsTheTotal() throws Exception {
		GsensorActivity a = open();
		assertTrue(shows(a, 27200));
		assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
		assertEquals(platformSteps(), graph(a, "hintDatas"));
		assertEquals(platformSteps(), saved(WATCH));
		String[] labels = new String[7];
		for (int i = 0; i < 6; i++) {
			labels[i] = DAYS[LocalDate.now().minusDays(6 - i).getDayOfWeek().getValue() - 1];
		}
		labels[6] = "今天";
		assertArrayEquals(labels, (String[]) graph(a, "horizontalLabels"));
	}

	@Test
	public void refreshFetchesAgainAndRedraws() throws Exception {
		GsensorActivity a = open();
		assertTrue(shows(a, 27200));
		synchronized (platform) {
			platform.state().steps.set(6, 2500);
		}
		a.findViewById(R.id.image_refresh).performClick();
		assertTrue(shows(a, 28200));
		assertEquals(2500, ((List<?>) graph(a, "hintDatas")).get(6));
		assertEquals(platformSteps(), saved(WATCH));
	}

	@Test
	public void clearByPushOrButtonZeroesAndSaves() throws Exception {
		GsensorActivity a = open();
		assertTrue(shows(a, 27200));
		// the watch was cleared elsewhere: only the push comes (again until it is subscribed)
		long[] next = { 0 };
		assertTrue(Host.waitFor(() -> {
			if (System.currentTimeMillis() > next[0]) {
				next[0] = System.currentTimeMillis() + 1000;
				platform.push(MASTER, "clear_gsensor", Map.of());
			}
			return total(a).equals("本周累计\n0步");
		}, 15000));
		assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0), saved(WATCH));
		assertEquals("清除计步信息成功", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.image_refresh).performClick();
		assertTrue(shows(a, 27200));
		a.findViewById(R.id.image_del).performClick();
		assertTrue(shows(a, 0));
		assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0), platformSteps());
		assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0), saved(WATCH));
	}

	@Test
	public void switchSendsTheSettingAndCommitsIt() throws Exception {
		GsensorActivity a = open();
		assertTrue(shows(a, 27200));
		MySlipSwitch sw = pedometerSwitch(a);
		assertTrue(sw.getSwitchState());
		sw.performClick();
		press("确定");
		assertTrue(Host.waitFor(() -> platformGSensor() == 0 && loginGSensor() == 0
				&& "设置成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(sw.getSwitchState());
		// the poll answer and the push end the command once: one toast
		Host.waitFor(() -> false, 1500);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void cancelOrFailureRestoresTheSwitch() throws Exception {
		GsensorActivity a = open();
		assertTrue(shows(a, 27200));
		MySlipSwitch sw = pedometerSwitch(a);
		BabyMainApplication.getInstance().getTempSettingData().setgSensor(0);
		sw.performClick();
		press("取消");
		assertTrue(sw.getSwitchState());
		assertEquals(1, BabyMainApplication.getInstance().getTempSettingData().getgSensor());

		sw.performClick();
		press("确定");
		assertTrue(Host.waitFor(() -> platform.state().pendingConfigs != null, 10000));
		// the platform loses the command before it is polled: GetSetting fails
		synchronized (platform) {
			platform.state().pendingConfigs = null;
		}
		assertTrue(Host.waitFor(() -> sw.getSwitchState(), 10000));
		assertEquals(1, BabyMainApplication.getInstance().getTempSettingData().getgSensor());
		assertEquals(1, loginGSensor());
		assertEquals(1, platformGSensor());
	}

	@Test
	public void titleNamesTheCurrentWatchOrItsNumber() throws Exception {
		synchronized (platform) {
			platform.state().terminals.get(0).getAsJsonObject().remove("nickName");
		}
		GsensorActivity a = open();
		TextView title = (TextView) a.getActionBar().getCustomView().findViewById(R.id.nickname);
		assertEquals("计步器(" + WATCH + ")", title.getText().toString());
		Utils.setCurrentBabyAddr(a, "13987654321");
		a = Robolectric.buildActivity(GsensorActivity.class).setup().get();
		title = (TextView) a.getActionBar().getCustomView().findViewById(R.id.nickname);
		assertEquals("计步器(二宝)", title.getText().toString());
	}

	@Test
	public void weekdaysRunUpToTodayLast() throws Exception {
		GsensorActivity a = Robolectric.buildActivity(GsensorActivity.class).get();
		Method week = GsensorActivity.class.getDeclaredMethod("getWeekData", int.class, Integer[].class);
		week.setAccessible(true);
		Integer[] days = new Integer[7];
		// Sunday, Wednesday and Saturday (Calendar: 1 = Sunday)
		assertArrayEquals(new String[] { "周一", "周二", "周三", "周四", "周五", "周六", "今天" }, (String[]) week.invoke(a, 1, days));
		assertArrayEquals(new Integer[] { 2, 3, 4, 5, 6, 7, 1 }, days);
		assertArrayEquals(new String[] { "周五", "周六", "周日", "周一", "周二", "周三", "今天" }, (String[]) week.invoke(a, 4, days));
		assertArrayEquals(new Integer[] { 6, 7, 1, 2, 3, 4, 5 }, days);
		assertArrayEquals(new String[] { "周日", "周一", "周二", "周三", "周四", "周五", "今天" }, (String[]) week.invoke(a, 7, days));
	}

	@Test
	public void cacheIsUsedOnlyOnTheSameDayForTheSameWatch() throws Exception {
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("pre",
				Context.MODE_PRIVATE).edit();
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
		GsensorActivity a = open();
		assertEquals("", total(a));
		assertTrue(shows(a, 27200));
		// today's cache of this watch is drawn at once
		a = Robolectric.buildActivity(GsensorActivity.class).setup().get();
		assertEquals("本周累计\n27200步", total(a));
	}
}
