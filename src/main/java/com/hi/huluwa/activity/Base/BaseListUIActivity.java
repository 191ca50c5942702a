package com.hi.huluwa.activity.Base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.hi.huluwa.R;

/**
 * A list screen with a display panel and an edit panel: btn_add opens the edit panel, btn_ok
 * closes it (the screen applies the edit), btn_sync sends the settings.
 */
public class BaseListUIActivity extends BaseUIActivity {
	/** 0 adds an entry, any other value edits the entry at curPosition. */
	protected int action;
	protected int curPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showButtons(false, true);
		showEditPanle(false);
	}

	public void addToEditContainer(int layoutResId) {
		LayoutInflater.from(this).inflate(layoutResId, (ViewGroup) findViewById(R.id.edit_container), true);
	}

	public void setAddButtonText(int stringResId) {
		((Button) findViewById(R.id.btn_add)).setText(stringResId);
	}

	public void setNormalStatus(String status) {
		TextView normalStatus = (TextView) findViewById(R.id.normal_status);
		normalStatus.setText(status);
		normalStatus.setVisibility(View.VISIBLE);
	}

	public void showEditPanle(boolean show) {
		findViewById(R.id.edit_container).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.main_container).setVisibility(show ? View.GONE : View.VISIBLE);
		findViewById(R.id.btn_ok).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_add).setVisibility(show ? View.GONE : View.VISIBLE);
		findViewById(R.id.btn_sync).setVisibility(show ? View.GONE : View.VISIBLE);
	}

	public boolean isEditView() {
		return findViewById(R.id.edit_container).getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_add) {
			showEditPanle(true);
		}
	}

	@Override
	public void onBackPressed() {
		if (isEditView()) {
			showEditPanle(false);
		} else {
			super.onBackPressed();
		}
	}
}
