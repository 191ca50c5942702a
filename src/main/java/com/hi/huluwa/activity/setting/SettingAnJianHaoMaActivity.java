package com.hi.huluwa.activity.setting;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.adapter.RestListAdapter;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.model.NumberInfoJson;
import com.hi.huluwa.utils.StringUtil;
import com.hi.huluwa.widget.BaseListItemWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * ClassName:SettingAnJianHaoMaActivity
 * Description: 按键号码 (监护号码). Edits configs.familyInfo in the temp settings; the first entry is
 * the master number. The settings hub syncs the changes when it is left.
 */
public class SettingAnJianHaoMaActivity extends BaseUIActivity implements BaseListItemWidget.onClickCallback {
	/** Edit copy of the temp familyInfo; it replaces the temp list on the first change. */
	private List<NumberInfoJson> familys = new ArrayList<NumberInfoJson>();
	private RestListAdapter<NumberInfoJson> mAdapter;
	/** False in demo mode or without login data: the list is only shown. */
	private boolean editable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.screen_list);
		setTitle(R.string.keyguard);
		setHelpInfo(getString(R.string.screen_family_help));
		if (getTempSettingData() != null && getTempSettingData().getFamilyInfo() != null) {
			familys.addAll(getTempSettingData().getFamilyInfo());
		}
		ListView listView = (ListView) findViewById(R.id.screen_list);
		listView.setEmptyView(findViewById(R.id.screen_empty));
		// Rows: name, number. Tapping a row edits it; every row but the master has a delete view.
		mAdapter = new RestListAdapter<NumberInfoJson>(this, familys) {
			@Override
			protected String[] getItemData(NumberInfoJson item, int position) {
				String name = item.getName() == null ? "" : item.getName();
				if (position == 0) {
					name += getString(R.string.screen_master_mark);
				}
				return new String[] { name, item.getNumber() };
			}

			@Override
			protected BaseListItemWidget.onClickCallback getDelCallback(int position) {
				return editable && position > 0 ? SettingAnJianHaoMaActivity.this : null;
			}
		};
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (editable) {
					showNumberDialog(position);
				}
			}
		});

		// 演示模式只显示列表
		if (BabyMainApplication.getInstance().isDemo()) {
			showButtons(false, true);
		} else if (getTempSettingData() == null) {
			showButtons(false, true);
			showExitHintDialog(getString(R.string.relogin_hint));
		} else {
			editable = true;
			setupFunctionButton(getString(R.string.screen_add), null);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		if (!editable) {
			return;
		}
		if (id == R.id.btn_update && v.getTag() == null) {
			showNumberDialog(-1);
		}
	}

	/**
	 * Adds a number (index -1) or edits the entry at index. The dialog stays open while the entry
	 * is refused.
	 */
	private void showNumberDialog(final int index) {
		View view = LayoutInflater.from(this).inflate(R.layout.screen_number_dialog, null);
		final EditText edName = (EditText) view.findViewById(R.id.edit_name);
		final EditText edNumber = (EditText) view.findViewById(R.id.edit_number);
		if (index >= 0) {
			edName.setText(familys.get(index).getName());
			edNumber.setText(familys.get(index).getNumber());
		}
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(index < 0 ? R.string.screen_family_add : R.string.screen_family_edit)
				.setView(view)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel, null)
				.create();
		dialog.show();
		// Set after show, so that a refused entry does not close the dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = edName.getText().toString().trim();
				String number = edNumber.getText().toString().replace(" ", "");
				if (checkNumber(index, name, number)) {
					NumberInfoJson item = new NumberInfoJson();
					item.setName(name);
					item.setNumber(number);
					if (index < 0) {
						familys.add(item);
					} else {
						familys.set(index, item);
					}
					saveFamilys();
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Checks in order: empty number, number format, name characters, a number already in the list
	 * (the edited entry itself excepted). The first failure shows a toast.
	 */
	private boolean checkNumber(int index, String name, String number) {
		int error = 0;
		if (TextUtils.isEmpty(number)) {
			error = R.string.number_null;
		} else if (!StringUtil.isMobleOrFixedNumner(number)) {
			error = R.string.screen_family_format_err;
		} else if (!TextUtils.isEmpty(name) && (Utils.containsEmoji(name) || StringUtil.containsSpectial(name))) {
			error = R.string.input_anjian_err;
		} else {
			for (int i = 0; i < familys.size(); i++) {
				if (i != index && number.equals(familys.get(i).getNumber())) {
					error = R.string.number_again;
				}
			}
		}
		if (error != 0) {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/** Puts the edited list into the temp settings and redraws. */
	private void saveFamilys() {
		getTempSettingData().setFamilyInfo(familys);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDelClick(View view) {
		final int index = ((BaseListItemWidget) view).getMyIndex();
		// The master number (first entry) cannot be deleted.
		if (!editable || index <= 0) {
			return;
		}
		mAdapter.confirmRemove(index, new Runnable() {
			@Override
			public void run() {
				saveFamilys();
			}
		});
	}
}
