/*
 * Edits a set of device options. The power-on/off, low-power and power-saving SMS switches are
 * always shown, while the answer options, call reminder and key tone appear only where
 * FunctionMask reports support. Values move between the widgets, a working copy from
 * getTempSettingData, and the committed configs in getLoginData().getConfigs(). initTableLayout
 * copies the working copy into the widgets, and updateData copies the widgets back before
 * sendSettingData. settingCheck reports whether the working copy differs from the configs. On
 * success the working copy is committed, on failure the configs are copied back over it, and both
 * paths post message 29 so the widgets are redrawn from the working copy.
 */
package com.hi.huluwa.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.model.LoginTerminalConfJson;
import com.hi.huluwa.model.TerminalAutoAnswerCall;
import com.hi.huluwa.model.TerminalConfCustomSMS;
import com.hi.huluwa.utils.FunctionMask;
import com.hi.huluwa.utils.StringUtil;
import com.hi.huluwa.widget.MySlipSwitch;

public class SettingOptions extends BaseUIActivity {

	private MySlipSwitch powerSMS, lowPowerSMS, savePowerSMS, feelAnswerSwitch;
	private MySlipSwitch autoAnswerSwitch, locationSwitch, keyToneSwitch;
	private MessageReceiver mPushMessageReceiver;
	private NumberPicker timePicker;
	private RelativeLayout timeLayout;
	private int gSensorAnswerCall, callReminder;
	private TerminalAutoAnswerCall autoAnswer;
	private TerminalConfCustomSMS customsms;
	private String keyTone;
	/**
	 * Sixteen labels for picker values 5 to 20. NumberPicker shows the entry at index value minus
	 * minimum, so a value of 12 shows the entry at index 7.
	 */
	String[] timeArray = new String[] { "5秒", "6秒", "7秒", "8秒", "9秒", "10秒", "11秒", "12秒", "13秒", "14秒", "15秒",
			"16秒", "17秒", "18秒", "19秒", "20秒" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setBabyData(this);
		this.addToMainContainer(R.layout.setting_options);
		setTitle(R.string.title_options);

		setHelpInfo();
		initview();
		mPushMessageReceiver = new MessageReceiver();
	}

	/**
	 * The help text grows with the supported features; the alarm-SMS, power-saving and save hints
	 * are always included.
	 */
	private void setHelpInfo() {
		String optionsString = getString(R.string.hint_alarmsms);
		optionsString += getString(R.string.hint_savepower);
		if (FunctionMask.isSupportKeyTone(this)) {
			optionsString += getString(R.string.hint_keytone);
		}
		if (FunctionMask.isSupportLocation(this)) {
			optionsString += getString(R.string.hint_callreminder);
		}
		if (FunctionMask.isSupportAnswerOption(this)) {
			optionsString += getString(R.string.hint_answer);
		}
		optionsString += getString(R.string.hint_save);
		setHelpInfo(optionsString);
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("custom_sms");
		pushfilter.addAction("setting");
		pushfilter.addAction("answer_option");
		pushfilter.addAction("saving_power");
		// From Android 13 the receiver is registered as not exported, so broadcasts from other
		// apps cannot reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mPushMessageReceiver, pushfilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPushMessageReceiver, pushfilter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mPushMessageReceiver);
	}

