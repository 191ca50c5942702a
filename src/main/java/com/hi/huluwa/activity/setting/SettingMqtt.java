/*
 * Lets the user turn the terminal's push setting on or off with one slide switch and sends the
 * change to the server. The switch is loaded from the login data's push value, where 0 is on and 1
 * is off. That stored value is changed only after a confirmation: a poll answer with status 0 or
 * an "MQTT" broadcast. A change request is sent from the update button, and its reply starts a
 * poll timer and may send an SMS to the device. A failed reply, or handler message 29, reloads the
 * switch from the stored value.
 */
package com.hi.huluwa.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.model.CommandRspDto;
import com.hi.huluwa.utils.JsonUtils;
import com.hi.huluwa.widget.MySlipSwitch;

public class SettingMqtt extends BaseUIActivity {

	private MySlipSwitch slipSwitch;
	private MessageReceiver mPushMessageReceiver;
	private int sendsms;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setBabyData(this);
		this.addToMainContainer(R.layout.setting_mqtt);
		setTitle(R.string.mqtt_setting);
		setHelpInfo(getResources().getString(R.string.hint_mqtt));
		initview();
		mPushMessageReceiver = new MessageReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is registered only between onStart and onStop, so broadcasts sent while the
		// screen is stopped are not handled here.
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("custom_sms");
		pushfilter.addAction("MQTT");
		pushfilter.addAction("sync_mqtt");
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
		slipSwitch = (MySlipSwitch) findViewById(R.id.mqtt);
		slipSwitch.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		boolean bPushOn = false;
		if (null!=getLoginData()) {
			// push value 1 means the switch is off
			int push = getLoginData().getTerminalinfo().getPush();
			bPushOn = push == 1 ? false : true;
		}
		slipSwitch.setSwitchState(bPushOn);
		setListener();
	}

	public void setListener() {
		// Toggling only moves the switch; nothing is sent and the stored push value is untouched
		// until the update button is pressed.
		slipSwitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					slipSwitch.setSwitchState(true);
				} else
					slipSwitch.setSwitchState(false);
			}
		});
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
			if (null == v.getTag()) {
				boolean bPushOn = slipSwitch.getSwitchState();
				// Maps the switch to the push encoding. For example, switch off gives 1, and if
				// the stored push is already 1 only a hint is shown and no request goes out.
				int push = bPushOn ? 0 : 1;
				if (getLoginData().getTerminalinfo().getPush() == push) {
					showHintDialog("您的设置没有变化，请检查下哦。");
				} else {
					showProgressDialog();
					updateData();
				}
			}
			break;
		default:
			break;
		}
	}

	private void updateData() {
		boolean bPushOn = slipSwitch.getSwitchState();
		// The request body carries the wanted push value, and this activity is passed as the
		// callback that receives onHttpSuccess.
		String jsonString = JsonUtils.getMqttString(this, bPushOn ? 0 : 1);
		JsonUtils.sendAsyncJsonHttp(this, jsonString, this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 29) {
			Log.v("Baby", "HANDLER_UPDATE_UI");
			boolean bPushOn = false;
			if (null!=getLoginData()) {
				int push = getLoginData().getTerminalinfo().getPush();
				bPushOn = push == 1 ? false : true;
			}
			Log.v("Baby", "HANDLER_UPDATE_UI bool"+bPushOn);
			slipSwitch.setSwitchState(bPushOn);
			slipSwitch.invalidate();
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onHttpSuccess(int resultCode, String result) {
		super.onHttpSuccess(resultCode, result);
		boolean bPushOn = false;
		if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("error")) {
			Gson gson = new Gson();
			CommandRspDto commandRspDto = gson.fromJson(result,
					CommandRspDto.class);
			String cause = commandRspDto.getCause();
			String command = commandRspDto.getCommand();
			// A non-zero period replaces the shared poll interval in JsonUtils, which every later
			// setPollTimer call here reads.
			if (commandRspDto.getPeriod() != 0) {
				JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
			}
			int status = JsonUtils.convertStatus(commandRspDto.getStatus());
			if (command.equals("ChangeTerminalMqttRsp")) {
				switch (status) {
				case 0:
					int sendsms = commandRspDto.getSendsms();
					// The change was accepted but is not yet applied: the shared poll body is
					// replaced, the timer restarts and the progress dialog stays open.
					JsonUtils.mJsonContent = JsonUtils.getPollChangeMqttString();
					if (JsonUtils.mJsonPeriod != 0) {
						setPollTimer(this, JsonUtils.mJsonPeriod);
					}
					if (sendsms == 1) {
						String number = Utils.getCurrentBabyAddr(SettingMqtt.this,"");
						String message = commandRspDto.getContent();
						msgService.sendSMS(number, message, 0);
					}
					break;
				case 1:
					// The stored push value has not changed yet, so reading it puts the switch
					// back to the last confirmed state.
					if (null!=getLoginData()) {
						int push = getLoginData().getTerminalinfo().getPush();
						bPushOn = push == 1 ? false : true;
					}
					stopPollTimer();
					slipSwitch.setSwitchState(bPushOn);		
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail),cause);
					break;
				default:
					break;
				}
			} else if (command.equals("GetTerminalMqttParameterRsp")) {
				switch (status) {
				case 0:
					closeProgressDailog();
					stopPollTimer();
					// Only here, after the poll reports success, is the switch state committed to
					// the stored push value.
					getLoginData().getTerminalinfo().setPush(slipSwitch.getSwitchState() ? 0 : 1);
					mBaseHandler.obtainMessage(100,
							"连接设置成功").sendToTarget();
					break;
				case 1:
					stopPollTimer();
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail),cause);
					// Message 29 makes handleMessage reload the switch from the stored push value,
					// undoing the user's toggle.
					mBaseHandler
							.obtainMessage(29)
							.sendToTarget();
					break;
				case 2:
					// With status 2 the timer is only restarted, and the dialog stays open for the
					// next poll answer.
					if (JsonUtils.mJsonPeriod != 0) {
						setPollTimer(this, JsonUtils.mJsonPeriod);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null
					&& "sync_mqtt".equals(action)) {
				showHintDialog("连接设置数据有更新");

				getLoginData().getTerminalinfo().setPush(slipSwitch.getSwitchState() ? 0 : 1);
			} else if ("MQTT".equals(action)) {
				closeProgressDailog();
				stopPollTimer();
				// The push confirms as the poll's answer does, so the switch is written back to push.
				getLoginData().getTerminalinfo().setPush(slipSwitch.getSwitchState() ? 0 : 1);
				mBaseHandler.obtainMessage(100,
						"连接设置成功").sendToTarget();
			}
		}
	}

}
