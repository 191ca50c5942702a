package com.hi.huluwa.model;

import java.util.List;

/** GetPPTListsRsp: one page of messages, oldest first. */
public class PPTListRspDto extends CommandRspDto {
	private List<PPTDetails> lists;

	public List<PPTDetails> getLists() {
		return lists;
	}
}