	private void initview() {

		LinearLayout layoutAnswer = (LinearLayout) findViewById(R.id.layout_answer);
		LinearLayout layoutPosition = (LinearLayout) findViewById(R.id.layout_position);
		LinearLayout layoutKeyTone = (LinearLayout) findViewById(R.id.layout_keytone);

		// answer options
		if (FunctionMask.isSupportAnswerOption(this)) {
			layoutAnswer.setVisibility(View.VISIBLE);
			feelAnswerSwitch = (MySlipSwitch) findViewById(R.id.feel_answer);
			autoAnswerSwitch = (MySlipSwitch) findViewById(R.id.auto_answer);
			feelAnswerSwitch.setImageResource(R.drawable.switch_bkg_switch,
					R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
			// The on state is only a default. initTableLayout replaces it from the working copy;
			// when there is no working copy, the three SMS switches are turned off and the
			// optional switches stay on.
			feelAnswerSwitch.setSwitchState(true);
			autoAnswerSwitch.setImageResource(R.drawable.switch_bkg_switch,
					R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
			autoAnswerSwitch.setSwitchState(true);

			timePicker = (NumberPicker) findViewById(R.id.time_picker);
			timeLayout = (RelativeLayout) findViewById(R.id.time_layout);
			timePicker.setDisplayedValues(timeArray);
			// A minimum of 5 and a maximum of 20 give exactly the 16 entries of timeArray, so the
			// picker value is the number of seconds itself.
			timePicker.setMinValue(5);
			timePicker.setMaxValue(20);
			timePicker.setValue(5);
		} else {
			layoutAnswer.setVisibility(View.GONE);
		}

		// location
		if (FunctionMask.isSupportLocation(this)) {
			layoutPosition.setVisibility(View.VISIBLE);
			locationSwitch = (MySlipSwitch) findViewById(R.id.position_switch);
			locationSwitch.setImageResource(R.drawable.switch_bkg_switch,
					R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
			locationSwitch.setSwitchState(true);
		} else {
			layoutPosition.setVisibility(View.GONE);
		}

		// keytone
		if (FunctionMask.isSupportKeyTone(this)) {
			layoutKeyTone.setVisibility(View.VISIBLE);
			keyToneSwitch = (MySlipSwitch) findViewById(R.id.keytone_switch);
			keyToneSwitch.setImageResource(R.drawable.switch_bkg_switch,
					R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
			keyToneSwitch.setSwitchState(true);
		} else {
			layoutKeyTone.setVisibility(View.GONE);
		}

		// sms
		powerSMS = (MySlipSwitch) findViewById(R.id.poweron_sms);
		powerSMS.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		powerSMS.setSwitchState(true);
		lowPowerSMS = (MySlipSwitch) findViewById(R.id.lowpower_sms);
		lowPowerSMS.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		lowPowerSMS.setSwitchState(true);
		// power saving
		savePowerSMS = (MySlipSwitch) findViewById(R.id.savepower_sms);
		savePowerSMS.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		savePowerSMS.setSwitchState(true);
		initTableLayout();
		setListener();
	}

	private void initTableLayout() {

		// These start false so that, with no working copy, the three SMS switches end up off.
		Boolean poweron_bool = false, lowpower_bool = false, gAnswer_bool = false, autoAnswer_bool = false, savepower_bool = false;

		if (null != getTempSettingData()) {

			customsms = getTempSettingData().getCustomsms();
			// Any non-zero flag shows as on. For example, a stored lowpower of 2 shows on, and
			// updateData would later write it back as 1.
			poweron_bool = customsms.getPoweronoff() == 0 ? false : true;
			lowpower_bool = customsms.getLowpower() == 0 ? false : true;
			savepower_bool = customsms.getEnergysaving() == 0 ? false : true;

			if (FunctionMask.isSupportAnswerOption(this)) {
				gSensorAnswerCall = getTempSettingData().getgSensorAnswerCall();
				gAnswer_bool = gSensorAnswerCall == 0 ? false : true;
				autoAnswer = getTempSettingData().getAutoAnswer();
				// autoAnswer and customsms are kept as fields and changed in place by updateData,
				// so they are loaded here first.
				autoAnswer_bool = autoAnswer.getType() == 0 ? false : true;
				feelAnswerSwitch.setSwitchState(gAnswer_bool);
				autoAnswerSwitch.setSwitchState(autoAnswer_bool);
				// The seconds row is visible only while auto-answer is on, the same rule the
				// autoAnswerSwitch listener keeps.
				if (!autoAnswer_bool) {
					timeLayout.setVisibility(View.GONE);
				} else {
					timeLayout.setVisibility(View.VISIBLE);
				}
				int time = getTempSettingData().getAutoAnswer().getTime();
				// A stored time of 0 is shown as 5, the picker's lowest value, and a later save
				// would store 5.
				time = time == 0 ? 5 : time;
				timePicker.setValue(time);
			}

			if (FunctionMask.isSupportLocation(this)) {
				callReminder = getTempSettingData().getCallReminder();
				boolean bCallReminder = callReminder == 0 ? false : true;
				locationSwitch.setSwitchState(bCallReminder);
			}

			if (FunctionMask.isSupportKeyTone(this)) {
				keyTone = getTempSettingData().getKeyTone();
				// Key tone reads as off only for the string "0"; updateData writes back "1" or
				// "0".
				boolean bKeyTone = StringUtil.equals(keyTone, "0") ? false : true;
				keyToneSwitch.setSwitchState(bKeyTone);
			}
		}
		powerSMS.setSwitchState(poweron_bool);
		lowPowerSMS.setSwitchState(lowpower_bool);
		savePowerSMS.setSwitchState(savepower_bool);
	}

	public void setListener() {

		// Each listener only mirrors the new state onto its switch. Nothing reaches the working
		// copy until the update button runs updateData.
		powerSMS.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					powerSMS.setSwitchState(true);
				} else
					powerSMS.setSwitchState(false);
			}
		});

		lowPowerSMS.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					lowPowerSMS.setSwitchState(true);
				} else
					lowPowerSMS.setSwitchState(false);
			}
		});

		savePowerSMS.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					savePowerSMS.setSwitchState(true);
				} else
					savePowerSMS.setSwitchState(false);
			}
		});

		if (FunctionMask.isSupportAnswerOption(this)) {
			feelAnswerSwitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
				public void onSwitched(boolean isSwitchOn) {
					if (isSwitchOn) {
						feelAnswerSwitch.setSwitchState(true);
					} else
						feelAnswerSwitch.setSwitchState(false);
				}
			});

			// Besides mirroring the state, this listener shows or hides the seconds row to match
			// auto-answer.
			autoAnswerSwitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
				public void onSwitched(boolean isSwitchOn) {
					if (isSwitchOn) {
						autoAnswerSwitch.setSwitchState(true);
						timeLayout.setVisibility(View.VISIBLE);
					} else {
						autoAnswerSwitch.setSwitchState(false);
						timeLayout.setVisibility(View.GONE);
					}
				}
			});
		}

		if (FunctionMask.isSupportLocation(this)) {
			locationSwitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
				public void onSwitched(boolean isSwitchOn) {
					if (isSwitchOn) {
						locationSwitch.setSwitchState(true);
					} else
						locationSwitch.setSwitchState(false);
				}
			});
		}

		if (FunctionMask.isSupportKeyTone(this)) {
			keyToneSwitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
				public void onSwitched(boolean isSwitchOn) {
					if (isSwitchOn) {
						keyToneSwitch.setSwitchState(true);
					} else
						keyToneSwitch.setSwitchState(false);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);

		if (BabyMainApplication.getInstance().isDemo()) {
			return;
		}

		switch (id) {
		case R.id.btn_update:
			// updateData must run first so that the working copy holds the widget values that
			// sendSettingData then sends.
			if (null == v.getTag()) {
				updateData();
				sendSettingData();
			}
			break;
		default:
			break;
		}
	}

	private void updateData() {

		// Sections the device does not support are skipped, so their working-copy values keep
		// whatever was loaded.
		if (FunctionMask.isSupportAnswerOption(this)) {
			boolean bGAnswer = feelAnswerSwitch.getSwitchState();
			boolean bautoAnswer = autoAnswerSwitch.getSwitchState();
			// Switches map to 1 for on and 0 for off. The picker value is stored directly as the
			// auto-answer time in seconds.
			gSensorAnswerCall = bGAnswer ? 1 : 0;
			autoAnswer.setType(bautoAnswer ? 1 : 0);
			autoAnswer.setTime(timePicker.getValue());

			getTempSettingData().setAutoAnswer(autoAnswer);
			getTempSettingData().setgSensorAnswerCall(gSensorAnswerCall);
		}
		boolean bPowerSMS = powerSMS.getSwitchState();
		boolean bLowPowerSMS = lowPowerSMS.getSwitchState();
		boolean bSavePower = savePowerSMS.getSwitchState();
		// The customsms object loaded in initTableLayout is changed in place and then set back on
		// the working copy.
		customsms.setLowpower(bLowPowerSMS ? 1 : 0);
		customsms.setPoweronoff(bPowerSMS ? 1 : 0);
		customsms.setEnergysaving(bSavePower ? 1 : 0);
		getTempSettingData().setCustomsms(customsms);

		if (FunctionMask.isSupportLocation(this)) {
			boolean bCallReminder = locationSwitch.getSwitchState();
			getTempSettingData().setCallReminder(bCallReminder ? 1 : 0);
		}

		if (FunctionMask.isSupportKeyTone(this)) {
			boolean bKeyTone = keyToneSwitch.getSwitchState();
			getTempSettingData().setKeyTone(bKeyTone ? "1" : "0");
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 29 comes from settingSuccess and settingFailure and reloads every widget from
		// the working copy.
		if (msg.what == 29) {
			initTableLayout();
		}
		return super.handleMessage(msg);
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// An update for answer options, custom SMS or power saving shows a hint and reloads
			// the widgets from the working copy, which replaces any unsaved toggles.
			if (action != null && ("answer_option".equals(action)
					|| "custom_sms".equals(action) || "saving_power".equals(action))) {
				showHintDialog(R.string.data_update);
				initTableLayout();
			} else if (action != null && action.equals("setting")) {
				// The "setting" action ends a save: it closes the dialog and commits through
				// settingSuccess. abortBroadcast then stops an ordered broadcast from going on to
				// lower-priority receivers.
				closeProgressDailog();
				settingSuccess();
				abortBroadcast();
			}
		}
	}

	/**
	 * Returns true when any compared field in the working copy differs from the configs. SMS flags
	 * are always compared, while the answer options, call reminder and key tone are compared only
	 * when supported. Because of that, the defaults of 0 and null for unsupported fields are never
	 * used in a comparison.
	 */
	@Override
	public boolean settingCheck() {
		int callReminder = 0, gSensorAnswer = 0;
		String keyTone = null;
		LoginTerminalConfJson configs = getLoginData().getConfigs();
		TerminalAutoAnswerCall autoAnswer = configs.getAutoAnswer();
		gSensorAnswer = configs.getgSensorAnswerCall();
		TerminalConfCustomSMS customsms = configs.getCustomsms();
		if (FunctionMask.isSupportLocation(this)) {
			callReminder = configs.getCallReminder();
		}
		if (FunctionMask.isSupportKeyTone(this)) {
			keyTone = configs.getKeyTone();
		}

		return ((FunctionMask.isSupportAnswerOption(this)) && ((getTempSettingData().getgSensorAnswerCall() != gSensorAnswer)
				|| (!StringUtil.equals(getTempSettingData().getAutoAnswer(), autoAnswer))))
				|| (!StringUtil.equals(getTempSettingData().getCustomsms(), customsms))
				|| (FunctionMask.isSupportLocation(this) && getTempSettingData().getCallReminder() != callReminder)
				|| (FunctionMask.isSupportKeyTone(this)
						&& !StringUtil.equals(getTempSettingData().getKeyTone(), keyTone));
	}

	/**
	 * Commits all five working-copy fields to the configs, whatever the support flags, then posts
	 * 29 to redraw.
	 */
	@Override
	public void settingSuccess() {
		Log.v("Baby", "alarm settingSuccess");
		super.settingSuccess();
		getLoginData().getConfigs().setgSensorAnswerCall(getTempSettingData().getgSensorAnswerCall());
		getLoginData().getConfigs().setAutoAnswer(getTempSettingData().getAutoAnswer());
		getLoginData().getConfigs().setCustomsms(getTempSettingData().getCustomsms());
		getLoginData().getConfigs().setCallReminder(getTempSettingData().getCallReminder());
		getLoginData().getConfigs().setKeyTone(getTempSettingData().getKeyTone());
		mBaseHandler.obtainMessage(29).sendToTarget();
	}

	/**
	 * Copies the committed configs back over the working copy, so the redraw from message 29 shows
	 * the last committed values again.
	 */
	@Override
	public void settingFailure(String cause) {
		super.settingFailure(cause);
		getTempSettingData().setgSensorAnswerCall(getLoginData().getConfigs().getgSensorAnswerCall());
		getTempSettingData().setAutoAnswer(getLoginData().getConfigs().getAutoAnswer());
		getTempSettingData().setCustomsms(getLoginData().getConfigs().getCustomsms());
		getTempSettingData().setCallReminder(getLoginData().getConfigs().getCallReminder());
		getTempSettingData().setKeyTone(getLoginData().getConfigs().getKeyTone());

		mBaseHandler.obtainMessage(29).sendToTarget();

	}

}
