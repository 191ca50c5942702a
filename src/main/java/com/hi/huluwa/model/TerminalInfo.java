package com.hi.huluwa.model;

/** The watch's model and push state (LoginRsp terminalinfo). */
public class TerminalInfo {
	// terminal model, e.g. contains "G211"
	private String type;
	// 1 = push off, anything else = on
	private int push;

	public String getType() {
		return type;
	}

	public int getPush() {
		return push;
	}

	public void setPush(int push) {
		this.push = push;
	}
}
