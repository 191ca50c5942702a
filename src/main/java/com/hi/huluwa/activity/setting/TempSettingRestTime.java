package com.hi.huluwa.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.adapter.RestListAdapter;
import com.hi.huluwa.model.TerminalConfSleep;
import com.hi.huluwa.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 * ClassName:TempSettingRestTime
 * Description: 唤醒. Shows whether the watch is in a sleep period now; 唤醒 removes the period(s)
 * covering the current time from the temp settings and sends the settings at once.
 */
public class TempSettingRestTime extends BaseUIActivity {
	private TextView tvStatus;
	/** The temp sleeps as drawn. */
	private List<TerminalConfSleep> sleeps = new ArrayList<TerminalConfSleep>();
	private RestListAdapter<TerminalConfSleep> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.screen_wake_up);
		setTitle(R.string.screen_wake_title);
		setHelpInfo(getString(R.string.screen_wake_help));
		if (getTempSettingData() == null) {
			showButtons(false, true);
			showExitHintDialog(getString(R.string.relogin_hint));
			return;
		}
		setupFunctionButton(getString(R.string.screen_wake_button), null);
		tvStatus = (TextView) findViewById(R.id.wake_status);
		ListView listView = (ListView) findViewById(R.id.screen_list);
		listView.setEmptyView(findViewById(R.id.screen_empty));
		// Rows: start, end.
		mAdapter = new RestListAdapter<TerminalConfSleep>(this, sleeps) {
			@Override
			protected String[] getItemData(TerminalConfSleep sleep, int position) {
				return new String[] { getString(R.string.screen_rest_start, sleep.getStarttime()),
						getString(R.string.screen_rest_end, sleep.getEndtime()) };
			}
		};
		listView.setAdapter(mAdapter);
		showSleeps();
	}

	/** Redraws the sleep state and the periods from the temp settings. */
	private void showSleeps() {
		sleeps.clear();
		if (getTempSettingData().getSleeps() != null) {
			sleeps.addAll(getTempSettingData().getSleeps());
		}
		mAdapter.notifyDataSetChanged();
		tvStatus.setText(Utils.isTerminalInSleep(this) ? R.string.screen_wake_in_sleep
				: R.string.screen_wake_not_sleep);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		if (id == R.id.btn_update && v.getTag() == null) {
			wakeUp();
		}
	}

	/**
	 * Keeps the periods that do not cover the current time (a period whose end is before its start
	 * runs over midnight, as in Utils.isTerminalInSleep) and sends them if any was removed.
	 */
	private void wakeUp() {
		String now = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
		List<TerminalConfSleep> left = new ArrayList<TerminalConfSleep>();
		for (TerminalConfSleep sleep : sleeps) {
			String start = sleep.getStarttime();
			String end = sleep.getEndtime();
			boolean covers = start.compareTo(end) <= 0 ? now.compareTo(start) >= 0 && now.compareTo(end) < 0
					: now.compareTo(start) >= 0 || now.compareTo(end) < 0;
			if (!covers) {
				left.add(sleep);
			}
		}
		if (left.size() == sleeps.size()) {
			Toast.makeText(this, R.string.screen_wake_not_sleep, Toast.LENGTH_SHORT).show();
			return;
		}
		getTempSettingData().setSleeps(left);
		showSleeps();
		sendSettingData();
	}

	@Override
	public boolean settingCheck() {
		return !StringUtil.equalsList(getTempSettingData().getSleeps(), getLoginData().getConfigs().getSleeps());
	}

	@Override
	public void settingSuccess() {
		super.settingSuccess();
		showSleeps();
	}

	@Override
	public void settingFailure(String cause) {
		super.settingFailure(cause);
		// Rolls the temp sleeps back to a copy of the saved ones, which are still in effect.
		List<TerminalConfSleep> saved = getLoginData().getConfigs().getSleeps();
		getTempSettingData().setSleeps(saved == null ? null : new ArrayList<TerminalConfSleep>(saved));
		showSleeps();
	}
}
