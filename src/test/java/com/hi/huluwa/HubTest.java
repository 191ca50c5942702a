/*
 * Exercises the settings hub, SettingMainGridActivity, and the screens it opens, with a logged-in
 * session against the watch platform. Edits made on those screens go into the temporary settings
 * copy. Leaving the hub names the sections that changed and asks whether to sync them, and a sync
 * writes them into the platform's configs. The helpers find text in the latest dialog, open each
 * screen's add dialog through its update button and build list rows through the adapter.
 */
package com.hi.huluwa;

import android.app.*;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.*;

import com.google.gson.*;
import com.hi.huluwa.activity.setting.*;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.model.LoginTerminalConfJson;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import platform.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HubTest {
	private WatchPlatform platform;

	@Before
	public void setUp() throws Exception {
		platform = Host.startPlatform();
		Host.prepare();
		// Every test starts logged in; tests that change platform state first call login() again
		// so the session picks the change up.
		login();
	}

	@After
	public void tearDown() { platform.stop(); }

	private static void login() throws Exception { Host.login("13800138000", "123456"); }
	private static void type(Activity a, int id, String t) { a.<EditText>findViewById(id).setText(t); }
	private static String text(Activity a, int id) { return a.<TextView>findViewById(id).getText().toString(); }
	private static void click(Activity a, int id) { a.findViewById(id).performClick(); }
	private static String toast() { return ShadowToast.getTextOfLatestToast(); }
	private static LoginTerminalConfJson temp() { return BabyMainApplication.getInstance().getTempSettingData(); }
	private String stored() { return platform.state().configs.toString(); }
	private static <T extends Activity> T open(Class<T> c) { return Robolectric.buildActivity(c).setup().get(); }

	private static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Strips everything through the last dot, leaving the simple class name, or returns null
		// when no further activity was started.
		return i == null ? null : i.getComponent().getClassName().replaceAll(".*\\.", "");
	}

	// the latest dialog shows text; click clicks the last view showing it (a button comes last)
	private static boolean dialog(String text, boolean click) {
		ArrayList<View> found = new ArrayList<>();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// With click true, the text must be present, since the last match is taken.
		if (click)
			found.get(found.size() - 1).performClick();
		return !found.isEmpty();
	}

	private static AlertDialog add(Activity a) {
		// On the edit screens btn_update opens an add dialog; on the alarm screen that dialog is a
		// TimePickerDialog.
		click(a, R.id.btn_update);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog d, int id, String text) {
		// id 0 means the dialog has no text field to fill, as with the time dialogs.
		if (id != 0)
			d.<EditText>findViewById(id).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static View row(Activity a, int i) {
		ListView l = a.findViewById(R.id.screen_list);
		// Builds a fresh row for position i through the adapter instead of using one laid out on
		// screen.
		return l.getAdapter().getView(i, null, l);
	}

	private static void tapRow(Activity a, int i) {
		ListView l = a.findViewById(R.id.screen_list);
		// Passes i as both the position and the id.
		l.performItemClick(row(a, i), i, i);
	}

	private static Activity leaveHub() {
		Activity hub = open(SettingMainGridActivity.class);
		// Without changes, btn_close finishes the hub at once; with changes, it shows the sync
		// dialog first.
		click(hub, R.id.btn_close);
		return hub;
	}

	@Test
	public void buttonsOpenTheirScreensAndDemoOnlyGuardians() throws Exception {
		Activity hub = open(SettingMainGridActivity.class);
		int[] ids = { R.id.btn_jianhu, R.id.btn_baimingdan, R.id.btn_xiumian, R.id.btn_huanxing, R.id.btn_naozhong,
				R.id.btn_mima, R.id.btn_sos, R.id.btn_mqtt, R.id.btn_options, R.id.btn_game };
		String[] screens = ("SettingAnJianHaoMaActivity SettingWhiteList SettingRestTime TempSettingRestTime SettingAlarm "
				+ "ModifyPasswordActivity SettingSOSNumber SettingMqtt SettingOptions SettingGameActivity").split(" ");
		// The two arrays are parallel: each button must start the screen at the same index.
		for (int k = 0; k < ids.length; k++) {
			click(hub, ids[k]);
			assertEquals(screens[k], next(hub));
		}
		platform.state().gmask = "00000000"; // demo, on a watch without games
		Activity start = open(com.hi.huluwa.activity.Map2Activity.class);
		type(start, R.id.login_pwd, "123456");
		click(start, R.id.btn_demo);
		// The demo login completes asynchronously, so the test waits up to 9 seconds for demo
		// mode.
		assertTrue(Host.waitFor(() -> BabyMainApplication.getInstance().isDemo(), 9000));
		hub = open(SettingMainGridActivity.class);
		// With no game bit, the game button shows no text, and in demo mode only btn_jianhu still
		// starts a screen.
		assertEquals("", text(hub, R.id.btn_game));
		for (int id : ids) {
			click(hub, id);
			assertEquals(id == R.id.btn_jianhu ? screens[0] : null, next(hub));
		}
		click(hub, R.id.btn_close);
		// Closing finishes the hub and starts Map2Activity.
		assertTrue(hub.isFinishing() && "Map2Activity".equals(next(hub)));
	}

	@Test
	public void editedScreensSyncFromTheHub() throws Exception {
		// Adds guardian 13600136001 on the first screen.
		ok(add(open(SettingAnJianHaoMaActivity.class)), R.id.edit_number, "13600136001");
		Activity r = open(SettingRestTime.class);
		// Adds a 12:00 to 14:00 sleep period and then deletes the existing one; the delete takes
		// effect only once its confirm dialog is answered.
		AlertDialog d = add(r);
		d.<TimePicker>findViewById(R.id.start_time).setCurrentHour(12);
		d.<TimePicker>findViewById(R.id.end_time).setCurrentHour(14);
		ok(d, 0, null);
		((LinearLayout) row(r, 0)).getChildAt(1).performClick(); // deletes 22:00-07:00
		dialog("确定", true);
		Activity a = open(SettingAlarm.class);
		// Adds a 06:45 alarm and switches the existing 07:30 alarm off by tapping its row.
		TimePickerDialog t = (TimePickerDialog) add(a);
		t.updateTime(6, 45);
		ok(t, 0, null);
		tapRow(a, 0); // 07:30 off
		a = open(SettingSOSNumber.class);
		type(a, R.id.sos_number, "13700137000");
		click(a, R.id.btn_update);

		Activity hub = leaveHub();
		// The sync prompt lists all four changed sections, each followed by a comma.
		assertTrue(dialog("监护号码,休眠时间,SOS号码,闹钟设置,", false));
		dialog("同步!", true);
		assertTrue(Host.waitFor(hub::isFinishing, 9000));
		assertEquals("设置成功", toast());
		String c = stored();
		// The stored JSON holds the new guardian last, only the 12:00 to 14:00 sleep period, the
		// 07:30 alarm with flag 0 followed by the 06:45 alarm, and the new SOS number.
		assertTrue(c.contains("13600136001\"}]") && c.contains("sleeps\":[{\"starttime\":\"12:00\",\"endtime\":\"14:00\"}]"));
		assertTrue(c.contains("07:30\",\"flag\":0},{\"time\":\"06:45") && c.contains("sosnumber\":\"13700137000"));
		// After a successful sync nothing differs, so leaving again finishes at once and creates
		// no dialog.
		ShadowDialog.reset();
		assertTrue(leaveHub().isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void masterChangeEndsInTheExitHint() throws Exception {
		// Row 0 is the master guardian; changing its number and syncing ends in the "主监护号码已更改"
		// hint.
		tapRow(open(SettingAnJianHaoMaActivity.class), 0);
		ok(ShadowAlertDialog.getLatestAlertDialog(), R.id.edit_number, "13800138001");
		leaveHub();
		dialog("同步!", true);
		assertTrue(Host.waitFor(() -> dialog("主监护号码已更改", false), 9000));
		assertTrue(stored().contains("[{\"name\":\"爸爸\",\"number\":\"13800138001"));
	}

	@Test
	public void leavingUnchangedDiscardedOrOfflineDoesNotSync() throws Exception {
		platform.state().mask = "0301"; // no pedometer, no answer options
		login();
		// Under this mask, changes to the pedometer and answer settings are not counted, so
		// leaving finishes with no dialog.
		temp().setgSensor(0);
		temp().getAutoAnswer().setType(0);
		ShadowDialog.reset();
		assertTrue(leaveHub().isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		temp().getAllowcalls().setType(0);
		Activity hub = leaveHub();
		assertTrue(dialog("以下设置已修改：来电白名单,是否同步", false));
		// Cancelling finishes the hub and discards the edit, putting the whitelist type back to 2.
		dialog("取消", true);
		assertTrue(hub.isFinishing());
		assertEquals(2, temp().getAllowcalls().getType());
		temp().setSosnumber("110");
		hub = leaveHub();
		// With the platform stopped, the sync fails: the hub stays open under the "网络连接失败" dialog,
		// and the edited SOS number is kept.
		platform.stop();
		dialog("同步!", true);
		assertTrue(Host.waitFor(() -> dialog("网络连接失败", false), 9000));
		assertFalse(hub.isFinishing());
		assertEquals("110", temp().getSosnumber());
	}

	@Test
	public void editScreensRefuseBadEntries() throws Exception {
		// Comparing the serialised temp settings before and after proves that none of the refused
		// entries changed them.
		String saved = new Gson().toJson(temp());
		Activity a = open(SettingAnJianHaoMaActivity.class);
		// An empty number and a non-numeric one are refused. 13700137000 is refused as already
		// added, and that duplicate message is the last toast.
		for (String n : new String[] { "", "12ab", "13700137000" }) {
			ok(add(a), R.id.edit_number, n);
		}
		assertEquals("该号码已经添加过了", toast());
		// The master row hides its delete button.
		assertEquals(View.GONE, ((LinearLayout) row(a, 0)).getChildAt(1).getVisibility()); // master: no delete
		// The rest-time dialog opens at 22:00 to 07:00, the period already set, so confirming it
		// unchanged is a duplicate.
		ok(add(open(SettingRestTime.class)), 0, null); // 22:00-07:00 again
		assertEquals("该休眠时段已经添加过了", toast());
		TimePickerDialog t = (TimePickerDialog) add(open(SettingAlarm.class));
		// 07:30 matches the existing alarm.
		t.updateTime(7, 30);
		ok(t, 0, null);
		assertEquals("该时间的闹钟已经添加过了", toast());
		a = open(SettingSOSNumber.class);
		type(a, R.id.sos_number, "12ab");
		click(a, R.id.btn_update);
		assertEquals("号码格式有误，请重新输入", toast());
		assertEquals(saved, new Gson().toJson(temp()));
	}

	@Test
	public void wakeUpRemovesTheCurrentSleepAndSends() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		long now = System.currentTimeMillis();
		// Builds a period from an hour ago to an hour ahead so that the watch is asleep now. The
		// single quotes and bare keys rely on Gson's lenient parsing.
		String sleep = "[{starttime:'" + f.format(now - 3600000) + "',endtime:'" + f.format(now + 3600000) + "'}]";
		platform.state().configs.add("sleeps", JsonParser.parseString(sleep));
		// Logging in again loads the new sleep period into the session.
		login();
		Activity a = open(TempSettingRestTime.class);
		assertEquals("儿童机当前处于休眠时间", text(a, R.id.wake_status));
		// Waking removes the current period and sends the change; the platform ends with no sleep
		// periods, and the status switches to not sleeping.
		click(a, R.id.btn_update);
		assertTrue(Host.waitFor(() -> "设置成功".equals(toast()), 9000));
		assertTrue(stored().contains("\"sleeps\":[]"));
		assertEquals("儿童机当前不在休眠时间", text(a, R.id.wake_status));
	}

	private static void password(Activity a, String old, String p, String again) {
		type(a, R.id.old_password, old);
		type(a, R.id.new_password, p);
		type(a, R.id.confirm_password, again);
		click(a, R.id.btn_update);
	}

	@Test
	public void passwordChangeRightAndWrong() throws Exception {
		Activity a = open(ModifyPasswordActivity.class);
		// A mismatched confirmation is refused locally with a toast. A wrong old password is
		// answered by the platform with a dialog, and the right one finishes the screen and
		// changes the platform's password.
		password(a, "123456", "654321", "654320");
		assertEquals("两次输入的新密码不一致", toast());
		password(a, "000000", "654321", "654321");
		assertTrue(Host.waitFor(() -> dialog("原密码错误", false), 9000));
		password(a, "123456", "654321", "654321");
		assertTrue(Host.waitFor(a::isFinishing, 9000));
		assertEquals("654321", platform.state().password);
	}

	@Test
	public void gameListOpensTheRankingWhichStaysOffline() throws Exception {
		Activity list = open(SettingGameActivity.class);
		// Tapping the first game starts SettingGame1Activity; its intent is reused to build three
		// instances of that screen.
		shadowOf((ListView) list.findViewById(R.id.screen_list)).performItemClick(0);
		Intent i = shadowOf(list).getNextStartedActivity();
		Activity g = Robolectric.buildActivity(SettingGame1Activity.class, i).setup().get();
		// The fetched ranking fills tv_sun with 120, tv_best with 2 and the rating bar with 3.5.
		assertTrue(Host.waitFor(() -> "120".equals(text(g, R.id.tv_sun)), 9000));
		assertEquals("2", text(g, R.id.tv_best));
		assertEquals(3.5f, g.<RatingBar>findViewById(R.id.ratingbar).getRating(), 0);
		// With no login data, the screen shows only the relogin hint.
		BabyMainApplication.getInstance().setLoginData(null); // logged out: only the relogin hint
		Robolectric.buildActivity(SettingGame1Activity.class, i).setup();
		assertTrue(dialog(g.getString(R.string.relogin_hint), false));
		login();
		platform.state().gameRankings.get(0).getAsJsonObject().addProperty("mscore", 99);
		// With no active network, the new screen must keep showing 120 for 1.5 seconds instead of
		// fetching the changed ranking, and it toasts the network failure.
		shadowOf(g.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Activity off = Robolectric.buildActivity(SettingGame1Activity.class, i).setup().get();
		assertFalse(Host.waitFor(() -> !"120".equals(text(off, R.id.tv_sun)), 1500));
		assertEquals("网络连接失败，请检查网络", toast());
	}
}
