package com.hi.huluwa.model;

import java.util.List;

/** GetGSensorInfoRsp: step counts of the last 7 days, oldest first, today last. */
public class GSensorInfoRspDto extends CommandRspDto {
	private List<Integer> steps;

	public List<Integer> getSteps() {
		return steps;
	}
}
