/*
 * Robolectric tests of the SettingCall screen against a WatchPlatform that Host starts fresh for
 * each test. Each test logs in, types a number into the call field and presses the update button,
 * then checks the platform's recorded state, the toasts, dialogs and popups, and the rows in the
 * call-history content provider. Host.waitFor, given a timeout in milliseconds, is used wherever
 * the platform's answer arrives asynchronously. The static MQTT client in BabyMainApplication is
 * unregistered after every test so that the next test starts without it.
 */
package com.hi.huluwa;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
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
import com.hi.huluwa.provider.LocationDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import platform.Host;
import platform.WatchPlatform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * The history checks expect the calls made right after open to be stored under WATCH, and
	 * OTHER becomes the current watch only through Utils.setCurrentBabyAddr.
	 */
	private static final String WATCH = "13912345678", OTHER = "13987654321";
	private final Application app = RuntimeEnvironment.getApplication();
	private WatchPlatform platform;

	@Before
	public void setUp() throws Exception {
		// A new platform for every test, so the state that one test changes cannot reach the next.
		platform = Host.startPlatform();
		Host.prepare();
	}

	@After
	public void tearDown() {
		// the client is static: the next run must not use this one
		if (BabyMainApplication.client != null) {
			BabyMainApplication.client.unregisterResources();
			BabyMainApplication.client = null;
		}
		platform.stop();
	}

	/** Logs in, the watch asleep now or not (the stand-in's sleep period), and opens the screen. */
	private ActivityController<SettingCall> open(boolean asleep) throws Exception {
		// The sleeps array is written in every case, so a test that is not asleep replaces any
		// sleep periods with an empty array.
		JsonArray sleeps = new JsonArray();
		if (asleep) {
			JsonObject s = new JsonObject();
			// Example: at 14:30:12 the period runs from "13:30" to "15:30"; substring(0, 5) keeps
			// only HH:mm.
			s.addProperty("starttime", LocalTime.now().minusHours(1).toString().substring(0, 5));
			s.addProperty("endtime", LocalTime.now().plusHours(1).toString().substring(0, 5));
			sleeps.add(s);
		}
		synchronized (platform) {
			platform.state().configs.add("sleeps", sleeps);
		}
		assertNotNull(Host.login("13800138000", "123456"));
		return Robolectric.buildActivity(SettingCall.class).setup();
	}

	private static EditText field(Activity a) {
		return (EditText) a.findViewById(R.id.call_number);
	}

	/**
	 * Every number check and every send in these tests goes through this helper, just as a user
	 * tap would.
	 */
	private static void call(Activity a, String number) {
		field(a).setText(number);
		a.findViewById(R.id.btn_update).performClick();
	}

	/** The numbers stored for a watch, in the provider's order. */
	private List<String> history(String watch) {
		List<String> list = new ArrayList<>();
		// Filters by current_num and passes a null sort order, so the list comes in the provider's
		// default order, which the newest-first test depends on.
		try (Cursor c = app.getContentResolver().query(LocationDB.CallHistoryColumns.CallHistory_URI,
				new String[] { "history_num" }, "current_num=?", new String[] { watch }, null)) {
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
		}
		return list;
	}

	private static boolean shows(View v, String text) {
		// Searches the view tree depth first for a TextView whose text is exactly the given
		// string; since Button extends TextView, button labels match as well.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void watchCallsTheNumberAndTheResultIsShown() throws Exception {
		ActivityController<SettingCall> c = open(false);
		// the started NetworkMonitor connects and subscribes (MqttActionListener logs it) on the network change
		Host.startNetworkMonitor();
		// Waits up to 20 s for "SUBSCRIBE ok" under the tag "Baby", the default tag of LogUtil,
		// before making the call.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Host.waitFor(() -> ShadowLog.getLogsForTag("Baby").stream()
				.anyMatch(l -> l.msg.contains("SUBSCRIBE ok")), 20000));

		call(c.get(), "13600136000");
		// On success the screen finishes itself, so the test waits on isFinishing rather than on a
		// fixed delay.
		assertTrue(Host.waitFor(c.get()::isFinishing, 10000));
		assertEquals("13600136000", platform.state().lastCallNumber);
		assertEquals(app.getString(R.string.call_open_success), ShadowToast.getTextOfLatestToast());
		// The first screen is destroyed before a second one is built.
		c.pause().stop().destroy();

		// watch offline: ERROR keeps the screen, with the hint; the field holds the last number
		platform.state().watchOnline = false;
		// The new screen's field already holds the number sent last.
		SettingCall again = Robolectric.buildActivity(SettingCall.class).setup().get();
		assertEquals("13600136000", field(again).getText().toString());
		again.findViewById(R.id.btn_update).performClick();
		String hint = app.getString(R.string.call_open_failure);
		// The failure hint appears in a dialog, not a toast, so the test searches the latest
		// dialog's decor view for the text.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), hint), 10000));
		assertFalse(again.isFinishing());
	}

	@Test
	public void historyKeepsEachNumberOncePerWatchNewestFirst() throws Exception {
		ActivityController<SettingCall> c = open(false);
		// Calling 13600136000 twice should leave a single row, so the expected order is
		// [13600136000, 10086], with the newest call first.
		call(c.get(), "13600136000");
		call(c.get(), "10086");
		call(c.get(), "13600136000");
		c.pause().stop().destroy();
		Utils.setCurrentBabyAddr(app, OTHER);
		SettingCall other = Robolectric.buildActivity(SettingCall.class).setup().get();
		// The other watch has no history yet, so its field is empty and its arrow is hidden.
		assertEquals("", field(other).getText().toString());
		assertEquals(View.GONE, other.findViewById(R.id.ib_down_arrow).getVisibility());
		call(other, "110");
		assertEquals(Arrays.asList("13600136000", "10086"), history(WATCH));
		assertEquals(Arrays.asList("110"), history(OTHER));

		// the drop-down of the first watch: pick a row, then delete rows until the arrow goes
		Utils.setCurrentBabyAddr(app, WATCH);
		SettingCall s = Robolectric.buildActivity(SettingCall.class).setup().get();
		View arrow = s.findViewById(R.id.ib_down_arrow);
		assertEquals(View.VISIBLE, arrow.getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.call_history_text).getVisibility());
		arrow.performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView();
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 holds the older number, 10086.
		assertEquals("10086", list.getAdapter().getItem(1));
		// Picking a row copies its number into the field and closes the popup.
		list.performItemClick(null, 1, 1);
		assertEquals("10086", field(s).getText().toString());
		assertFalse(popup.isShowing());
		arrow.performClick();
		popup = shadowOf(app).getLatestPopupWindow();
		list = (ListView) popup.getContentView();
		((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1).performClick();
		assertEquals(Arrays.asList("10086"), history(WATCH));
		assertEquals(View.VISIBLE, arrow.getVisibility());
		((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1).performClick();
		assertEquals(0, history(WATCH).size());
		assertEquals(View.GONE, arrow.getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.call_history_text).getVisibility());
		assertFalse(popup.isShowing());
		// Deleting rows for WATCH leaves the rows of the other watch untouched.
		assertEquals(Arrays.asList("110"), history(OTHER));
	}

	@Test
	public void checksRunInOrderAndDemoSendsNothing() throws Exception {
		SettingCall s = open(true).get();
		// The checks run in a fixed order: an empty number, then a badly formed number, then a
		// valid number while the watch is asleep, and none of them stores any history.
		call(s, "");
		assertEquals(app.getString(R.string.data_invalidate), ShadowToast.getTextOfLatestToast());
		call(s, "12ab");
		assertEquals(app.getString(R.string.number_call_fomat_err), ShadowToast.getTextOfLatestToast());
		call(s, "13600136000");
		assertEquals(app.getString(R.string.terminal_in_sleep), ShadowToast.getTextOfLatestToast());
		assertEquals(0, history(WATCH).size());

		// Clears the sleep periods in the app's own temp settings, not on the platform, so the
		// next call passes the sleep check.
		BabyMainApplication.getInstance().getTempSettingData().getSleeps().clear();
		BabyMainApplication.getInstance().setDemo(true);
		call(s, "13600136000");
		// In demo mode nothing should reach the platform, so this wait is expected to time out
		// after 1 s.
		assertFalse(Host.waitFor(() -> platform.state().lastCallNumber != null, 1000));
		assertEquals(0, history(WATCH).size());
		BabyMainApplication.getInstance().setDemo(false);
		call(s, "13600136000");
		assertTrue(Host.waitFor(() -> "13600136000".equals(platform.state().lastCallNumber), 10000));
	}

	/** The system contacts' legacy phone list, which the picker's result points into. */
	public static class Phones extends ContentProvider {
		/**
		 * Only query does anything here, and it returns the same single row for any Uri.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "number" });
			c.addRow(new Object[] { 1, "+86 137 0013 7000" });
			return c;
		}
	}

	@Test
	public void pickedContactKeepsItsNumberWithoutPrefixAndSpaces() throws Exception {
		Robolectric.setupContentProvider(Phones.class, "contacts");
		// A first call stores the number that the next screen then shows.
		call(open(false).get(), "13600136000");
		ActivityController<SettingCall> c = Robolectric.buildActivity(SettingCall.class).setup();
		assertEquals("13600136000", field(c.get()).getText().toString());
		c.get().findViewById(R.id.select_people).performClick();
		Intent pick = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("vnd.android.cursor.dir/phone", pick.getType());
		// back from the picker: start, the result, then resume
		c.pause().stop().restart();
		shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://contacts/phones/1")));
		c.resume();
		// "+86 137 0013 7000" is expected to become 13700137000, without its "+86" prefix or its
		// spaces.
		assertEquals("13700137000", field(c.get()).getText().toString());
	}
}
