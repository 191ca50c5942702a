/*
 * A rest period stored as start and end strings, compared by value.
 */
package com.hi.huluwa.model;

import java.util.Objects;

/** A rest period of the watch, "HH:mm" to "HH:mm"; it may cross midnight. */
public class TerminalConfSleep {
	private String starttime;
	private String endtime;

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		TerminalConfSleep other = (TerminalConfSleep) o;
		// Compares the raw strings only; no time is parsed, so a period crossing midnight, such as
		// "22:00" to "06:00", is stored and compared like any other.
		return Objects.equals(starttime, other.starttime)
				&& Objects.equals(endtime, other.endtime);
	}

	@Override
	public int hashCode() {
		return Objects.hash(starttime, endtime);
	}
}
