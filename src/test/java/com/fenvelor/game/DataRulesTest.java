/*
 * Tests the score lists and settings held by HighScores, and their round trip through Database on
 * Robolectric's application context.
 */
package com.fenvelor.game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import db.Database;

/** The score lists and the settings record the rankings and every start rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
	/**
	 * saveResult stamps rows with today's date, so the expected value is built in the same
	 * yyyy-MM-dd form.
	 */
	static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

	static void assertRow(HighScores.ScoreEntry e, int score, String name, String date) {
		assertEquals(score, e.score);
		assertEquals(name, e.name);
		assertEquals(date, e.date);
	}

	@Test
	public void highScoreLists() {
		HighScores s = new HighScores();
		int[] scores = { 50, 80, 50, 10, 90, 5 };
		for (int i = 0; i < scores.length; i++)
			s.saveResult(0, scores[i], "r" + i);
		// Six results leave the best five in descending order. Of the tied 50s, r0 was saved first
		// and stays ahead of r2, and 5 drops out.
		String[] best = { "r4", "r1", "r0", "r2", "r3" };
		assertEquals(5, s.localScores[0].size());
		for (int i = 0; i < 5; i++)
			assertRow(s.getScore(false, i), new int[] { 90, 80, 50, 50, 10 }[i], best[i], TODAY);
		assertEquals(5, s.localScores[1].size());
		// Mode 1 has no results yet but still holds five rows, whose dates are null.
		assertNull(s.localScores[1].get(0).date);
		// the net ranking answer: emptied, refilled to 10 rows, rows in answer order
		s.addScore(true, 1, 1f, "old", "JP");
		s.clearList(true);
		// clearList then resetScores leaves ten empty rows. addScore fills them from the top in
		// answer order, unsorted, with the country stored in the date field, and the list stays at
		// ten.
		s.resetScores(true);
		assertEquals(10, s.netScores.size());
		s.addScore(true, 300, 1f, "kim", "KR");
		s.addScore(true, 500, 1f, "lee", "US");
		assertRow(s.getScore(true, 0), 300, "kim", "KR");
		assertRow(s.getScore(true, 1), 500, "lee", "US");
		assertRow(s.getScore(true, 2), 0, null, null);
		assertEquals(10, s.netScores.size());
	}

	@Test
	public void databaseRoundTrip() {
		Database db = new Database(RuntimeEnvironment.getApplication(), "rules.db");
		db.open();
		// An empty database loads as null.
		assertNull(db.load());
		HighScores s = new HighScores();
		s.saveResult(0, 70, "7 / 9");
		s.saveResult(1, 3, "3");
		db.save(s);
		// a second save replaces the record and all rows
		s.selected = 3;
		s.quality = 1;
		s.bestRatio = 0.75f;
		s.level = 4;
		s.stage = 2;
		s.combo = 7;
		s.coins = 120;
		s.note = "nick";
		s.lastDate = "2024-01-02";
		s.imageUri = "content://media/1";
		s.clearList(false);
		s.resetScores(false);
		s.saveResult(0, 90, "9 / 9");
		s.saveResult(0, 60, "6 / 9");
		s.saveResult(1, 12, "12");
		// The second save must replace the first: after reloading, mode 0 holds only 90 and 60,
		// then empty rows.
		db.save(s);
		db.close();
		// A fresh Database on the same file shows the values survive close.
		db = new Database(RuntimeEnvironment.getApplication(), "rules.db");
		db.open();
		HighScores r = db.load();
		db.close();
		assertEquals(3, r.selected);
		assertEquals(1, r.quality);
		assertEquals(0.75f, r.bestRatio, 0);
		assertEquals(4, r.level);
		assertEquals(2, r.stage);
		assertEquals(7, r.combo);
		assertEquals(120, r.coins);
		assertEquals("nick", r.note);
		assertEquals("2024-01-02", r.lastDate);
		assertEquals("content://media/1", r.imageUri);
		for (int mode = 0; mode < 2; mode++)
			assertEquals(5, r.localScores[mode].size());
		assertRow(r.localScores[0].get(0), 90, "9 / 9", TODAY);
		assertRow(r.localScores[0].get(1), 60, "6 / 9", TODAY);
		assertRow(r.localScores[0].get(2), 0, null, null);
		assertRow(r.localScores[1].get(0), 12, "12", TODAY);
		assertRow(r.localScores[1].get(1), 0, null, null);
	}
}
