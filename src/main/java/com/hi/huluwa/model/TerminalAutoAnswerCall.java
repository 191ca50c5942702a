/*
 * Auto-answer setting held as a type and a delay, compared by value on both fields.
 */
package com.hi.huluwa.model;

import java.util.Objects;

/** Automatic answering of incoming calls on the watch. */
public class TerminalAutoAnswerCall {
	// 0 = off
	private int type;
	// seconds before answering, 5..20
	private int time;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		TerminalAutoAnswerCall other = (TerminalAutoAnswerCall) o;
		// Both ints must match; e.g. type 1 with time 5 differs from type 1 with time 10.
		return type == other.type && time == other.time;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, time);
	}
}
