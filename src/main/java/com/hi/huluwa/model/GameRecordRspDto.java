/*
 * Server reply that adds the list of game results to the common status fields.
 */
package com.hi.huluwa.model;

import java.util.List;

/** GetGameRecordRsp: the watch's game results. */
public class GameRecordRspDto extends CommandRspDto {
	private List<GameRankingDto> gameRankings;

	public List<GameRankingDto> getGameRankings() {
		return gameRankings;
	}
}
