package com.hi.huluwa.model;

/** One game result: the rating (stars), the score and the ranking. */
public class GameRankingDto {
	private float score;
	private int mscore;
	private int mranking;

	public float getScore() {
		return score;
	}

	public int getMscore() {
		return mscore;
	}

	public int getMranking() {
		return mranking;
	}
}
