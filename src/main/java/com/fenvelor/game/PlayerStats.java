package com.fenvelor.game;

import app.client.BitmapTile;

import data.Loader;

/**
 * The player's state across scenes: the game mode, the face photo and the score of the running
 * game.
 */
public class PlayerStats {
	GameView game;
	/** 0 time attack, 1 infinity, 2 time bonus, 3 photo. */
	public int mode;
	public BitmapTile face;
	public Loader loader;
	int score;

	public PlayerStats(GameView game) {
		this.game = game;
	}

	/**
	 * 0 marks a game's start and resets the score count.
	 */
	public void setProgress(float progress) {
		if (progress == 0) {
			score = 0;
		}
	}

	public void addScore(int amount) {
		score += amount;
	}

	/**
	 * The score added since the last setProgress(0).
	 */
	public int getScore() {
		return score;
	}
}
