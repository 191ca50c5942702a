package com.hi.huluwa.model;

/** One voice or text message between the app and the watch. */
public class PPTDetails {
	// the stored file name, or the text itself for "appt"/"babyt"
	private String filename;
	// "yyyy-MM-dd HH:mm:ss"
	private String time;
	// "app", "baby" (voice), "appt", "babyt" (text)
	private String type;
	// length in seconds
	private int msglen;
	// 0 = unread
	private int readflag;
	// download url, filled in by the app
	private String url;
	// client-side UI state, not part of the JSON
	private transient boolean bPlaying;

	public String getFilename() {
		return filename;
	}

	public String getTime() {
		return time;
	}

	public String getType() {
		return type;
	}

	public int getMsglen() {
		return msglen;
	}

	public int getReadflag() {
		return readflag;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isbPlaying() {
		return bPlaying;
	}

	public void setbPlaying(boolean bPlaying) {
		this.bPlaying = bPlaying;
	}
}
