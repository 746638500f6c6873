/*
 * Robolectric tests that play the sword game through a Play driver. Each test starts the game,
 * waits on scene and state conditions with until, taps screen points or slashes blades, and then
 * checks scores, saved high scores and the activities started for a result. enter() walks from the
 * title through the menu into a BladeScene, and the menu y picks the mode; result() ends a round
 * through its popup; clock() reads the game clock between frames. Every wait is asserted, so a
 * condition that is not met within its milliseconds fails the test.
 */
package com.fenvelor.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.gh.jranking.RankActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The sword game (BladeScene): time-bonus and infinity modes, pause, and the ranking answer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h850dp-mdpi")
public class SwordGameTest {
	/**
	 * JUnit makes a new test instance for each test method, so each test drives its own Play.
	 */
	Play game = new Play();

	@After
	public void stop() throws InterruptedException {
		// Runs after every test, including one that failed, so each started game is stopped again.
		game.stop();
	}

	/** Starts the game, taps past the title and taps the menu button at (240, y). */
	BladeScene enter(int y) {
		game.start();
		// The first tap is sent only once the title scene is no longer active, which is the same
		// condition result() waits on before it taps the popup.
		assertTrue(game.until(() -> game.view.scene instanceof LogoScene && ((LogoScene) game.view.scene).state == LogoScene.LogoState.LOGO_TITLE && !game.view.scene.active, 10000));
		game.tap(240, 400);
		assertTrue(game.until(() -> ((LogoScene) game.view.scene).state == LogoScene.LogoState.LOGO_MENU, 10000));
		// In these tests, y 200 enters the mode that is checked as 2, and y 320 the mode that is
		// checked as 1.
		game.tap(240, y);
		assertTrue(game.until(() -> game.view.scene instanceof BladeScene && ((BladeScene) game.view.scene).state == BladeScene.GameState.SEL_TITLE, 10000));
		return (BladeScene) game.view.scene;
	}

	/** Waits for the result popup, taps it and returns the ranking request it started. */
	ShadowActivity.IntentForResult result(BladeScene scene, BladeScene.GameState state) {
		assertTrue(game.until(() -> scene.state == state, 12000));
		assertTrue("the popup slides in", scene.active && scene.finished);
		assertTrue(game.until(() -> !scene.active, 10000));
		game.tap(240, 400);
		assertTrue(game.until(() -> game.view.scene instanceof LogoScene, 10000));
		// Robolectric returns started-for-result intents in order and removes each one it returns,
		// so this is the request that the popup tap started.
		return shadowOf(game.activity).getNextStartedActivityForResult();
	}

	/** timeLeft plus the frames' total time, read between two frames. */
	long clock(BladeScene scene) {
		// Suspending the thread and resting 150 ms is how both fields come to be read between
		// frames; the flag is cleared right after, so the waits that follow see the game running.
		GameView.gameThread.suspended = true;
		Play.rest(150);
		long sum = scene.timeLeft + GameThread.totalTime;
		GameView.gameThread.suspended = false;
		return sum;
	}

	@Test
	public void timeBonusModeScoresCutsAndSavesTheResult() {
		// Menu y 200 enters the time-bonus mode, stored as mode 2; its results go to
		// localScores[0] and to ranking TID 0.
		BladeScene scene = enter(200);
		assertEquals(2, game.view.playerStats.mode);
		BladeScene.Blade first = scene.blade;
		// Aiming 40 past the blade's draw height misses it.
		game.slash(first, scene.slashAngle, first.getDrawLayer().height + 40);
		assertTrue("a miss brings a new object", game.until(() -> scene.blade != first, 10000));
		// After the miss, the score stays under the 70 that a cut adds, and objectCount counts the
		// new object as 2.
		assertTrue(scene.score < 70);
		assertEquals(0, scene.comboCount);
		assertEquals(2, scene.objectCount);

		BladeScene.Blade second = scene.blade;
		int score = scene.score;
		// each frame adds its time to totalTime and takes it off timeLeft: only the bonus moves the sum
		long clock = clock(scene);
		game.slash(second, scene.slashAngle, 0);
		// Offset 0 slashes through the blade, and state 1 is the state a cut blade reaches.
		assertTrue(game.until(() -> second.state == 1, 10000));
		assertTrue("cut share " + second.getPercent(), scene.score - score >= 70);
		assertEquals(1, scene.comboCount);
		assertTrue("cut within the second", scene.lastCutTime > 0);
		assertEquals("the rest of the second added", scene.lastCutTime, clock(scene) - clock, 50);

		// Setting timeLeft to zero ends the round at once, so S_TIMECLEAR arrives without playing
		// out the clock.
		scene.timeLeft = 0;
		ShadowActivity.IntentForResult rank = result(scene, BladeScene.GameState.S_TIMECLEAR);
		HighScores.ScoreEntry row = game.view.settings.localScores[0].get(0);
		assertEquals(scene.score, row.score);
		assertEquals("1 / 2", row.name);
		assertNotNull(row.date);
		// Request code 11 is the score registration started from the popup, while the ranking view
		// in the last test uses 10. TID is 0 here even though playerStats.mode is 2.
		assertEquals(11, rank.requestCode);
		assertEquals(RankActivity.class.getName(), rank.intent.getComponent().getClassName());
		assertEquals(0, rank.intent.getIntExtra("TID", -1));
		assertEquals(row.score, rank.intent.getIntExtra("SCORE", -1));
		assertTrue(game.until(() -> ((LogoScene) game.view.scene).state == LogoScene.LogoState.LOGO_TITLE, 10000));
	}

