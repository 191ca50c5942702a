/*
 * Shows a fixed list of game names from the screen_games string array and opens a game's screen
 * when a row is tapped. onCreate fills the list and registers the activity itself as the item
 * listener, so onItemClick receives each tap's row position.
 */
package com.hi.huluwa.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseUIActivity;

/**
 * 
 * ClassName:SettingGameActivity
 * Description: 游戏. Lists the watch's games; a tap opens the game's screen.
 */
public class SettingGameActivity extends BaseUIActivity implements AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.screen_list);
		setTitle(R.string.screen_game_title);
		showButtons(false, true);
		ListView listView = (ListView) findViewById(R.id.screen_list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.screen_games)));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only position 0 opens a screen, sliding in from the left; taps on any other row do
		// nothing.
		switch (position) {
		case 0:// 运动小达人
			startActivity(new Intent(this, SettingGame1Activity.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;
		}
	}
}
