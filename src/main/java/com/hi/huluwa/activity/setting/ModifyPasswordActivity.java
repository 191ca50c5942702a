/*
 * Validates the three password fields when the function button is clicked, sends the change
 * request and handles its ModifyPasswordRsp answer. Success posts a toast message and closes the
 * screen; failure shows the server's cause and keeps the screen open for another try.
 */
package com.hi.huluwa.activity.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.model.CommandRspDto;
import com.hi.huluwa.utils.JsonUtils;

/**
 * 
 * ClassName:ModifyPasswordActivity
 * Description: 修改密码. Sends the old and the new login password in one ModifyPassword request.
 */
public class ModifyPasswordActivity extends BaseUIActivity {
	private EditText edOld, edNew, edConfirm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.screen_password);
		setTitle(R.string.screen_password_title);
		// A null listener sends this button's clicks to onClick below.
		setupFunctionButton(getString(R.string.ok), null);
		edOld = (EditText) findViewById(R.id.old_password);
		edNew = (EditText) findViewById(R.id.new_password);
		edConfirm = (EditText) findViewById(R.id.confirm_password);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		// Only a click on the untagged function button runs the checks, and the network test
		// follows only after the fields pass.
		if (id == R.id.btn_update && v.getTag() == null && checkPassword()) {
			if (!Utils.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
				return;
			}
			showProgressDialog();
			String json = JsonUtils.getModifyPasswordString(this, edOld.getText().toString(),
					edNew.getText().toString());
			JsonUtils.sendAsyncJsonHttp(this, json, this);
		}
	}

	/**
	 * Checks in order: empty fields, new password confirmed, new length 6..16. The first failure
	 * shows a toast.
	 */
	private boolean checkPassword() {
		String newPwd = edNew.getText().toString();
		// 0 means no error; string resource ids are never 0.
		int error = 0;
		if (TextUtils.isEmpty(edOld.getText()) || TextUtils.isEmpty(newPwd)) {
			error = R.string.screen_password_null;
		} else if (!newPwd.equals(edConfirm.getText().toString())) {
			error = R.string.screen_password_mismatch;
		} else if (newPwd.length() < 6 || newPwd.length() > 16) {
			error = R.string.screen_password_length;
		}
		if (error != 0) {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onHttpSuccess(int statusCode, String response) {
		// super handles the shared commands first; the body is then parsed again here.
		super.onHttpSuccess(statusCode, response);
		if (TextUtils.isEmpty(response) || response.equalsIgnoreCase("error")) {
			return;
		}
		CommandRspDto rsp = new Gson().fromJson(response, CommandRspDto.class);
		if ("ModifyPasswordRsp".equals(rsp.getCommand())) {
			closeProgressDailog();
			switch (JsonUtils.convertStatus(rsp.getStatus())) {
			case 0:
				// Sent as message 100, whose toast uses the application context and so still shows
				// after finish.
				mBaseHandler.obtainMessage(100, getString(R.string.screen_password_success)).sendToTarget();
				finish();
				break;
			case 1:
				showHintDialog(rsp.getCause());
				break;
			// Other statuses leave the screen open with the progress dialog already closed.
			default:
				break;
			}
		}
	}
}
