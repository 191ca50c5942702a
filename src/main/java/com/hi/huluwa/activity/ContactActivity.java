/*
 * Lets the user pick a number from the device's phone book. onCreate binds an empty adapter to
 * contacts, then fills it through loadContacts either at once or after the runtime permission is
 * granted. A tap strips spaces and dashes from the number and finishes with it as the result.
 */
package com.hi.huluwa.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.hi.huluwa.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * ClassName:ContactActivity
 * Description: 选择联系人. Lists the phone book's numbers; a tap returns RESULT_OK with the String
 * extras "number" and "name".
 */
public class ContactActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Backs the adapter, so loadContacts adds rows here and then notifies the adapter.
	 */
	private List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
	private SimpleAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_list);
		setTitle(R.string.screen_contact_title);
		ListView listView = (ListView) findViewById(R.id.screen_list);
		TextView emptyView = (TextView) findViewById(R.id.screen_empty);
		emptyView.setText(R.string.screen_contact_empty);
		listView.setEmptyView(emptyView);
		mAdapter = new SimpleAdapter(this, contacts, android.R.layout.simple_list_item_2,
				new String[] { "name", "number" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		// From Android 6 the contacts permission is asked for at run time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Request code 0; onRequestPermissionsResult does not check it, since this is the
			// screen's one request.
			requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 0);
		} else {
			loadContacts();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, as when the request is interrupted, counts as denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadContacts();
		} else {
			Toast.makeText(this, R.string.screen_contact_denied, Toast.LENGTH_SHORT).show();
		}
	}

	private void loadContacts() {
		// Sorted by display name; a contact with several numbers gives one row per number.
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME);
		// A null cursor leaves the list empty.
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				Map<String, String> contact = new HashMap<String, String>();
				contact.put("name", cursor.getString(0));
				contact.put("number", cursor.getString(1));
				contacts.add(contact);
			}
		} finally {
			// Closed in finally so a failing read does not leave the cursor open.
			cursor.close();
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, String> contact = contacts.get(position);
		// A null number becomes empty so the replace calls cannot fail.
		String number = contact.get("number") == null ? "" : contact.get("number");
		Intent data = new Intent();
		// Phone books keep numbers formatted, e.g. "138 0013-8000".
		data.putExtra("number", number.replace(" ", "").replace("-", ""));
		data.putExtra("name", contact.get("name"));
		setResult(RESULT_OK, data);
		finish();
	}
}
