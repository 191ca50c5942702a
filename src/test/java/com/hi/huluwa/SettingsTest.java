/*
 * Drives the answer, options, MQTT and white-list settings screens against a running platform.
 * Each test opens a screen after login, clicks its views and then polls until the platform's State
 * and the app's login data both show the expected values. Helpers read the latest SweetAlertDialog
 * by child position, fill the number dialog, and replay push messages through MqttCallbackHandler,
 * which is how a screen learns that a change was confirmed. Tests read pendingConfigs and
 * pendingPush on State to see whether a request reached the platform, so a screen that must send
 * nothing is checked by these fields staying null.
 */
package com.hi.huluwa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.gson.JsonObject;
import com.hi.huluwa.activity.ContactActivity;
import com.hi.huluwa.activity.setting.*;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.http.MqttCallbackHandler;
import com.hi.huluwa.model.LoginRspDto;
import com.hi.huluwa.sweetalert.SweetAlertDialog;
import com.hi.huluwa.utils.JsonUtils;
import com.hi.huluwa.widget.MySlipSwitch;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import platform.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The exact message a screen shows when update is pressed with nothing changed; it is compared
	 * against the sweet dialog's text.
	 */
	private static final String NO_CHANGE = "您的设置没有变化，请检查下哦。";
	private WatchPlatform platform;
	/**
	 * Live platform state, read by the polls from the test thread; refusedSettingRollsBack locks
	 * on platform before writing to it.
	 */
	private State st;

	@Before
	public void setUp() throws Exception {
		platform = Host.startPlatform();
		Host.prepare();
		// Every test starts logged in; tests that need other login data clear it and log in again.
		Host.login("13800138000", "123456");
		st = platform.state();
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	private JsonObject saved(String key) {
		// Reads the platform's stored copy of a config, so a test can check both sides of a save:
		// this copy and the app's login data.
		return st.configs.getAsJsonObject(key);
	}

	private static LoginRspDto login() {
		return BabyMainApplication.getInstance().getLoginData();
	}

	private static <T extends Activity> T open(Class<T> c) {
		// setup drives create, start and resume, so the screen is live and its views exist before
		// any click.
		return Robolectric.buildActivity(c).setup().get();
	}

	private static void click(View v) {
		v.performClick();
		// Idling the main looper runs the work the click posted, so dialogs and toasts already
		// exist when the next step looks for them.
		ShadowLooper.idleMainLooper();
	}

	private static void click(Activity a, int... ids) {
		for (int id : ids) {
			click(a.findViewById(id));
		}
	}

	private static boolean until(BooleanSupplier c) throws Exception {
		// Polls for up to 10 s and returns whether the condition came true, so callers assert on
		// the result.
		return Host.waitFor(c, 10000);
	}

	private static ViewGroup sweet() {
		// The sweet dialog's root is the first child of the window's content frame; the helpers
		// below rely on child 1 being the message and child 2 holding the buttons, with confirm
		// second.
		return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String sweetText() {
		// The empty-string prefix turns a null text into "null" instead of throwing.
		return "" + ((TextView) sweet().getChildAt(1)).getText();
	}

	private static void sweetConfirm() {
		click(((ViewGroup) sweet().getChildAt(2)).getChildAt(1));
	}

	/** A push as MqttCallbackHandler gets it. */
	private static void push(String action) throws Exception {
		// Only the action field is set, so push("allow") delivers {"action":"allow"} on the app's
		// topic.
		new MqttCallbackHandler(RuntimeEnvironment.getApplication()).messageArrived("app13800138000",
				new MqttMessage(("{\"action\":\"" + action + "\"}").getBytes()));
		ShadowLooper.idleMainLooper();
	}

	private static void editRow(ListView edit, int row) {
		// The item click opens a popup, and its edit entry opens the number dialog that enter then
		// fills.
		edit.performItemClick(edit.getChildAt(row), row, row);
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.xiugai));
	}

	/** Fills the number dialog; its toast. */
	private static String enter(String number, String name) {
		// Resetting first keeps a toast from an earlier step from being returned; null then means
		// no toast, which the tests read as the entry being accepted.
		ShadowToast.reset();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText)).setText(number);
		((EditText) d.findViewById(R.id.editName)).setText(name);
		click(d.findViewById(R.id.confirm_button));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void answerSavesUpTo20sThenASecondEdit() throws Exception {
		SettingAnswer a = open(SettingAnswer.class);
		NumberPicker picker = a.findViewById(R.id.time_picker);
		// The picker starts at 10 from the initial login data.
		assertEquals(10, picker.getValue());
		picker.setValue(20);
		click(a, R.id.btn_update);
		// The poll succeeds only once both the platform's saved copy and the app's login data
		// reach 20.
		assertTrue(until(() -> saved("autoAnswer").get("time").getAsInt() == 20
				&& login().getConfigs().getAutoAnswer().getTime() == 20));
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		// a second edit is sent; the "setting" push confirms it
		JsonUtils.mJsonContent = null;
		click(a, R.id.auto_answer, R.id.btn_update);
		assertTrue(until(() -> JsonUtils.mJsonContent != null));
		// The toggle sends type 0; the test reads it from pendingConfigs and checks the app's
		// login data only after the push.
		assertEquals(0, st.pendingConfigs.getAsJsonObject("autoAnswer").get("type").getAsInt());
		push("setting");
		assertEquals(0, login().getConfigs().getAutoAnswer().getType());
	}

	@Test
	public void answerWithoutSettingsShowsBothOff() throws Exception {
		BabyMainApplication.getInstance().setLoginData(null);
		SettingAnswer a = open(SettingAnswer.class);
		assertFalse(((MySlipSwitch) a.findViewById(R.id.feel_answer)).getSwitchState());
		assertFalse(((MySlipSwitch) a.findViewById(R.id.auto_answer)).getSwitchState());
	}

	@Test
	public void optionsSaveOnlyAChange() throws Exception {
		SettingOptions o = open(SettingOptions.class);
		// Three switches are flipped, then a single update sends all of them together.
		click(o, R.id.poweron_sms, R.id.keytone_switch, R.id.position_switch, R.id.btn_update);
		assertTrue(until(() -> saved("customsms").get("poweronoff").getAsInt() == 0
				&& st.configs.get("keyTone").getAsString().equals("0") && st.configs.get("callReminder").getAsInt() == 1
				&& login().getConfigs().getCustomsms().getPoweronoff() == 0 && login().getConfigs().getCallReminder() == 1));
		// A second update with the values unchanged must show the no-change dialog and send
		// nothing, which is checked by pendingConfigs staying null for 1.5 s.
		click(o, R.id.btn_update);
		assertEquals(NO_CHANGE, sweetText());
		assertFalse(Host.waitFor(() -> st.pendingConfigs != null, 1500));
		// Flipping poweron_sms back to 1 shows that a later real change is still sent after a
		// no-change attempt.
		click(o, R.id.poweron_sms, R.id.btn_update);
		assertTrue(until(() -> saved("customsms").get("poweronoff").getAsInt() == 1));
		// stopped, started again and destroyed: no receiver of the screen is left registered
		long n = optionsReceivers();
		// Going through restart and a second pause and stop makes a receiver registered twice, or
		// in an unmatched callback, show up as a leftover.
		Robolectric.buildActivity(SettingOptions.class).setup().pause().stop().restart().resume().pause().stop().destroy();
		assertEquals(n, optionsReceivers());
	}

	private static long optionsReceivers() {
		// Counts the registered receivers of the screen's MessageReceiver type across the whole
		// application.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.broadcastReceiver instanceof SettingOptions.MessageReceiver).count();
	}

	@Test
	public void optionsFollowTheMask() throws Exception {
		// Clearing the login data makes the next login reload it with the mask set on State.
		BabyMainApplication.getInstance().setLoginData(null);
		// With this mask, the keytone, position and answer rows are hidden and their lines are
		// left out of the help text.
		st.mask = "0701";
		Host.login("13800138000", "123456");
		SettingOptions o = open(SettingOptions.class);
		String help = ((TextView) o.findViewById(R.id.help_info)).getText().toString();
		assertTrue(help.startsWith(o.getString(R.string.hint_alarmsms)));
		assertFalse(help.contains("按键音") || help.contains("通话提醒") || help.contains("接听选项"));
		for (int id : new int[] { R.id.layout_keytone, R.id.layout_position, R.id.layout_answer }) {
			assertEquals(View.GONE, o.findViewById(id).getVisibility());
		}
	}

	@Test
	public void mqttSwitchSentWhenChanged() throws Exception {
		SettingMqtt m = open(SettingMqtt.class);
		// Update with the switch unchanged sends nothing, which is checked through pendingPush.
		click(m, R.id.btn_update);
		assertEquals(NO_CHANGE, sweetText());
		assertFalse(Host.waitFor(() -> st.pendingPush != null, 1500));
		click(m, R.id.mqtt, R.id.btn_update);
		// Both the platform's terminal info and the login data must show the new value 1.
		assertTrue(until(() -> st.terminalinfo.get("push").getAsInt() == 1 && login().getTerminalinfo().getPush() == 1));
		assertEquals("连接设置成功", ShadowToast.getTextOfLatestToast());
		// the "MQTT" push confirms before the poll
		JsonUtils.mJsonContent = null;
		click(m, R.id.mqtt, R.id.btn_update);
		assertTrue(until(() -> JsonUtils.mJsonContent != null));
		ShadowToast.reset();
		// Here the confirming push arrives before the screen's poll does; it must close the
		// progress dialog, show the success toast and set the login data to 0.
		push("MQTT");
		assertEquals("连接设置成功", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, login().getTerminalinfo().getPush());
	}

	@Test
	public void whiteListEditsAndSyncs() throws Exception {
		SettingWhiteList w = open(SettingWhiteList.class);
		ListView edit = w.findViewById(R.id.listview2);
		// btn_add enters edit mode and btn_add_number opens the number dialog.
		click(w, R.id.btn_add, R.id.btn_add_number);
		assertNull(enter("13300133000", "外公"));
		editRow(edit, 0);
		assertNull(enter("13600136000", "姥爷"));
		// Child 1 of a row is its delete button. Starting from two entries, the add makes three,
		// row 0 is edited in place and row 1 is deleted, which leaves two.
		click(((ViewGroup) edit.getChildAt(1)).getChildAt(1));
		sweetConfirm();
		assertEquals(2, edit.getCount());
		click(w, R.id.btn_add_contact);
		// The contact button starts ContactActivity for a result, and receiveResult hands back a
		// number and a name as that screen's reply.
		Intent pick = shadowOf(w).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("number", "13200132000").putExtra("name", "舅舅"));
		// btn_ok leaves edit mode and btn_sync sends the list.
		click(w, R.id.btn_ok, R.id.btn_sync);
		// The order is the edited row, then the added number, then the contact's entry.
		String want = "[{\"name\":\"姥爷\",\"number\":\"13600136000\"},{\"name\":\"外公\",\"number\":\"13300133000\"},"
				+ "{\"name\":\"舅舅\",\"number\":\"13200132000\"}]";
		assertTrue(until(() -> want.equals(saved("allowcalls").get("allowInfo").toString())
				&& login().getConfigs().getAllowcalls().getAllowInfo().size() == 3));
		// The allow push makes the screen show the data-updated message.
		push("allow");
		assertEquals(w.getString(R.string.data_update), sweetText());
		// a second edit after the save is sent too
		click(w, R.id.btn_add, R.id.allow_all, R.id.btn_ok, R.id.btn_sync);
		assertTrue(until(() -> saved("allowcalls").get("type").getAsInt() == 0));
	}

	@Test
	public void whiteListRefusesBadEntries() throws Exception {
		SettingWhiteList w = open(SettingWhiteList.class);
		click(w, R.id.btn_add);
		// Each number pairs with the error at the same index: an empty number, non-digits, a
		// number already listed, and a short number. The name is the same for all four, so only
		// the number decides the error.
		String[] numbers = { "", "12ab", "13500135000", "110" };
		int[] errors = { R.string.number_null, R.string.number_allow_fomat_err, R.string.number_again,
				R.string.input_anjian_err };
		for (int i = 0; i < 4; i++) {
			click(w, R.id.btn_add_number);
			assertEquals(w.getString(errors[i]), enter(numbers[i], "a@b"));
		}
		// Editing row 0 to a number that another row already holds is refused as well.
		editRow(w.findViewById(R.id.listview2), 0);
		assertEquals(w.getString(R.string.number_again), enter("13500135000", ""));
		// With the two starting entries, eight more fill the list to ten, and the next add is
		// refused with data_max_error.
		for (int i = 0; i < 8; i++) {
			click(w, R.id.btn_add_number);
			assertNull(enter("1370000000" + i, ""));
		}
		click(w, R.id.btn_add_number);
		assertEquals(w.getString(R.string.data_max_error), enter("10086", ""));
	}

	@Test
	public void refusedSettingRollsBack() throws Exception {
		SettingWhiteList w = open(SettingWhiteList.class);
		ListView edit = w.findViewById(R.id.listview2);
		click(w, R.id.btn_add);
		// Deletes the first of the two starting entries before syncing.
		click(((ViewGroup) edit.getChildAt(0)).getChildAt(1));
		sweetConfirm();
		click(w, R.id.btn_ok, R.id.btn_sync);
		assertTrue(until(() -> st.pendingConfigs != null));
		synchronized (platform) {
			// With pendingConfigs cleared there is nothing left to confirm, so the screen's check
			// gets the no-pending-setting reply.
			st.pendingConfigs = null;
		}
		assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog));
		assertEquals("没有待执行的设置", sweetText());
		// After the refusal, the temporary data, the shown list and the edit list all go back to
		// two entries.
		assertEquals(2, BabyMainApplication.getInstance().getTempSettingData().getAllowcalls().getAllowInfo().size());
		assertEquals(2, ((ListView) w.findViewById(R.id.listview)).getCount());
		assertEquals(2, edit.getCount());
	}

	@Test
	public void demoSendsNothing() throws Exception {
		// In demo mode no screen may send anything; the final wait checks that neither pending
		// field is set within 2 s.
		BabyMainApplication.getInstance().setDemo(true);
		SettingAnswer a = open(SettingAnswer.class);
		((NumberPicker) a.findViewById(R.id.time_picker)).setValue(20);
		click(a, R.id.btn_update);
		click(open(SettingOptions.class), R.id.poweron_sms, R.id.btn_update);
		click(open(SettingMqtt.class), R.id.mqtt, R.id.btn_update);
		// Setting the type on the temporary data gives the white list a change, so its sync has
		// something to send.
		BabyMainApplication.getInstance().getTempSettingData().getAllowcalls().setType(1);
		click(open(SettingWhiteList.class), R.id.btn_sync);
		assertFalse(Host.waitFor(() -> st.pendingConfigs != null || st.pendingPush != null, 2000));
	}
}
