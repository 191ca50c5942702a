package com.hi.huluwa.activity.setting;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.adapter.RestListAdapter;
import com.hi.huluwa.model.TerminalConfSleep;
import com.hi.huluwa.widget.BaseListItemWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * ClassName:SettingRestTime
 * Description: 休眠时间. Adds and deletes the sleep periods (configs.sleeps) in the temp settings;
 * the settings hub syncs them when it is left.
 */
public class SettingRestTime extends BaseUIActivity implements BaseListItemWidget.onClickCallback {
	/** Edit copy of the temp sleeps; it replaces the temp list on the first change. */
	private List<TerminalConfSleep> sleeps = new ArrayList<TerminalConfSleep>();
	private RestListAdapter<TerminalConfSleep> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.screen_list);
		setTitle(R.string.sleep_time);
		setHelpInfo(getString(R.string.screen_rest_help));
		if (getTempSettingData() == null) {
			showButtons(false, true);
			showExitHintDialog(getString(R.string.relogin_hint));
			return;
		}
		if (getTempSettingData().getSleeps() != null) {
			sleeps.addAll(getTempSettingData().getSleeps());
		}
		setupFunctionButton(getString(R.string.screen_add), null);
		ListView listView = (ListView) findViewById(R.id.screen_list);
		listView.setEmptyView(findViewById(R.id.screen_empty));
		// Rows: start, end, with a delete view.
		mAdapter = new RestListAdapter<TerminalConfSleep>(this, sleeps) {
			@Override
			protected String[] getItemData(TerminalConfSleep sleep, int position) {
				return new String[] { getString(R.string.screen_rest_start, sleep.getStarttime()),
						getString(R.string.screen_rest_end, sleep.getEndtime()) };
			}
		};
		listView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		if (id == R.id.btn_update && v.getTag() == null) {
			showAddDialog();
		}
	}

	/** Picks start and end ("HH:mm"); an end before the start means the next day. */
	private void showAddDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.screen_rest_dialog, null);
		final TimePicker startPicker = (TimePicker) view.findViewById(R.id.start_time);
		final TimePicker endPicker = (TimePicker) view.findViewById(R.id.end_time);
		startPicker.setIs24HourView(true);
		endPicker.setIs24HourView(true);
		// 默认 22:00 - 07:00
		startPicker.setCurrentHour(22);
		startPicker.setCurrentMinute(0);
		endPicker.setCurrentHour(7);
		endPicker.setCurrentMinute(0);
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.screen_rest_add)
				.setView(view)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel, null)
				.create();
		dialog.show();
		// Set after show, so that a refused period does not close the dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TerminalConfSleep sleep = new TerminalConfSleep();
				sleep.setStarttime(toTime(startPicker));
				sleep.setEndtime(toTime(endPicker));
				if (sleep.getStarttime().equals(sleep.getEndtime())) {
					Toast.makeText(SettingRestTime.this, R.string.screen_rest_same, Toast.LENGTH_SHORT).show();
				} else if (sleeps.contains(sleep)) {
					Toast.makeText(SettingRestTime.this, R.string.screen_rest_again, Toast.LENGTH_SHORT).show();
				} else {
					sleeps.add(sleep);
					saveSleeps();
					dialog.dismiss();
				}
			}
		});
	}

	private static String toTime(TimePicker picker) {
		return String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
	}

	/** Puts the edited list into the temp settings and redraws. */
	private void saveSleeps() {
		getTempSettingData().setSleeps(sleeps);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDelClick(View view) {
		final int index = ((BaseListItemWidget) view).getMyIndex();
		mAdapter.confirmRemove(index, new Runnable() {
			@Override
			public void run() {
				saveSleeps();
			}
		});
	}
}
