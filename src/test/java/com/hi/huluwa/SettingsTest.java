package com.hi.huluwa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hi.huluwa.activity.ContactActivity;
import com.hi.huluwa.activity.setting.SettingAnswer;
import com.hi.huluwa.activity.setting.SettingMqtt;
import com.hi.huluwa.activity.setting.SettingOptions;
import com.hi.huluwa.activity.setting.SettingWhiteList;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.http.MqttCallbackHandler;
import com.hi.huluwa.model.LoginRspDto;
import com.hi.huluwa.utils.JsonUtils;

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

import java.util.function.BooleanSupplier;

import platform.Host;
import platform.State;
import platform.WatchPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final String NO_CHANGE = "您的设置没有变化，请检查下哦。";
	private WatchPlatform platform;

	@Before
	public void setUp() throws Exception {
		platform = Host.startPlatform();
		Host.prepare();
		Host.login("13800138000", "123456");
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	private State st() {
		return platform.state();
	}

	private JsonObject saved(String key) {
		return st().configs.getAsJsonObject(key);
	}

	private static LoginRspDto login() {
		return BabyMainApplication.getInstance().getLoginData();
	}

	private static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean until(BooleanSupplier c) throws InterruptedException {
		return Host.waitFor(c, 10000);
	}

	/** The latest SweetAlertDialog's views: title, text, buttons. */
	private static ViewGroup sweet() {
		return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String sweetText() {
		return ((TextView) sweet().getChildAt(1)).getText().toString();
	}

	/** What MqttCallbackHandler does with a push from the stand-in. */
	private static void push(String action) throws Exception {
		new MqttCallbackHandler(RuntimeEnvironment.getApplication()).messageArrived("app13800138000",
				new MqttMessage(("{\"action\":\"" + action + "\"}").getBytes()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills the number dialog and confirms it; the toast it gave, or null. */
	private static String enter(String number, String name) {
		ShadowToast.reset();
		Dialog d = ShadowDialog.getLatestDialog();
		if (number != null) {
			((EditText) d.findViewById(R.id.editText)).setText(number);
		}
		((EditText) d.findViewById(R.id.editName)).setText(name);
		d.findViewById(R.id.confirm_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void answerSavesUpTo20sAndASecondEdit() throws Exception {
		SettingAnswer a = open(SettingAnswer.class);
		NumberPicker picker = a.findViewById(R.id.time_picker);
		assertEquals(10, picker.getValue());
		picker.setValue(20);
		click(a, R.id.btn_update);
		assertTrue(until(() -> saved("autoAnswer").get("time").getAsInt() == 20
				&& login().getConfigs().getAutoAnswer().getTime() == 20));
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		click(a, R.id.auto_answer);
		assertEquals(View.GONE, a.findViewById(R.id.time_layout).getVisibility());
		click(a, R.id.btn_update);
		assertTrue(until(() -> saved("autoAnswer").get("type").getAsInt() == 0
				&& login().getConfigs().getAutoAnswer().getType() == 0));
	}

	@Test
	public void optionsSaveOnlyAChange() throws Exception {
		SettingOptions o = open(SettingOptions.class);
		String help = ((TextView) o.findViewById(R.id.help_info)).getText().toString();
		for (int hint : new int[] { R.string.hint_keytone, R.string.hint_callreminder, R.string.hint_answer }) {
			assertTrue(help.contains(o.getString(hint)));
		}
		click(o, R.id.poweron_sms);
		click(o, R.id.keytone_switch);
		click(o, R.id.position_switch);
		click(o, R.id.btn_update);
		assertTrue(until(() -> saved("customsms").get("poweronoff").getAsInt() == 0
				&& "0".equals(st().configs.get("keyTone").getAsString()) && st().configs.get("callReminder").getAsInt() == 1
				&& login().getConfigs().getCustomsms().getPoweronoff() == 0 && "0".equals(login().getConfigs().getKeyTone())));
		click(o, R.id.btn_update);
		assertEquals(NO_CHANGE, sweetText());
		assertFalse(Host.waitFor(() -> st().pendingConfigs != null, 1500));
		click(o, R.id.poweron_sms);
		click(o, R.id.btn_update);
		assertTrue(until(() -> saved("customsms").get("poweronoff").getAsInt() == 1));
	}

	@Test
	public void optionsHideWhatTheMaskLacks() throws Exception {
		BabyMainApplication.getInstance().setLoginData(null);
		st().mask = "0701";
		Host.login("13800138000", "123456");
		SettingOptions o = open(SettingOptions.class);
		String help = ((TextView) o.findViewById(R.id.help_info)).getText().toString();
		for (int hint : new int[] { R.string.hint_keytone, R.string.hint_callreminder, R.string.hint_answer }) {
			assertFalse(help.contains(o.getString(hint)));
		}
		for (int layout : new int[] { R.id.layout_answer, R.id.layout_position, R.id.layout_keytone }) {
			assertEquals(View.GONE, o.findViewById(layout).getVisibility());
		}
		click(o, R.id.savepower_sms);
		click(o, R.id.btn_update);
		assertTrue(until(() -> saved("customsms").get("energysaving").getAsInt() == 1));
	}

	@Test
	public void mqttSwitchSentWhenChanged() throws Exception {
		SettingMqtt m = open(SettingMqtt.class);
		click(m, R.id.btn_update);
		assertEquals(NO_CHANGE, sweetText());
		assertFalse(Host.waitFor(() -> st().pendingPush != null, 1500));
		click(m, R.id.mqtt);
		click(m, R.id.btn_update);
		assertTrue(until(() -> st().terminalinfo.get("push").getAsInt() == 1 && login().getTerminalinfo().getPush() == 1));
		assertEquals("连接设置成功", ShadowToast.getTextOfLatestToast());
		// the "MQTT" push confirms while the poll still waits
		click(m, R.id.mqtt);
		JsonUtils.mJsonContent = null;
		click(m, R.id.btn_update);
		assertTrue(until(() -> JsonUtils.mJsonContent != null));
		ShadowToast.reset();
		push("MQTT");
		assertEquals("连接设置成功", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, login().getTerminalinfo().getPush());
		assertFalse(Host.waitFor(() -> st().pendingPush == null, 2000));
	}

	@Test
	public void whiteListEditsAndSyncs() throws Exception {
		SettingWhiteList w = open(SettingWhiteList.class);
		ListView shown = w.findViewById(R.id.listview), edit = w.findViewById(R.id.listview2);
		click(w, R.id.btn_add);
		click(w, R.id.btn_add_number);
		assertNull(enter("13300133000", "外公"));
		// edit the first entry keeping its number
		edit.performItemClick(edit.getChildAt(0), 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.xiugai).performClick();
		assertNull(enter(null, "姥爷"));
		// delete the second row
		((ViewGroup) edit.getChildAt(1)).getChildAt(1).performClick();
		((ViewGroup) sweet().getChildAt(2)).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(w, R.id.btn_add_contact);
		Intent pick = shadowOf(w).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("number", "13200132000").putExtra("name", "舅舅"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, edit.getCount());
		click(w, R.id.btn_ok);
		click(w, R.id.btn_sync);
		String want = "[{\"name\":\"姥爷\",\"number\":\"13600136000\"},{\"name\":\"外公\",\"number\":\"13300133000\"},"
				+ "{\"name\":\"舅舅\",\"number\":\"13200132000\"}]";
		assertTrue(until(() -> want.equals(saved("allowcalls").get("allowInfo").toString())
				&& login().getConfigs().getAllowcalls().getAllowInfo().size() == 3));
		assertEquals(3, shown.getCount());
		push("allow");
		assertEquals(w.getString(R.string.data_update), sweetText());
	}

	@Test
	public void whiteListRefusesBadEntries() throws Exception {
		SettingWhiteList w = open(SettingWhiteList.class);
		click(w, R.id.btn_add);
		String[][] bad = { { "", R.string.number_null + "" }, { "12ab", R.string.number_allow_fomat_err + "" },
				{ "13500135000", R.string.number_again + "" } };
		for (String[] b : bad) {
			click(w, R.id.btn_add_number);
			assertEquals(w.getString(Integer.parseInt(b[1])), enter(b[0], ""));
		}
		click(w, R.id.btn_add_number);
		assertEquals(w.getString(R.string.input_anjian_err), enter("110", "a@b"));
		// editing an entry to another entry's number
		ListView edit = w.findViewById(R.id.listview2);
		edit.performItemClick(edit.getChildAt(0), 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.xiugai).performClick();
		assertEquals(w.getString(R.string.number_again), enter("13500135000", ""));
		for (int i = 0; i < 8; i++) {
			click(w, R.id.btn_add_number);
			assertNull(enter("1370000000" + i, ""));
		}
		click(w, R.id.btn_add_number);
		assertEquals(w.getString(R.string.data_max_error), enter("10086", ""));
		assertEquals(10, edit.getCount());
	}

	@Test
	public void refusedSettingRollsBack() throws Exception {
		SettingWhiteList w = open(SettingWhiteList.class);
		ListView shown = w.findViewById(R.id.listview), edit = w.findViewById(R.id.listview2);
		click(w, R.id.btn_add);
		((ViewGroup) edit.getChildAt(0)).getChildAt(1).performClick();
		((ViewGroup) sweet().getChildAt(2)).getChildAt(1).performClick();
		click(w, R.id.btn_ok);
		click(w, R.id.btn_sync);
		assertTrue(until(() -> st().pendingConfigs != null));
		synchronized (platform) {
			st().pendingConfigs = null;
		}
		assertTrue(until(() -> "没有待执行的设置".equals(sweetText())));
		assertEquals(2, BabyMainApplication.getInstance().getTempSettingData().getAllowcalls().getAllowInfo().size());
		assertEquals(2, shown.getCount());
		click(w, R.id.btn_add);
		assertEquals(2, edit.getCount());
	}

	@Test
	public void demoSendsNothing() throws Exception {
		BabyMainApplication.getInstance().setDemo(true);
		SettingAnswer a = open(SettingAnswer.class);
		((NumberPicker) a.findViewById(R.id.time_picker)).setValue(20);
		click(a, R.id.btn_update);
		SettingOptions o = open(SettingOptions.class);
		click(o, R.id.poweron_sms);
		click(o, R.id.btn_update);
		SettingMqtt m = open(SettingMqtt.class);
		click(m, R.id.mqtt);
		click(m, R.id.btn_update);
		BabyMainApplication.getInstance().getTempSettingData().getAllowcalls().setType(1);
		click(open(SettingWhiteList.class), R.id.btn_sync);
		assertFalse(Host.waitFor(() -> st().pendingConfigs != null || st().pendingPush != null, 2000));
	}
}
