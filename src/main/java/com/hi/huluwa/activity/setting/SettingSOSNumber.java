package com.hi.huluwa.activity.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.utils.StringUtil;

/**
 * 
 * ClassName:SettingSOSNumber
 * Description: SOS号码. Edits configs.sosnumber in the temp settings; the settings hub syncs it
 * when it is left.
 */
public class SettingSOSNumber extends BaseUIActivity {
	private EditText edNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.screen_sos);
		setTitle(R.string.sos_set);
		if (getTempSettingData() == null) {
			showButtons(false, true);
			showExitHintDialog(getString(R.string.relogin_hint));
			return;
		}
		edNumber = (EditText) findViewById(R.id.sos_number);
		edNumber.setText(getTempSettingData().getSosnumber());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		if (id == R.id.btn_update && v.getTag() == null) {
			saveNumber();
		}
	}

	/**
	 * The number is required and must be a mobile or fixed, an emergency or a short number.
	 */
	private void saveNumber() {
		String number = edNumber.getText().toString().replace(" ", "");
		if (TextUtils.isEmpty(number)) {
			Toast.makeText(this, R.string.number_null, Toast.LENGTH_SHORT).show();
		} else if (!StringUtil.isMobleOrFixedNumner(number) && !StringUtil.isEmergencyNumner(number)
				&& !StringUtil.isShortNumner(number)) {
			Toast.makeText(this, R.string.number_call_fomat_err, Toast.LENGTH_SHORT).show();
		} else {
			getTempSettingData().setSosnumber(number);
			mBaseHandler.obtainMessage(100, getString(R.string.screen_sos_saved)).sendToTarget();
			finish();
		}
	}
}
