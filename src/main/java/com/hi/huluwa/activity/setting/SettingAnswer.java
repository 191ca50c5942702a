/*
 * Edits two answer options for the watch: answering by motion (a 0/1 flag) and auto-answer (an
 * on/off type plus a delay of 5 to 20 seconds). initTableLayout copies the temp setting data into
 * the two switches and the picker, and updateData copies the widgets back when the update button
 * is pressed. Success or failure of the send then syncs the temp data and the login configs in one
 * direction or the other. Each path posts message 29, whose handler redraws from the temp data. A
 * receiver, live between onStart and onStop, reloads on "answer_option" pushes and completes the
 * send on "setting".
 */
package com.hi.huluwa.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.model.LoginTerminalConfJson;
import com.hi.huluwa.model.TerminalAutoAnswerCall;
import com.hi.huluwa.utils.FunctionMask;
import com.hi.huluwa.utils.StringUtil;
import com.hi.huluwa.widget.MySlipSwitch;

/**
 * 
 * ClassName:SettingAnswer
 * Description: 设置答接
 */
public class SettingAnswer extends BaseUIActivity {
	private MySlipSwitch feelAnswerSwitch;
	private MySlipSwitch autoAnswerSwitch;
	private NumberPicker timePicker;
	private MessageReceiver mPushMessageReceiver;
	private RelativeLayout timeLayout;
	/**
	 * Motion-answer flag as stored in the settings: 0 means off and any other value on; updateData
	 * writes only 1 or 0.
	 */
	private int gSensorAnswerCall;
	/**
	 * Auto-answer object taken from the temp setting data by initTableLayout; updateData changes
	 * it in place and stores it back.
	 */
	private TerminalAutoAnswerCall autoAnswer;
    /**
     * Labels for picker values 5..20, where index = value - 5; for example, value 12 shows
     * timeArray[7], "12秒".
     */
    String[] timeArray = new String[] { "5秒", "6秒", "7秒", "8秒", "9秒", "10秒", "11秒", "12秒", "13秒", "14秒", "15秒", "16秒",
    		"17秒", "18秒", "19秒", "20秒",};
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setBabyData(this);
		addToMainContainer(R.layout.setting_answer);
		setTitle(R.string.answer_setting);
		setHelpInfo(getResources().getString(R.string.hint_answer_option));
		initview();
		// Created once but registered in each onStart and unregistered in each onStop, so
		// broadcasts are handled only while the screen is visible.
		mPushMessageReceiver = new MessageReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("custom_sms");
		pushfilter.addAction("setting");
		pushfilter.addAction("answer_option");
		registerReceiver(mPushMessageReceiver, pushfilter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mPushMessageReceiver);
	}
	
	private void initview() {
		feelAnswerSwitch = (MySlipSwitch) findViewById(R.id.feel_answer);
		autoAnswerSwitch = (MySlipSwitch) findViewById(R.id.auto_answer);
		timePicker = (NumberPicker) findViewById(R.id.time_picker);
		timeLayout = (RelativeLayout) findViewById(R.id.time_layout);
		
		feelAnswerSwitch.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		// These defaults only hold until initTableLayout below sets both switches from the
		// settings, or to off when there are none.
		feelAnswerSwitch.setSwitchState(true);
		autoAnswerSwitch.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		autoAnswerSwitch.setSwitchState(true);
		
		timePicker.setDisplayedValues(timeArray);
		timePicker.setMinValue(5);
		// The range is 5 to timeArray.length + 4, i.e. 5..20.
		timePicker.setMaxValue(timeArray.length + 4);
	    // The picker starts at 5 seconds; initTableLayout then sets the stored time when temp
	    // setting data exists.
	    timePicker.setValue(5);
	    
	    initTableLayout();
	    setListener();
	}
	
	/**
	 * Without temp setting data both switches end up off and the time row hidden; otherwise each
	 * switch is on when its stored value is non-zero.
	 */
	private void initTableLayout() {
		Boolean bGAnswer = false;
		Boolean bAutoAnswer = false;
		if (getTempSettingData() != null) {
			gSensorAnswerCall = getTempSettingData().getgSensorAnswerCall();
			bGAnswer = gSensorAnswerCall == 0 ? false : true;
			
			autoAnswer = getTempSettingData().getAutoAnswer();
			bAutoAnswer = autoAnswer.getType() == 0 ? false : true;
			int time = getTempSettingData().getAutoAnswer().getTime();
			// The stored time goes straight into the picker, which works in 5..20 values, not
			// array indices.
			timePicker.setValue(time);
		}
		
		feelAnswerSwitch.setSwitchState(bGAnswer);
		autoAnswerSwitch.setSwitchState(bAutoAnswer);
		// The time row is shown only while auto-answer is on, so the delay can't be edited for a
		// disabled feature.
		if (!bAutoAnswer) {
			timeLayout.setVisibility(View.GONE);
		} else {
			timeLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Each listener sets its switch to the reported state; the auto-answer one also toggles the
	 * time row, matching initTableLayout.
	 */
	public void setListener() {
		feelAnswerSwitch
				.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {

					@Override
					public void onSwitched(boolean isSwitchOn) {
						if (isSwitchOn) {
							feelAnswerSwitch
									.setSwitchState(true);
						} else {
							feelAnswerSwitch
									.setSwitchState(false);
						}
					}
				});
		
		autoAnswerSwitch
				.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {

					@Override
					public void onSwitched(boolean isSwitchOn) {
						if (isSwitchOn) {
							autoAnswerSwitch
									.setSwitchState(true);
							timeLayout.setVisibility(View.VISIBLE);
						} else {
							autoAnswerSwitch
									.setSwitchState(false);
							timeLayout.setVisibility(View.GONE);
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		// The id is read before super.onClick, which may handle shared buttons; in demo mode
		// nothing more happens.
		int id = v.getId();
		super.onClick(v);
		if (BabyMainApplication.getInstance().isDemo()) {
			return;
		}
		switch (id) {
		case R.id.btn_update:
			// A tagged update button is ignored; otherwise the widgets are saved into the temp
			// data first, so sendSettingData sends the new values.
			if (v.getTag() == null) {
				updateData();
				sendSettingData();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Maps switches to 1/0 and writes them, with the picker's 5..20 value, into the temp setting
	 * data.
	 */
	private void updateData() {
		boolean bGAnswer = feelAnswerSwitch.getSwitchState();
		boolean bautoAnswer = autoAnswerSwitch.getSwitchState();
		gSensorAnswerCall = bGAnswer ? 1 : 0;
		autoAnswer.setType(bautoAnswer ? 1 : 0);
		autoAnswer.setTime(timePicker.getValue());
		getTempSettingData().setAutoAnswer(autoAnswer);
		getTempSettingData().setgSensorAnswerCall(gSensorAnswerCall);
	}
	
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A settings push from elsewhere: the user is told the data changed and the screen is
			// redrawn from the temp data.
			if (action != null && "answer_option".equals(action)) {
				showHintDialog(R.string.data_update);
				initTableLayout();
			} else if (action != null && action.equals("setting")) {
				closeProgressDailog();
				settingSuccess();
				// Marks the end of the send; abortBroadcast stops the ordered broadcast reaching
				// later receivers.
				abortBroadcast();
			}
		}
	} 

	@Override
	public boolean handleMessage(Message msg) {
		// Message 29 comes from settingSuccess and settingFailure once the temp data and configs
		// are in sync.
		if (msg.what == 29) {
			initTableLayout();
		}
		return super.handleMessage(msg);
	}

	@Override
	public boolean settingCheck() {
		LoginTerminalConfJson configs = getLoginData().getConfigs();
		TerminalAutoAnswerCall autoAnswer = configs.getAutoAnswer();
		int gSensorAnswer = configs.getgSensorAnswerCall();
		
		// There is something to send only when the device supports the answer option and the temp
		// data differs from the login configs in the motion flag or the auto-answer object.
		return FunctionMask.isSupportAnswerOption(this)
				&& (getTempSettingData().getgSensorAnswerCall() != gSensorAnswer 
				|| !StringUtil.equals(getTempSettingData().getAutoAnswer(), autoAnswer));
	}

	@Override
	public void settingSuccess() {
		Log.v("Baby", "alarm settingSuccess");
		super.settingSuccess();
		// Copying the sent values into the login configs makes settingCheck report no change until
		// the user edits again.
		getLoginData().getConfigs().setgSensorAnswerCall(getTempSettingData().getgSensorAnswerCall());
		getLoginData().getConfigs().setAutoAnswer(getTempSettingData().getAutoAnswer());
		mBaseHandler.obtainMessage(29).sendToTarget();
	}
	
	@Override
	public void settingFailure(String cause) {
		super.settingFailure(cause);
		// On failure the temp data is reset from the login configs, and message 29 redraws the
		// widgets to the last values the device accepted.
		getTempSettingData().setgSensorAnswerCall(getLoginData().getConfigs().getgSensorAnswerCall());
		getTempSettingData().setAutoAnswer(getLoginData().getConfigs().getAutoAnswer());
		mBaseHandler.obtainMessage(29).sendToTarget();
	}

	public static final String[] CONTENT_PROJECTION = { "alarm_sms" };

}
