package com.hi.huluwa.adapter;

import android.content.Context;

import com.hi.huluwa.model.NumberInfoJson;
import com.hi.huluwa.widget.BaseListItemWidget;

import java.util.List;

/**
 * White list rows (name, number). The display list (showOnly true) only shows them; the edit
 * list gives each row a delete view when the context is a BaseListItemWidget.onClickCallback.
 */
public class WhiteListAdapter extends RestListAdapter<NumberInfoJson> {
	private boolean showOnly;

	public WhiteListAdapter(Context context, List<NumberInfoJson> list, boolean showOnly) {
		super(context, list);
		this.showOnly = showOnly;
	}

	@Override
	protected String[] getItemData(NumberInfoJson info, int position) {
		return new String[] { info.getName(), info.getNumber() };
	}

	@Override
	protected BaseListItemWidget.onClickCallback getDelCallback(int position) {
		return showOnly ? null : super.getDelCallback(position);
	}
}
