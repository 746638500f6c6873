package com.fenvelor.game;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The saved settings and the score lists. netScores is the net ranking (10 rows);
 * localScores holds the local results of modes 0 and 1 (5 rows each, best first). An empty row
 * has name and date null.
 */
public class HighScores {
	private static final int NET_ROWS = 10;
	private static final int LOCAL_ROWS = 5;

	public int selected, quality, level, stage, combo, coins;
	public float bestRatio;
	public String note, lastDate, imageUri;
	public ArrayList<ScoreEntry> netScores;
	public ArrayList<ScoreEntry>[] localScores;

	public static class ScoreEntry {
		public int score;
		public String name;
		public String date;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public HighScores() {
		netScores = new ArrayList<ScoreEntry>();
		localScores = new ArrayList[2];
		for (int i = 0; i < localScores.length; i++) {
			localScores[i] = new ArrayList<ScoreEntry>();
		}
		resetScores(true);
		resetScores(false);
	}

	public void release() {
		netScores.clear();
		for (int i = 0; i < localScores.length; i++) {
			localScores[i].clear();
		}
	}

	/** net false reads the mode 0 local list. */
	public ScoreEntry getScore(boolean net, int i) {
		return (net ? netScores : localScores[0]).get(i);
	}

	/** net false clears both local lists. */
	public void clearList(boolean net) {
		if (net) {
			netScores.clear();
		} else {
			for (int i = 0; i < localScores.length; i++) {
				localScores[i].clear();
			}
		}
	}

	/** Fills the list (net false: both local lists) back to its rows with empty entries. */
	public void resetScores(boolean net) {
		if (net) {
			fill(netScores, NET_ROWS);
		} else {
			for (int i = 0; i < localScores.length; i++) {
				fill(localScores[i], LOCAL_ROWS);
			}
		}
	}

	/**
	 * Puts the row into the first empty row of the list, or after the last one when none is
	 * empty, so the rows keep the order they were added in. The nation shows in the date column;
	 * the ratio is not kept. net false adds to the mode 0 local list.
	 */
	public void addScore(boolean net, int score, float ratio, String name, String nation) {
		ArrayList<ScoreEntry> list = net ? netScores : localScores[0];
		ScoreEntry e = new ScoreEntry();
		e.score = score;
		e.name = name;
		e.date = nation;
		for (int i = 0; i < list.size(); i++) {
			if (isEmpty(list.get(i))) {
				list.set(i, e);
				return;
			}
		}
		list.add(e);
	}

	/**
	 * A row dated today into localScores[mode], best score first (an equal score goes below the
	 * older one); the list keeps LOCAL_ROWS rows.
	 */
	public void saveResult(int mode, int score, String text) {
		ArrayList<ScoreEntry> list = localScores[mode];
		ScoreEntry e = new ScoreEntry();
		e.score = score;
		e.name = text;
		e.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		int at = 0;
		while (at < list.size() && list.get(at).date != null && list.get(at).score >= score) {
			at++;
		}
		list.add(at, e);
		while (list.size() > LOCAL_ROWS) {
			list.remove(list.size() - 1);
		}
		fill(list, LOCAL_ROWS);
	}

	private static boolean isEmpty(ScoreEntry e) {
		return e.name == null && e.date == null;
	}

	private static void fill(ArrayList<ScoreEntry> list, int rows) {
		while (list.size() < rows) {
			list.add(new ScoreEntry());
		}
	}
}
