package com.hi.huluwa.activity.Base;

import android.os.Bundle;

import com.hi.huluwa.R;

/**
 * The base of the settings hub: leaving it (back key or close button) goes through
 * showAlertDialog, and network failures reach its handler as code 1 with the text.
 */
public class BaseSettingUIActivity extends BaseUIActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showButtons(false, true);
	}

	public void addToContainer(int layoutResId) {
		addToMainContainer(layoutResId);
	}

	public void setTitleText(String title) {
		setTitle(title);
	}

	/**
	 * The exit path; the hub overrides it to offer syncing its changed settings first.
	 */
	public void showAlertDialog() {
		finish();
	}

	@Override
	public void onBackPressed() {
		showAlertDialog();
	}

	@Override
	public void onHttpFailure(String reason, String errorInfo) {
		stopCommand();
		stopPollTimer();
		mBaseHandler.obtainMessage(1, getString(R.string.network_err)).sendToTarget();
	}
}
