package com.hi.huluwa.model;

/** Per-watch state kept by the app (not JSON). */
public class BabyData {
	// device version, e.g. "V1", "G1"
	private String version;
	// push registration, cleared when the network goes away
	private String channelId;
	private String userId;
	// the master (first guardian) number was changed and not yet synced
	private boolean masterChanged;
	// power saving (省电) / alarm SMS settings changed and not yet synced
	private boolean bChangeShengdian;
	private boolean bChangeAlarmSms;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isMasterChanged() {
		return masterChanged;
	}

	public void setMasterChange(boolean masterChanged) {
		this.masterChanged = masterChanged;
	}

	public boolean isbChangeShengdian() {
		return bChangeShengdian;
	}

	public void setbChangeShengdian(boolean bChangeShengdian) {
		this.bChangeShengdian = bChangeShengdian;
	}

	public boolean isbChangeAlarmSms() {
		return bChangeAlarmSms;
	}

	public void setbChangeAlarmSms(boolean bChangeAlarmSms) {
		this.bChangeAlarmSms = bChangeAlarmSms;
	}
}
