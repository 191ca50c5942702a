package com.hi.huluwa.activity.setting;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.adapter.RestListAdapter;
import com.hi.huluwa.model.TerminalConfAlarm;
import com.hi.huluwa.widget.BaseListItemWidget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 
 * ClassName:SettingAlarm
 * Description: 闹钟设置. Adds, switches on/off and deletes the alarms (configs.alarms) in the temp
 * settings; the settings hub syncs them when it is left.
 */
public class SettingAlarm extends BaseUIActivity implements BaseListItemWidget.onClickCallback {
	/** Edit copy of the temp alarms; it replaces the temp list on the first change. */
	private List<TerminalConfAlarm> alarms = new ArrayList<TerminalConfAlarm>();
	private RestListAdapter<TerminalConfAlarm> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.screen_list);
		setTitle(R.string.alarm_set);
		setHelpInfo(getString(R.string.screen_alarm_help));
		if (getTempSettingData() == null) {
			showButtons(false, true);
			showExitHintDialog(getString(R.string.relogin_hint));
			return;
		}
		if (getTempSettingData().getAlarms() != null) {
			alarms.addAll(getTempSettingData().getAlarms());
		}
		setupFunctionButton(getString(R.string.screen_add), null);
		ListView listView = (ListView) findViewById(R.id.screen_list);
		listView.setEmptyView(findViewById(R.id.screen_empty));
		// Rows: time, 开/关, with a delete view. Tapping a row switches it.
		mAdapter = new RestListAdapter<TerminalConfAlarm>(this, alarms) {
			@Override
			protected String[] getItemData(TerminalConfAlarm alarm, int position) {
				return new String[] { alarm.getTime(),
						getString(alarm.getFlag() == 1 ? R.string.screen_alarm_on : R.string.screen_alarm_off) };
			}
		};
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggleAlarm(position);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		if (id == R.id.btn_update && v.getTag() == null) {
			showAddDialog();
		}
	}

	/** A new alarm ("HH:mm") is on; a time already in the list is refused. */
	private void showAddDialog() {
		Calendar now = Calendar.getInstance();
		TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String time = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
				for (TerminalConfAlarm alarm : alarms) {
					if (time.equals(alarm.getTime())) {
						Toast.makeText(SettingAlarm.this, R.string.screen_alarm_again, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				TerminalConfAlarm alarm = new TerminalConfAlarm();
				alarm.setTime(time);
				alarm.setFlag(1);
				alarms.add(alarm);
				saveAlarms();
			}
		}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
		dialog.setTitle(R.string.screen_alarm_add);
		dialog.show();
	}

	/** Switches the alarm at index on or off; a new object, so no shared one is changed. */
	private void toggleAlarm(int index) {
		TerminalConfAlarm alarm = new TerminalConfAlarm();
		alarm.setTime(alarms.get(index).getTime());
		alarm.setFlag(alarms.get(index).getFlag() == 1 ? 0 : 1);
		alarms.set(index, alarm);
		saveAlarms();
	}

	/** Puts the edited list into the temp settings and redraws. */
	private void saveAlarms() {
		getTempSettingData().setAlarms(alarms);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDelClick(View view) {
		final int index = ((BaseListItemWidget) view).getMyIndex();
		mAdapter.confirmRemove(index, new Runnable() {
			@Override
			public void run() {
				saveAlarms();
			}
		});
	}
}
