/*
 * Holds the rows of a table screen and hands out their count and single rows by index.
 */
package com.hi.huluwa.model;

import java.util.ArrayList;
import java.util.List;

/** Rows of a list screen (not JSON). */
public class TableData {
	private List<Row> datas = new ArrayList<Row>();

	public void setDatas(List<Row> datas) {
		// A null list becomes an empty one, so getRowCount never fails for lack of data.
		this.datas = datas != null ? datas : new ArrayList<Row>();
	}

	public int getRowCount() {
		return datas.size();
	}

	public Row getRowItem(int index) {
		return datas.get(index);
	}
}
