package com.hi.huluwa.model;

/** One cell of a Row. */
public class Column {
	private String content;

	// index, type and weight describe the cell's layout; only the text is read back
	public Column(int index, Row.DataType type, String content, int weight) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
