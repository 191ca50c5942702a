/*
 * Three on/off SMS report switches, held as ints with getters, setters and value equality over all
 * three.
 */
package com.hi.huluwa.model;

import java.util.Objects;

/** Which events the watch reports to the master by SMS (each 0 off, 1 on). */
public class TerminalConfCustomSMS {
	private int poweronoff;
	private int lowpower;
	private int energysaving;

	public int getPoweronoff() {
		return poweronoff;
	}

	public void setPoweronoff(int poweronoff) {
		this.poweronoff = poweronoff;
	}

	public int getLowpower() {
		return lowpower;
	}

	public void setLowpower(int lowpower) {
		this.lowpower = lowpower;
	}

	public int getEnergysaving() {
		return energysaving;
	}

	public void setEnergysaving(int energysaving) {
		this.energysaving = energysaving;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		TerminalConfCustomSMS other = (TerminalConfCustomSMS) o;
		// All three switches must match; e.g. 1,0,1 and 1,0,0 are unequal because energysaving
		// differs.
		return poweronoff == other.poweronoff && lowpower == other.lowpower
				&& energysaving == other.energysaving;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal objects hash alike in sets
		// and maps.
		return Objects.hash(poweronoff, lowpower, energysaving);
	}
}
