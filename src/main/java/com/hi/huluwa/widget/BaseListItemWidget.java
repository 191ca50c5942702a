package com.hi.huluwa.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list row: the subclass's text columns in textLayout, then a delete view on the right that is
 * shown only while a callback is set.
 */
public abstract class BaseListItemWidget extends LinearLayout {

	public interface onClickCallback {
		void onDelClick(View view);
	}

	protected LinearLayout textLayout;
	private TextView delView;
	private int myIndex;
	private onClickCallback mCallback;

	public BaseListItemWidget(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		textLayout = new LinearLayout(context);
		textLayout.setOrientation(VERTICAL);
		addView(textLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		delView = new TextView(context);
		delView.setText("删除");
		delView.setTextColor(Color.RED);
		delView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		delView.setPadding(pad, pad, pad, pad);
		delView.setVisibility(GONE);
		delView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallback != null) {
					mCallback.onDelClick(BaseListItemWidget.this);
				}
			}
		});
		// Not focusable, so a ListView still gets the clicks on the rest of the row.
		delView.setFocusable(false);
		addView(delView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public abstract void setItemData(String[] dataArray);

	public int getMyIndex() {
		return myIndex;
	}

	public void setMyIndex(int index) {
		myIndex = index;
	}

	/** A null callback hides the delete view. */
	public void setOnClickCallback(onClickCallback callback) {
		mCallback = callback;
		delView.setVisibility(callback != null ? VISIBLE : GONE);
	}
}
