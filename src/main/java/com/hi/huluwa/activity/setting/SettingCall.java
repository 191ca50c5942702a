/*
 * Asks the watch to place a call to a phone number. The number is typed, picked from the phone's
 * contacts or chosen from a history popup. The history is kept in a content provider, one row per
 * pair of babyAddr (current_num) and dialled number (history_num). It is loaded into the shared
 * numbers list, which the popup's adapter, the delete listener and the item-click handler all
 * index. Pressing the call button checks the number, records it in the history, shows a progress
 * dialog and sends a JSON request. The reply arrives as a "CALL" broadcast whose "result" extra
 * decides between closing the screen and showing an error.
 */
package com.hi.huluwa.activity.setting;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.adapter.TextViewDeleteAdapter;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.provider.LocationDB;
import com.hi.huluwa.utils.JsonUtils;
import com.hi.huluwa.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * ClassName:SettingCall Description: 远程拨打手机
 */
public class SettingCall extends BaseUIActivity implements AdapterView.OnItemClickListener {
	private PushMessageReceiver mPushMessageReceiver;
	private EditText edNumber;
	private ImageButton imageButton;
	private ImageButton imageButtonSelectPeople;
	/**
	 * Request code used to match the contact picker's reply in onActivityResult.
	 */
	private final int REQUEST_CODE_ISMS_SHARE_CONTACT = 1;
	/**
	 * History numbers of the current device. The same list object is handed to the popup adapter,
	 * so removing an entry here also changes what the adapter shows.
	 */
	private List<String> numbers;
	private PopupWindow popupWindow;
	private TextViewDeleteAdapter adapter;
	public static final int MAX_ROW = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_call);
		setTitle(R.string.setting_call);
		setHelpInfo(getResources().getString(R.string.call_hint));
		initview();
		setListener();
		mPushMessageReceiver = new PushMessageReceiver();
		// Loaded after initview so onResume can prefill the field from it.
		numbers = getNumbers();
	}

	@Override
	protected void onStart() {
		// Registered before super.onStart and unregistered in onStop, so a "CALL" result arriving
		// while the screen is hidden is not handled here.
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("CALL");
		registerReceiver(mPushMessageReceiver, pushfilter);
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Prefills an empty field with the first stored history number, if there is any; a number
		// picked from the contacts (onActivityResult runs just before) is kept.
		if (numbers != null) {
			if (numbers.size() > 0 && edNumber.length() == 0) {
				String num = numbers.get(0);
				edNumber.setText(num);
			}
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mPushMessageReceiver);
	}

	private void initview() {
		edNumber = (EditText) findViewById(R.id.call_number);
		imageButton = (ImageButton) findViewById(R.id.ib_down_arrow);
		imageButtonSelectPeople = (ImageButton) findViewById(R.id.select_people);
		setupFunctionButton(getString(R.string.call),null);
		// The history arrow and its word are shown only when this device already has stored numbers.
		if (getNumbers().size() != 0) {
			imageButton.setVisibility(View.VISIBLE);
			findViewById(R.id.call_history_text).setVisibility(View.VISIBLE);
		}
	}

	public void setListener() {
		imageButton.setOnClickListener(this);
		imageButtonSelectPeople.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The id is taken before super.onClick runs; demo mode then stops all handling below.
		int id = v.getId();
		super.onClick(v);
		if (BabyMainApplication.getInstance().isDemo()) {
			return;
		}
		switch (id) {
		case R.id.btn_close:
			finish();
			break;
		case R.id.btn_update:
			if (v.getTag() == null) {
				if (checkData()) {
					// The number is written to the history before the request is sent, so it is
					// kept even if the call later fails.
					writeCallNum(edNumber.getText().toString());

					showProgressDialog();
					// The field is read again here, and this text becomes the call target in the
					// JSON request; the async reply is routed back to this activity.
					String strContent = JsonUtils.getJTString(this, edNumber
							.getText().toString());
					JsonUtils.sendAsyncJsonHttp(this,strContent, this);
				}
			}
			break;
		case R.id.select_people:
			seletPeople();
			break;
		case R.id.ib_down_arrow:
			showSelectNumberDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the system picker for phone entries; if no app can handle it, the exception is only
	 * logged and nothing changes.
	 */
	private void seletPeople() {
		Utils.getKeyNum(this);
		Intent i = new Intent();
		i.setAction(Intent.ACTION_PICK);           
		i.setType("vnd.android.cursor.dir/phone");           
		try {
		  startActivityForResult(i, REQUEST_CODE_ISMS_SHARE_CONTACT);
		} catch (Exception e) {
			Log.d("devuser",e.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_ISMS_SHARE_CONTACT:
			// Only a successful pick with data fills the field; a cancelled picker leaves the
			// typed text as is.
			if (data != null && resultCode == RESULT_OK && requestCode == REQUEST_CODE_ISMS_SHARE_CONTACT) {
				String number = Utils.getBabyAddrWithNoPref(this,(getContactPhone(data)));
				 // Spaces are removed so numbers such as "138 0013 8000" pass the format checks in
				 // checkData.
				 edNumber.setText(number.replace(" ", ""));
				 edNumber.invalidate();
			}
		
			break;	
		}
	}
	/**
	 * Reads the "number" column of the first row of the picked contact URI; any exception, such as
	 * a missing row or column, leaves the result as "".
	 */
	private String getContactPhone(Intent intent) {
		    String phoneResult = "";
		    try {
		        Uri contactData = intent.getData();
		        Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
		        cursor.moveToFirst();
		        phoneResult = cursor.getString(cursor.getColumnIndexOrThrow("number"));
		        cursor.close();
		    } catch (Exception e) {
		    }    
		    return phoneResult;
		}

	/**
	 * 增加和删除历史电话
	 * 
	 * @param num
	 */
	private void writeCallNum(String num) {
		deleteCallNum(num);
		ContentValues values = new ContentValues();
		values.put("current_num", babyAddr);
		values.put("history_num", num);
		getContentResolver().insert(
				LocationDB.CallHistoryColumns.CallHistory_URI, values);
	}

	/**
	 * 删除一条历史记录
	 * 
	 * @param num
	 */
	private void deleteCallNum(String num) {
		// Both columns are matched, so the same number stored for another device is left alone.
		String strWhere = "current_num=? and history_num=?";
		String strArg[] = { babyAddr, num };
		getContentResolver().delete(
				LocationDB.CallHistoryColumns.CallHistory_URI, strWhere,
				strArg);
	}

	/**
	 * 显示历史拨打电话的列表
	 */
	private void showSelectNumberDialog() {
		// The history is re-read and a new adapter built on each open, so deletions made elsewhere
		// show up.
		numbers = getNumbers();
		ListView lv = new ListView(this);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDividerHeight(2);
		lv.setOnItemClickListener(this);
		adapter = new TextViewDeleteAdapter(this, numbers);
		lv.setAdapter(adapter);
		adapter.setDelButtonClickListener(new ItemDelete());
		// The popup is 4 pixels narrower than the field and drops down 2 pixels right and 5 up
		// from it, so it sits just under the edit box.
		popupWindow = new PopupWindow(lv, edNumber.getWidth() - 4,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popup_bg1));
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(edNumber, 2, -5);
	}

	/**
	 * 获取电话历史列表
	 * 
	 * @return
	 */
	private List<String> getNumbers() {
		Cursor cursor = null;
		String[] CONTENT_PROJECTION = { "history_num" };
		String strWhere = "current_num=?";
		String[] strArg = { babyAddr };
		List<String> numbers = new ArrayList<String>();
		try {
			cursor = getContentResolver().query(
					LocationDB.CallHistoryColumns.CallHistory_URI,
					CONTENT_PROJECTION, strWhere, strArg, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					numbers.add(cursor.getString(0));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return numbers;
	}

	/**
	 * ClassName:ItemDelete Description: 删除子项
	 */
	class ItemDelete implements TextViewDeleteAdapter.DelButtonClickListener {
		@Override
		public void delete(int positon) {
			// The provider row is deleted first, then the list entry; the position is valid for
			// both because the adapter displays this same list.
			deleteCallNum(numbers.get(positon));
			numbers.remove(positon);
			adapter.notifyDataSetChanged();
			// Once the list is empty, the arrow and its word are hidden and the popup closed, since there is
			// nothing left to pick.
			if(numbers.size()==0) {
				imageButton.setVisibility(View.GONE);
				findViewById(R.id.call_history_text).setVisibility(View.GONE);
				popupWindow.dismiss();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The chosen history number replaces the field text, and the popup closes.
		String number = numbers.get(position);
		edNumber.setText(number);
		popupWindow.dismiss();
	}

	/**
	 * 验证输入数据是否合法
	 * 
	 * @return
	 */
	private boolean checkData() {
		String number = edNumber.getText().toString();
		if (TextUtils.isEmpty(number)) {
			Toast.makeText(this, R.string.data_invalidate,
					Toast.LENGTH_LONG).show();
			return false;
		} else if (!StringUtil.isMobleOrFixedNumner(number)
				&& !StringUtil.isEmergencyNumner(number)
				&& !StringUtil.isShortNumner(number)) {
			Toast.makeText(this, R.string.number_call_fomat_err,
					Toast.LENGTH_LONG).show();
			return false;
		} else if (Utils.isTerminalInSleep(this)) {
			Toast.makeText(this, getString(R.string.terminal_in_sleep), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * 打包拨打电话内容
	 * 
	 * @return 打包后的数据内容
	 */
	private String packAddHttpContent() {
		return "HFWAPK--CALL," + babyAddr + "," + babyPassword
				+ "," + edNumber.getText().toString();
	}

	/**
	 * ClassName:PushMessageReceiver Description: CALL接收器
	 */
	public class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any result other than "SUCCESS" or "ERROR" is ignored and leaves the progress dialog
			// open.
			if (action != null && "CALL".equals(action)) {
				Log.v("Baby", "SettingCall PushMessageReceiver ACT_PUSH");
				String strResult = intent.getStringExtra("result");
				if ("SUCCESS".equals(strResult)) {
					closeProgressDailog();
					// Message 100 carries the success text for the base handler; the screen then
					// closes, since the call has been placed.
					mBaseHandler.obtainMessage(100,
							getString(R.string.call_open_success)).sendToTarget();
					abortBroadcast();
					finish();
				} else if ("ERROR".equals(strResult)) {
					closeProgressDailog();
					// On "ERROR" the screen stays open so the user can retry or change the number.
					showHintDialog(R.string.call_open_failure);
					abortBroadcast();
				}
			}
		}
	}
}