	@Test
	public void infinityModeLevelsUpAndEndsOnTheFirstFailedCut() {
		// Menu y 320 enters the infinity mode, mode 1, which is saved to localScores[1] and sent
		// with TID 1.
		BladeScene scene = enter(320);
		assertEquals(1, game.view.playerStats.mode);
		int width = scene.trail.strokeWidth;
		// objectCount is raised to 10 before the cut, and the test expects that single cut to
		// bring level 2.
		scene.objectCount = 10;
		BladeScene.Blade first = scene.blade;
		game.slash(first, scene.slashAngle, 0);
		assertTrue(game.until(() -> scene.level == 2, 10000));
		// Level 2 narrows the trail by one, both in the int field and in the paint that draws it.
		assertEquals(width - 1, scene.trail.strokeWidth);
		assertEquals(width - 1, scene.trail.paint.getStrokeWidth(), 0);

		// The next slash goes only to a new blade still in state 0, not to the one just cut.
		assertTrue(game.until(() -> scene.blade != first && scene.blade.state == 0, 10000));
		game.slash(scene.blade, scene.slashAngle, scene.blade.getDrawLayer().height + 40);
		ShadowActivity.IntentForResult rank = result(scene, BladeScene.GameState.S_MUHANCLEAR);
		HighScores.ScoreEntry row = game.view.settings.localScores[1].get(0);
		assertEquals(scene.score, row.score);
		assertEquals("1", row.name);
		assertEquals(11, rank.requestCode);
		assertEquals(1, rank.intent.getIntExtra("TID", -1));
	}

	@Test
	public void exitPausesTheGameAndAsks() {
		BladeScene scene = enter(200);
		// (30, 25) is the exit button; tapping it pauses the scene into SEL_PAUSE and shows a
		// dialog.
		game.tap(30, 25);
		assertTrue(game.until(() -> scene.state == BladeScene.GameState.SEL_PAUSE && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
		game.dialog("no");
		assertTrue(game.until(() -> scene.state == BladeScene.GameState.SEL_TITLE, 10000));
		long left = scene.timeLeft;
		// After the answer no, timeLeft must fall by more than 100, which shows the pause was
		// lifted.
		assertTrue("the clock runs again", game.until(() -> scene.timeLeft < left - 100, 10000));

		game.tap(30, 25);
		assertTrue(game.until(() -> scene.state == BladeScene.GameState.SEL_PAUSE && ShadowDialog.getLatestDialog().isShowing(), 10000));
		game.dialog("yes");
		assertTrue(game.until(() -> game.view.scene instanceof LogoScene && ((LogoScene) game.view.scene).state == LogoScene.LogoState.LOGO_TITLE, 10000));
	}

	@Test
	public void rankingAnswerStoresTheNickAndOpensTheModeRanking() {
		game.start();
		// Opens the ranking directly without playing, then takes the intent it started so the test
		// can answer it as the ranking screen would.
		game.activity.openRanking(game.view.dbName, game.view.version, 0, -1, "", 120, 3, "3 / 5", "BGID", "2131230891");
		Intent sent = shadowOf(game.activity).getNextStartedActivityForResult().intent;
		Intent answer = new Intent().putExtra("NICK", "blade").putExtra("UID", 42).putExtra("TID", 1);
		shadowOf(game.activity).receiveResult(sent, Activity.RESULT_OK, answer);
		// The answer's nick is kept in settings.note and its UID in settings.selected; the
		// database is reopened below to check that both were also written there.
		assertEquals("blade", game.view.settings.note);
		assertEquals(42, game.view.settings.selected);
		game.view.database.open();
		HighScores saved = game.view.database.load();
		game.view.database.close();
		assertEquals("blade", saved.note);
		assertEquals(42, saved.selected);
		ShadowActivity.IntentForResult rank = shadowOf(game.activity).getNextStartedActivityForResult();
		// The follow-up ranking view uses request code 10, lists both modes in TIDS, and carries
		// TID 1, the UID and the nick from the answer.
		assertEquals(10, rank.requestCode);
		assertEquals("0,TIME ATTACK/1,INFINITY", rank.intent.getStringExtra("TIDS"));
		assertEquals(1, rank.intent.getIntExtra("TID", -1));
		assertEquals(42, rank.intent.getIntExtra("UID", 0));
		assertEquals("blade", rank.intent.getStringExtra("NICK"));
	}
}
