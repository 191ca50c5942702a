/*
 * Shows the login form until login data exists, then the main view for the current watch with
 * buttons to its screens. login sends the request and remembers which button started it;
 * onHttpSuccess parses the LoginRsp, picks the watch, stores the login data and demo flag in the
 * application, starts NetworkMonitor and switches to the main view. If the application already
 * holds login data, onCreate goes straight to showMain.
 */
package com.hi.huluwa.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.activity.setting.GsensorActivity;
import com.hi.huluwa.activity.setting.SettingAnswer;
import com.hi.huluwa.activity.setting.SettingCall;
import com.hi.huluwa.activity.setting.SettingMainGridActivity;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.model.CommandRspDto;
import com.hi.huluwa.model.LoginRspDto;
import com.hi.huluwa.model.RequestLoginUserInfoJson;
import com.hi.huluwa.service.NetworkMonitor;
import com.hi.huluwa.utils.FunctionMask;
import com.hi.huluwa.utils.JsonUtils;

/**
 * The start: logs the master in, keeps the login data, starts NetworkMonitor and opens the watch's
 * screens. The demo entry logs in the same way but the screens then send nothing.
 */
public class Map2Activity extends BaseUIActivity {
	private EditText edUser;
	private EditText edPassword;
	/**
	 * Kept from send time, because the answer arrives later in onHttpSuccess and must know which
	 * button started it.
	 */
	private boolean bDemo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.screen_map2);
		setTitle(R.string.app_name);
		// The entry screen shows neither the update nor the close button.
		showButtons(false, false);
		edUser = (EditText) findViewById(R.id.login_user);
		edPassword = (EditText) findViewById(R.id.login_pwd);
		// Prefills the last number that logged in successfully.
		edUser.setText(Utils.getLoginAddr(this));
		int[] buttons = { R.id.btn_login, R.id.btn_demo, R.id.btn_voice, R.id.btn_gsensor, R.id.btn_call,
				R.id.btn_answer, R.id.btn_setting };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		// Login data kept by the application from an earlier login skips the form.
		if (getLoginData() != null) {
			showMain();
		}
	}

	/**
	 * Shows the current watch and the buttons of the screens it supports.
	 */
	private void showMain() {
		findViewById(R.id.login_layout).setVisibility(View.GONE);
		findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
		String babyAddr = Utils.getCurrentBabyAddr(this, "");
		// Falls back to the number itself when no terminal matches; if several match, the last
		// one's nickname wins.
		String nickName = babyAddr;
		for (RequestLoginUserInfoJson terminal : getLoginData().getTerminals()) {
			if (babyAddr.equals(terminal.getPhonenum())) {
				nickName = terminal.getNickName();
			}
		}
		((TextView) findViewById(R.id.tv_watch)).setText(getString(R.string.start_watch, nickName, babyAddr));
		// Each screen's button appears only when FunctionMask reports the feature as supported.
		showIf(R.id.btn_voice, FunctionMask.isSupportRecord(this));
		showIf(R.id.btn_gsensor, FunctionMask.isSupportGsensor(this));
		showIf(R.id.btn_call, FunctionMask.isSupportJT(this));
		showIf(R.id.btn_answer, FunctionMask.isSupportAnswerOption(this));
	}

	private void showIf(int id, boolean show) {
		findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Stays null for login and any other id, so no screen is started.
		Class<?> screen = null;
		switch (v.getId()) {
		case R.id.btn_login:
		case R.id.btn_demo:
			login(v.getId() == R.id.btn_demo);
			break;
		case R.id.btn_voice:
			screen = VoiceActivity.class;
			break;
		case R.id.btn_gsensor:
			screen = GsensorActivity.class;
			break;
		case R.id.btn_call:
			screen = SettingCall.class;
			break;
		case R.id.btn_answer:
			screen = SettingAnswer.class;
			break;
		case R.id.btn_setting:
			screen = SettingMainGridActivity.class;
			break;
		default:
			break;
		}
		if (screen != null) {
			startActivity(new Intent(this, screen));
		}
	}

	private void login(boolean demo) {
		String user = edUser.getText().toString().trim();
		// The user is trimmed but the password is not, so leading or trailing spaces are sent as
		// typed.
		String password = edPassword.getText().toString();
		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.start_empty, Toast.LENGTH_SHORT).show();
		} else if (!Utils.isNetworkAvailable(this)) {
			showHintDialog(R.string.network_err);
		} else {
			bDemo = demo;
			showProgressDialog();
			JsonUtils.sendAsyncJsonHttp(this, JsonUtils.getLoginString(this, user, password), this);
		}
	}

	@Override
	public void onHttpSuccess(int statusCode, String body) {
		// super runs first for the shared commands; for a LoginRsp it only takes over a nonzero
		// period.
		super.onHttpSuccess(statusCode, body);
		if (TextUtils.isEmpty(body) || body.equalsIgnoreCase("error")) {
			return;
		}
		Gson gson = new Gson();
		CommandRspDto dto = gson.fromJson(body, CommandRspDto.class);
		// Answers to other commands are left to super.
		if (!"LoginRsp".equals(dto.getCommand())) {
			return;
		}
		closeProgressDailog();
		// Any status other than 0 is a failed login, shown with the server's cause.
		if (JsonUtils.convertStatus(dto.getStatus()) != 0) {
			showHintDialog(getString(R.string.start_login_fail), dto.getCause());
			return;
		}
		// The same body is parsed again as the full login answer with its terminals.
		LoginRspDto loginData = gson.fromJson(body, LoginRspDto.class);
		String babyAddr = Utils.getCurrentBabyAddr(this, "");
		String firstWatch = null;
		boolean bKnown = false;
		// Only entries described as terminal are watches: with watches A and B and baby_addr B, B
		// stays current; with baby_addr C, the first, A, becomes current.
		for (RequestLoginUserInfoJson terminal : loginData.getTerminals()) {
			if ("terminal".equals(terminal.getDescription())) {
				if (firstWatch == null) {
					firstWatch = terminal.getPhonenum();
				}
				bKnown |= babyAddr.equals(terminal.getPhonenum());
			}
		}
		// The login number is saved only after a successful login.
		Utils.setLoginAddr(this, edUser.getText().toString().trim());
		if (!bKnown) {
			Utils.setCurrentBabyAddr(this, firstWatch);
		}
		// Demo flag and login data are stored before setBabyData, which reads the login data back
		// from the application.
		BabyMainApplication.getInstance().setDemo(bDemo);
		BabyMainApplication.getInstance().setLoginData(loginData);
		Utils.setBabyData(this);
		startService(new Intent(this, NetworkMonitor.class));
		showMain();
	}
}
