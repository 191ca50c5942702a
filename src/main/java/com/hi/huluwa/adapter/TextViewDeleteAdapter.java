/*
 * Builds list rows in code, each a number text followed by a "×" text; tapping the "×" calls the
 * DelButtonClickListener with that row's position. getView creates a row only when no recycled
 * view is given and keeps its two TextViews in a ViewHolder stored as the row's tag; recycled rows
 * just get new text and a new position tag.
 */
package com.hi.huluwa.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Rows of a number and a "×" that asks the listener to delete that row. */
public class TextViewDeleteAdapter extends BaseAdapter {

	public interface DelButtonClickListener {
		void delete(int position);
	}

	private Context mContext;
	private List<String> mList;
	private DelButtonClickListener mDelListener;

	public TextViewDeleteAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
	}

	public void setDelButtonClickListener(DelButtonClickListener listener) {
		mDelListener = listener;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// 10 dp in pixels; for example, at density 2.0 the padding is 20 px.
			int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			holder = new ViewHolder();
			holder.number = new TextView(mContext);
			holder.number.setTextColor(Color.BLACK);
			holder.number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.number.setPadding(pad, pad, pad, pad);
			// Width 0 with weight 1 lets the number fill whatever space the "×" leaves.
			row.addView(holder.number, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			holder.delete = new TextView(mContext);
			holder.delete.setText("×");
			holder.delete.setTextColor(Color.GRAY);
			holder.delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			holder.delete.setPadding(pad, 0, pad, 0);
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps on "×" are ignored until setDelButtonClickListener has been called.
					if (mDelListener != null) {
						mDelListener.delete((Integer) v.getTag());
					}
				}
			});
			// Not focusable, so the list's item click still works on the number.
			holder.delete.setFocusable(false);
			row.addView(holder.delete, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			row.setTag(holder);
			convertView = row;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.number.setText(mList.get(position));
		// Set on every bind, because a recycled row keeps its one click listener, which reads the
		// current position from this tag.
		holder.delete.setTag(position);
		return convertView;
	}

	private static class ViewHolder {
		TextView number;
		TextView delete;
	}
}
