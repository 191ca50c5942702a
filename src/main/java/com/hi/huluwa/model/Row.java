package com.hi.huluwa.model;

/** One row of a TableData. */
public class Row {
	public enum DataType {
		TEXT_VIEW
	}

	private Column[] columns;

	// index: the row's position; the list order already gives it, so it is not kept
	public Row(int index, Column[] columns) {
		this.columns = columns;
	}

	public Column getColumn(int index) {
		return columns[index];
	}
}
