package com.hi.huluwa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.hi.huluwa.model.NumberInfoJson;
import com.hi.huluwa.widget.BaseListItemWidget;
import com.hi.huluwa.widget.RestListItemWidget;

import java.util.List;

/**
 * White list rows (name, number). The display list (showOnly true) only shows them; the edit
 * list gives each row a delete view when the context is a BaseListItemWidget.onClickCallback.
 */
public class WhiteListAdapter extends BaseAdapter {

	private Context mContext;
	private List<NumberInfoJson> mList;
	private boolean showOnly;

	public WhiteListAdapter(Context context, List<NumberInfoJson> list, boolean showOnly) {
		mContext = context;
		mList = list;
		this.showOnly = showOnly;
	}

	@Override
	public int getCount() {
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
		RestListItemWidget item;
		if (convertView instanceof RestListItemWidget) {
			item = (RestListItemWidget) convertView;
		} else {
			item = new RestListItemWidget(mContext);
			if (!showOnly && mContext instanceof BaseListItemWidget.onClickCallback) {
				item.setOnClickCallback((BaseListItemWidget.onClickCallback) mContext);
			}
		}
		NumberInfoJson info = mList.get(position);
		item.setItemData(new String[] { info.getName(), info.getNumber() });
		item.setMyIndex(position);
		return item;
	}
}
