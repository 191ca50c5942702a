/*
 * A name and phone number pair with value equality on both fields, so list equals, contains and
 * remove match entries by content.
 */
package com.hi.huluwa.model;

import java.util.Objects;

/** A named phone number (guardian, white list entry). */
public class NumberInfoJson {
	private String name;
	private String number;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		NumberInfoJson other = (NumberInfoJson) o;
		// Two null names (or numbers) count as equal; the same number under another name is a
		// different entry.
		return Objects.equals(name, other.name) && Objects.equals(number, other.number);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, number);
	}
}
