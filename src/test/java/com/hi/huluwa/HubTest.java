package com.hi.huluwa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonParser;
import com.hi.huluwa.activity.Map2Activity;
import com.hi.huluwa.activity.setting.*;
import com.hi.huluwa.application.BabyMainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import platform.Host;
import platform.WatchPlatform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HubTest {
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

	private static <T extends Activity> T open(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	private static void click(Dialog d, String text) {
		ArrayList<View> found = new ArrayList<>();
		d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(found.size() - 1).performClick();
	}

	private static boolean shows(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		ArrayList<View> found = new ArrayList<>();
		d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return d.isShowing() && !found.isEmpty();
	}

	private String configs() {
		synchronized (platform) {
			return platform.state().configs.toString();
		}
	}

	private static void enter(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	private static Activity leaveHub() {
		Activity hub = open(SettingMainGridActivity.class);
		hub.findViewById(R.id.btn_close).performClick();
		return hub;
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		Host.login("13800138000", "123456");
		Activity hub = open(SettingMainGridActivity.class);
		int[] ids = { R.id.btn_jianhu, R.id.btn_baimingdan, R.id.btn_xiumian, R.id.btn_huanxing, R.id.btn_naozhong,
				R.id.btn_mima, R.id.btn_sos, R.id.btn_mqtt, R.id.btn_options, R.id.btn_game };
		Class<?>[] screens = { SettingAnJianHaoMaActivity.class, SettingWhiteList.class, SettingRestTime.class,
				TempSettingRestTime.class, SettingAlarm.class, ModifyPasswordActivity.class, SettingSOSNumber.class,
				SettingMqtt.class, SettingOptions.class, SettingGameActivity.class };
		for (int i = 0; i < ids.length; i++) {
			hub.findViewById(ids[i]).performClick();
			Intent next = shadowOf(hub).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertFalse(Robolectric.buildActivity(Activity.class, next).get() == null);
		}
	}

	@Test
	public void demoOpensOnlyGuardianNumbersAndLeavesToTheMap() throws Exception {
		synchronized (platform) {
			platform.state().gmask = "00000000";
		}
		Map2Activity start = Robolectric.buildActivity(Map2Activity.class).setup().get();
		((EditText) start.findViewById(R.id.login_user)).setText("13800138000");
		((EditText) start.findViewById(R.id.login_pwd)).setText("123456");
		start.findViewById(R.id.btn_demo).performClick();
		assertTrue(Host.waitFor(() -> BabyMainApplication.getInstance().getLoginData() != null, 10000));
		Activity hub = open(SettingMainGridActivity.class);
		assertEquals("", ((TextView) hub.findViewById(R.id.btn_game)).getText().toString());
		for (int id : new int[] { R.id.btn_baimingdan, R.id.btn_mima, R.id.btn_sos, R.id.btn_game }) {
			hub.findViewById(id).performClick();
			assertNull(shadowOf(hub).getNextStartedActivity());
		}
		hub.findViewById(R.id.btn_jianhu).performClick();
		assertEquals(SettingAnJianHaoMaActivity.class.getName(),
				shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		hub.findViewById(R.id.btn_close).performClick();
		assertTrue(hub.isFinishing());
		assertEquals(Map2Activity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void screensEditTempThenHubSyncs() throws Exception {
		Host.login("13800138000", "123456");
		Activity a = open(SettingAnJianHaoMaActivity.class);
		a.findViewById(R.id.btn_update).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		enter(d, R.id.edit_name, "爷爷");
		enter(d, R.id.edit_number, "13600136001");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		a = open(SettingRestTime.class);
		a.findViewById(R.id.btn_update).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		((TimePicker) d.findViewById(R.id.start_time)).setCurrentHour(12);
		((TimePicker) d.findViewById(R.id.end_time)).setCurrentHour(14);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		a = open(SettingAlarm.class);
		a.findViewById(R.id.btn_update).performClick();
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(6, 45);
		t.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView list = a.findViewById(R.id.screen_list);
		list.getAdapter().getView(0, null, list).performClick();

		a = open(SettingSOSNumber.class);
		((EditText) a.findViewById(R.id.sos_number)).setText("13700137000");
		a.findViewById(R.id.btn_update).performClick();
		assertTrue(a.isFinishing());

		Activity hub = leaveHub();
		assertTrue(shows("监护号码,休眠时间,SOS号码,闹钟设置,"));
		click(ShadowDialog.getLatestDialog(), "同步!");
		assertTrue(Host.waitFor(hub::isFinishing, 10000));
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		String c = configs();
		System.out.println(c);
		assertTrue(c.contains("13600136001"));
		assertTrue(c.contains("\"starttime\":\"12:00\",\"endtime\":\"14:00\""));
		assertTrue(c.contains("{\"time\":\"07:30\",\"flag\":0},{\"time\":\"06:45\",\"flag\":1}"));
		assertTrue(c.contains("\"sosnumber\":\"13700137000\""));
		leaveHub();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void leavingWithoutChangeOrDiscardingCloses() throws Exception {
		Host.login("13800138000", "123456");
		Activity hub = leaveHub();
		assertTrue(hub.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		BabyMainApplication.getInstance().getTempSettingData().setSosnumber("110");
		hub = leaveHub();
		assertFalse(hub.isFinishing());
		click(ShadowDialog.getLatestDialog(), "取消");
		assertTrue(hub.isFinishing());
		assertEquals("13800138000", BabyMainApplication.getInstance().getTempSettingData().getSosnumber());
	}

	@Test
	public void masterChangeEndsInTheExitHint() throws Exception {
		Host.login("13800138000", "123456");
		Activity a = open(SettingAnJianHaoMaActivity.class);
		ListView list = a.findViewById(R.id.screen_list);
		list.getAdapter().getView(0, null, list).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		enter(d, R.id.edit_number, "13800138001");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		leaveHub();
		click(ShadowDialog.getLatestDialog(), "同步!");
		assertTrue(Host.waitFor(() -> shows("主监护号码已更改"), 10000));
		assertTrue(configs().contains("\"familyInfo\":[{\"name\":\"爸爸\",\"number\":\"13800138001\"}"));
	}

	@Test
	public void wakeUpRemovesTheCurrentSleepAndSends() throws Exception {
		long now = System.currentTimeMillis();
		SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		String sleep = "{\"starttime\":\"" + f.format(new Date(now - 3600000)) + "\",\"endtime\":\""
				+ f.format(new Date(now + 3600000)) + "\"}";
		synchronized (platform) {
			platform.state().configs.add("sleeps", JsonParser.parseString("[" + sleep + "]"));
		}
		Host.login("13800138000", "123456");
		Activity a = open(TempSettingRestTime.class);
		TextView status = a.findViewById(R.id.wake_status);
		assertEquals("儿童机当前处于休眠时间", status.getText().toString());
		a.findViewById(R.id.btn_update).performClick();
		assertTrue(Host.waitFor(() -> configs().contains("\"sleeps\":[]"), 10000));
		assertTrue(Host.waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("儿童机当前不在休眠时间", status.getText().toString());
	}

	@Test
	public void passwordChangeRightAndWrong() throws Exception {
		Host.login("13800138000", "123456");
		Activity a = open(ModifyPasswordActivity.class);
		((EditText) a.findViewById(R.id.old_password)).setText("000000");
		((EditText) a.findViewById(R.id.new_password)).setText("654321");
		((EditText) a.findViewById(R.id.confirm_password)).setText("654321");
		a.findViewById(R.id.btn_update).performClick();
		assertTrue(Host.waitFor(() -> shows("原密码错误"), 10000));
		((EditText) a.findViewById(R.id.old_password)).setText("123456");
		a.findViewById(R.id.btn_update).performClick();
		assertTrue(Host.waitFor(a::isFinishing, 10000));
		assertEquals("654321", platform.state().password);
	}

	@Test
	public void gameListOpensTheRanking() throws Exception {
		Host.login("13800138000", "123456");
		Activity list = open(SettingGameActivity.class);
		ListView lv = list.findViewById(R.id.screen_list);
		shadowOf(lv).performItemClick(0);
		Activity g = Robolectric.buildActivity(SettingGame1Activity.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		TextView sun = g.findViewById(R.id.tv_sun);
		assertTrue(Host.waitFor(() -> "120".equals(sun.getText().toString()), 10000));
		assertEquals("2", ((TextView) g.findViewById(R.id.tv_best)).getText().toString());
	}
}
