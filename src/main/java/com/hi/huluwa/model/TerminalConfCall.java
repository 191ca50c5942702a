package com.hi.huluwa.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Incoming call permission of the watch. */
public class TerminalConfCall {
	// 0 allow all, 1 forbid all, 2 only the numbers in allowInfo
	private int type;
	private List<NumberInfoJson> allowInfo;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** Never null: the white list screen edits this list in place. */
	public List<NumberInfoJson> getAllowInfo() {
		if (allowInfo == null)
			allowInfo = new ArrayList<NumberInfoJson>();
		return allowInfo;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		TerminalConfCall other = (TerminalConfCall) o;
		return type == other.type && getAllowInfo().equals(other.getAllowInfo());
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, getAllowInfo());
	}
}
