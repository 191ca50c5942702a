/*
 * Builds the list of watches from the login data once in onCreate. A tap saves that watch's number
 * as the current one, then opens Map2Activity and closes this screen. Without login data only the
 * re-login dialog is shown and the list is never set up.
 */
package com.hi.huluwa.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;
import com.hi.huluwa.model.RequestLoginUserInfoJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * ClassName:ChangeTerminalActivity
 * Description: 选择儿童机. Lists the login's watches; a tap makes it the current watch and opens
 * the map.
 */
public class ChangeTerminalActivity extends BaseUIActivity implements AdapterView.OnItemClickListener {
	/**
	 * Each row maps name to the nickname and number to the phone number; row order matches list
	 * position, which onItemClick relies on.
	 */
	private List<Map<String, String>> terminals = new ArrayList<Map<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.screen_list);
		setTitle(R.string.screen_terminal_title);
		showButtons(false, true);
		if (getLoginData() == null) {
			showExitHintDialog(getString(R.string.relogin_hint));
			// Returning leaves the list without adapter; the dialog takes the user to the login
			// screen.
			return;
		}
		// The entries described as "terminal" are the watches.
		if (getLoginData().getTerminals() != null) {
			for (RequestLoginUserInfoJson terminal : getLoginData().getTerminals()) {
				if ("terminal".equals(terminal.getDescription())) {
					Map<String, String> item = new HashMap<String, String>();
					item.put("name", terminal.getNickName());
					item.put("number", terminal.getPhonenum());
					terminals.add(item);
				}
			}
		}
		ListView listView = (ListView) findViewById(R.id.screen_list);
		TextView emptyView = (TextView) findViewById(R.id.screen_empty);
		// Shown in place of the list when the login has no watch entries.
		emptyView.setText(R.string.screen_terminal_empty);
		listView.setEmptyView(emptyView);
		listView.setAdapter(new SimpleAdapter(this, terminals, android.R.layout.simple_list_item_2,
				new String[] { "name", "number" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The number becomes baby_addr, which Map2Activity reads to show the current watch.
		Utils.setCurrentBabyAddr(this, terminals.get(position).get("number"));
		startActivity(new Intent(this, Map2Activity.class));
		finish();
	}
}
