package com.hi.huluwa.model;

import java.util.List;

/** LoginRsp: the watch list, the current watch's settings and its feature masks. */
public class LoginRspDto extends CommandRspDto {
	private TerminalInfo terminalinfo;
	// game mask, "00000000" = no games
	private String gmask;
	// feature mask, hex digits (at least 4)
	private String mask;
	private List<RequestLoginUserInfoJson> terminals;
	private LoginTerminalConfJson configs;

	public TerminalInfo getTerminalinfo() {
		return terminalinfo;
	}

	public String getGmask() {
		return gmask;
	}

	public String getMask() {
		return mask;
	}

	public List<RequestLoginUserInfoJson> getTerminals() {
		return terminals;
	}

	public LoginTerminalConfJson getConfigs() {
		return configs;
	}

	public void setConfigs(LoginTerminalConfJson configs) {
		this.configs = configs;
	}
}
