/*
 * One alarm as a time string plus an on/off flag, with value equality over both.
 */
package com.hi.huluwa.model;

import java.util.Objects;

/** An alarm clock of the watch. */
public class TerminalConfAlarm {
	// "HH:mm"
	private String time;
	// 1 on, 0 off
	private int flag;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		TerminalConfAlarm other = (TerminalConfAlarm) o;
		// Times compare as exact strings, so "7:00" and "07:00" are different alarms; two null
		// times are equal.
		return flag == other.flag && Objects.equals(time, other.time);
	}

	@Override
	public int hashCode() {
		return Objects.hash(time, flag);
	}
}
