/*
 * Builds a list row with two text columns by inflating a layout into the inherited textLayout,
 * then fills both columns from a two-string array.
 */
package com.hi.huluwa.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.huluwa.R;

public class RestListItemWidget extends BaseListItemWidget {

	private TextView dataColumn1;
	private TextView dataColumn2;
	public RestListItemWidget(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent, so its size comes from the params passed to
		// addView below.
		LinearLayout view = (LinearLayout)inflater.inflate(R.layout.rest_item_widget, null); 
		dataColumn1 = (TextView) view.findViewById(R.id.dataColumn1);
		dataColumn2 = (TextView) view.findViewById(R.id.dataColumn2);
	    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    textLayout.addView(view, ll);
	}

	@Override
	public void setItemData(String[] dataArray) {
		// An array of any length other than two leaves the earlier text in place; a null array
		// throws.
		if(dataArray.length == 2) {
			dataColumn1.setText(dataArray[0]);
			dataColumn2.setText(dataArray[1]);
		}
	}



	
}
