package com.hi.huluwa.model;

/**
 * Fields common to every server answer. Each body is parsed as this first, then as the richer
 * DTO that its command names.
 */
public class CommandRspDto {
	private String command;
	// 0 ok/done, 1 refused or failed (see cause), 2 pending: poll again after period seconds
	private int status;
	private String cause;
	private int period;
	// 1: the app must relay content to the watch by SMS
	private int sendsms;
	private String content;

	public String getCommand() {
		return command;
	}

	public int getStatus() {
		return status;
	}

	public String getCause() {
		return cause;
	}

	public int getPeriod() {
		return period;
	}

	public int getSendsms() {
		return sendsms;
	}

	public String getContent() {
		return content;
	}
}
