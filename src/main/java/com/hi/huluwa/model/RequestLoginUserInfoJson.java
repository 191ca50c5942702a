package com.hi.huluwa.model;

/** One entry of LoginRsp terminals. */
public class RequestLoginUserInfoJson {
	// "terminal" marks a watch
	private String description;
	private String nickName;
	private String phonenum;

	public String getDescription() {
		return description;
	}

	public String getNickName() {
		return nickName;
	}

	public String getPhonenum() {
		return phonenum;
	}
}
