package com.hi.huluwa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.hi.huluwa.R;
import com.hi.huluwa.sweetalert.SweetAlertDialog;
import com.hi.huluwa.widget.BaseListItemWidget;
import com.hi.huluwa.widget.RestListItemWidget;

import java.util.List;

/**
 * Rows drawn by RestListItemWidget, two texts each, from a list. A row shows a delete view when
 * getDelCallback gives it a callback: by default the context, if it is one.
 */
public abstract class RestListAdapter<T> extends BaseAdapter {
	protected Context mContext;
	private List<T> mList;

	public RestListAdapter(Context context, List<T> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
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
		RestListItemWidget row = convertView != null ? (RestListItemWidget) convertView
				: new RestListItemWidget(mContext);
		row.setItemData(getItemData(mList.get(position), position));
		row.setMyIndex(position);
		row.setOnClickCallback(getDelCallback(position));
		return row;
	}

	/** The row's two texts. */
	protected abstract String[] getItemData(T item, int position);

	/** Asks to confirm the deletion; on confirm removes the item at index and runs onRemoved. */
	public void confirmRemove(final int index, final Runnable onRemoved) {
		new SweetAlertDialog(mContext)
				.setTitleText(mContext.getString(R.string.screen_hint))
				.setContentText(mContext.getString(R.string.screen_del_check))
				.setCancelText(mContext.getString(R.string.cancel))
				.setConfirmText(mContext.getString(R.string.ok))
				.showCancelButton(true)
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						mList.remove(index);
						onRemoved.run();
						sDialog.dismiss();
					}
				}).show();
	}

	protected BaseListItemWidget.onClickCallback getDelCallback(int position) {
		return mContext instanceof BaseListItemWidget.onClickCallback ? (BaseListItemWidget.onClickCallback) mContext
				: null;
	}
}
