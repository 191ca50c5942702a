/*
 * A bean of watch settings whose field names match the JSON keys; each setting has a getter and
 * setter except reports and ppt, which are read-only. Most nested types compare by value, but this
 * class does not override equals, so two instances are equal only when they are the same object.
 */
package com.hi.huluwa.model;

import java.util.List;

/**
 * The watch's settings (LoginRsp configs). The app edits a deep copy of it (the temp settings)
 * and sends the whole object back with the Setting command.
 */
public class LoginTerminalConfJson {
	/**
	 * Like every object and list field here, stays null when its key is missing from the JSON.
	 */
	private TerminalAutoAnswerCall autoAnswer;
	// answer calls by shaking, 0/1
	private int gSensorAnswerCall;
	private TerminalConfCustomSMS customsms;
	private int callReminder;
	// "0" off, "1" on
	private String keyTone;
	// step counter, 0/1
	private int gSensor;
	private TerminalConfCall allowcalls;
	// guardian numbers, the first one is the master
	private List<NumberInfoJson> familyInfo;
	/**
	 * Only a getter exists, so an edited copy carries the list it was built with.
	 */
	private List<String> reports;
	private List<TerminalConfSleep> sleeps;
	private String sosnumber;
	private List<TerminalConfAlarm> alarms;
	/**
	 * No setter either; its url is the base for voice upload and download.
	 */
	private TerminalConfPpt ppt;

	public TerminalAutoAnswerCall getAutoAnswer() {
		return autoAnswer;
	}

	public void setAutoAnswer(TerminalAutoAnswerCall autoAnswer) {
		this.autoAnswer = autoAnswer;
	}

	public int getgSensorAnswerCall() {
		return gSensorAnswerCall;
	}

	public void setgSensorAnswerCall(int gSensorAnswerCall) {
		this.gSensorAnswerCall = gSensorAnswerCall;
	}

	public TerminalConfCustomSMS getCustomsms() {
		return customsms;
	}

	public void setCustomsms(TerminalConfCustomSMS customsms) {
		this.customsms = customsms;
	}

	public int getCallReminder() {
		return callReminder;
	}

	public void setCallReminder(int callReminder) {
		this.callReminder = callReminder;
	}

	public String getKeyTone() {
		return keyTone;
	}

	public void setKeyTone(String keyTone) {
		this.keyTone = keyTone;
	}

	public int getgSensor() {
		return gSensor;
	}

	public void setgSensor(int gSensor) {
		this.gSensor = gSensor;
	}

	public TerminalConfCall getAllowcalls() {
		return allowcalls;
	}

	public void setAllowcalls(TerminalConfCall allowcalls) {
		this.allowcalls = allowcalls;
	}

	/**
	 * Returns the live list, so changes made through it edit this object.
	 */
	public List<NumberInfoJson> getFamilyInfo() {
		return familyInfo;
	}

	public void setFamilyInfo(List<NumberInfoJson> familyInfo) {
		this.familyInfo = familyInfo;
	}

	public List<String> getReports() {
		return reports;
	}

	public List<TerminalConfSleep> getSleeps() {
		return sleeps;
	}

	public void setSleeps(List<TerminalConfSleep> sleeps) {
		this.sleeps = sleeps;
	}

	public String getSosnumber() {
		return sosnumber;
	}

	public void setSosnumber(String sosnumber) {
		this.sosnumber = sosnumber;
	}

	public List<TerminalConfAlarm> getAlarms() {
		return alarms;
	}

	public void setAlarms(List<TerminalConfAlarm> alarms) {
		this.alarms = alarms;
	}

	public TerminalConfPpt getPpt() {
		return ppt;
	}
}
