package com.hi.huluwa.model;

/** Where voice messages go: upload = url + "ngxupload", download = url + "ngxdownload?filename=". */
public class TerminalConfPpt {
	// ends with "/"
	private String url;

	public String getUrl() {
		return url;
	}
}
