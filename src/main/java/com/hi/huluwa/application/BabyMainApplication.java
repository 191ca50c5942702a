package com.hi.huluwa.application;

import android.app.Application;

import com.google.gson.Gson;
import com.hi.huluwa.model.BabyData;
import com.hi.huluwa.model.LoginRspDto;
import com.hi.huluwa.model.LoginTerminalConfJson;

import org.eclipse.paho.android.service.MqttAndroidClient;

/**
 * Keeps the login data and the temp settings that the setting screens edit. The temp settings
 * are a deep copy of the login configs, shared by every screen until they are sent.
 */
public class BabyMainApplication extends Application {
	private static BabyMainApplication instance;
	public static MqttAndroidClient client;

	private LoginRspDto loginData;
	private LoginTerminalConfJson tempSettingData;
	private BabyData babyData = new BabyData();
	private boolean bDemo = false;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static BabyMainApplication getInstance() {
		return instance;
	}

	public LoginRspDto getLoginData() {
		return loginData;
	}

	/**
	 * Stores the login answer and makes the temp settings a fresh copy of its configs.
	 */
	public void setLoginData(LoginRspDto loginData) {
		this.loginData = loginData;
		tempSettingData = loginData == null ? null : copy(loginData.getConfigs());
	}

	public LoginTerminalConfJson getTempSettingData() {
		return tempSettingData;
	}

	/**
	 * After a successful save the temp settings that were sent become the login configs. The temp
	 * copy is then copied again, so no later edit reaches the login configs through a shared object.
	 */
	public void commitTempSettingData() {
		if (loginData != null && tempSettingData != null) {
			loginData.setConfigs(tempSettingData);
		}
		copyTempSettingData();
	}

	/**
	 * Replaces the temp settings by a copy of themselves, ending any sharing with the login configs.
	 */
	public void copyTempSettingData() {
		if (tempSettingData != null) {
			tempSettingData = copy(tempSettingData);
		}
	}

	private static LoginTerminalConfJson copy(LoginTerminalConfJson configs) {
		Gson gson = new Gson();
		return gson.fromJson(gson.toJson(configs), LoginTerminalConfJson.class);
	}

	public BabyData getBabyData() {
		return babyData;
	}

	public boolean isDemo() {
		return bDemo;
	}

	public void setDemo(boolean bDemo) {
		this.bDemo = bDemo;
	}
}
