/*
 * Runs the ranking screens end to end through Play. Each test taps in design coordinates from the
 * title through the menu to the local ranking, waiting on LogoScene's state and active flag at
 * every change. The net-ranking tests listen on local port 8081 with either the real RankServer,
 * seeded over its line protocol, or a scripted socket that answers each CMD=RRG line with the next
 * notice. The tests then check the rows stored in HighScores, the dialogs found through
 * ShadowDialog and the intents the activity started, and they release the port in finally blocks
 * so the next test can bind it.
 */
package com.fenvelor.game;

import static com.fenvelor.game.LogoScene.LogoState.LOGO_MENU;
import static com.fenvelor.game.LogoScene.LogoState.LOGO_RANK;
import static com.fenvelor.game.LogoScene.LogoState.LOGO_RANKNET;
import static com.fenvelor.game.LogoScene.LogoState.LOGO_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gh.jranking.RankActivity;
import com.gh.kendo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import rankserver.RankServer;

/** Jobs 8, 9 and 17: the local ranking, the net ranking and the server's notices. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h850dp-mdpi")
public class RankingTest {
	Play game = new Play();

	@After
	public void stop() throws InterruptedException {
		game.stop();
	}

	/**
	 * Returns null while another kind of scene runs, so at() can be used as a safe check before
	 * any cast.
	 */
	LogoScene logo() {
		GameScene s = game.view.scene;
		return s instanceof LogoScene ? (LogoScene) s : null;
	}

	boolean at(LogoScene.LogoState state) {
		LogoScene l = logo();
		return l != null && l.state == state;
	}

	void tapTo(int x, int y, LogoScene.LogoState state) {
		game.tap(x, y);
		assertTrue("reached " + state, game.until(() -> at(state), 10000));
	}

	/** From the logo (or its replay) through the title and the menu to the local ranking. */
	void toRank() {
		// at() runs first, so logo() is dereferenced only once the scene is a LogoScene. The wait
		// also covers the logo replaying after a notice.
		assertTrue(game.until(() -> at(LOGO_TITLE) && !logo().active, 10000));
		tapTo(240, 400, LOGO_MENU);
		tapTo(240, 560, LOGO_RANK);
	}

	/** NET RANK in the local ranking; waits until the answer has arrived. */
	void netRank() {
		tapTo(380, 750, LOGO_RANKNET);
		// active dropping back to false is taken as the request finished; the 10 s cap covers the
		// socket round trip.
		assertTrue("answer", game.until(() -> !logo().active, 10000));
	}

	/** Waits for the condition without running the main looper. */
	static void hold(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Play.rest(10);
	}

	/** Waits for a shown dialog with this message. */
	AlertDialog dialog(String message) {
		// The wait's result is ignored; find runs again so the assert reports the missing message
		// after 10 s.
		game.until(() -> find(message) != null, 10000);
		AlertDialog d = find(message);
		assertNotNull("dialog " + message, d);
		return d;
	}

	/** Its positive button; the click is handled on the main looper. */
	void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Unlike Play.dialog this does not wait afterwards, so anything the game thread does later
		// needs its own wait.
		shadowOf(Looper.getMainLooper()).idle();
	}

	AlertDialog find(String message) {
		// Only dialogs still showing count, so a dismissed one with the same text is skipped;
		// String.valueOf keeps a null message from throwing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	/** Bright (text) pixels in the left column of a ranking row whose text top is y. */
	int textAt(int y) {
		// Scans x 45 to 134 and y to y+24 of a fresh screen copy. It counts pixels whose blue,
		// green and red bytes all exceed 200, ignoring alpha. A row of text gives dozens of hits
		// and an empty row gives 0.
		Bitmap screen = game.screen();
		int n = 0;
		for (int py = y; py < y + 25; py++)
			for (int px = 45; px < 135; px++) {
				int c = screen.getPixel(px, py);
				if ((c & 0xFF) > 200 && (c >> 8 & 0xFF) > 200 && (c >> 16 & 0xFF) > 200)
					n++;
			}
		return n;
	}

	static String send(String line) throws IOException {
		// Uses one connection per line and returns the first reply line, or null if the server
		// closes without one.
		try (Socket s = new Socket("127.0.0.1", 8081)) {
			s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	/** Job 8: RANK opens the local ranking (RankActivity, request 10) showing the saved rows; BACK -> menu. */
	@Test
	public void localRankingShowsSavedResults() {
		game.start();
		// Stores a mode 0 result of 4321 for ACE before the menu is reached, so the ranking built
		// from the settings has one row.
		game.view.settings.saveResult(0, 4321, "ACE");
		toRank();
		// the game thread starts it just after the state change; the permission request is there too
		ShadowActivity.IntentForResult[] rank = { null };
		assertTrue("RankActivity opened", game.until(() -> {
			for (ShadowActivity.IntentForResult f; (f = shadowOf(game.activity).getNextStartedActivityForResult()) != null;)
				if (f.intent.getComponent() != null && RankActivity.class.getName().equals(f.intent.getComponent().getClassName()))
					rank[0] = f;
			return rank[0] != null;
		}, 10000));
		assertEquals(10, rank[0].requestCode);
		// TIDS lists the modes as id,name pairs joined by '/'.
		assertEquals("0,TIME ATTACK/1,INFINITY", rank[0].intent.getStringExtra("TIDS"));
		// the saved mode 0 row writes its rank and score at the left; the empty mode 1 row does not
		assertTrue("saved row drawn", game.until(() -> textAt(200) > 20, 10000));
		assertEquals(0, textAt(450));
		tapTo(100, 750, LOGO_MENU);
	}

	/** Job 9: NET RANK lists the server's rows best first; BACK -> local ranking, NEXT -> menu; server down -> info dialog, menu. */
	@Test
	public void netRankingListsServerRows() throws Exception {
		// Seeds three mode 0 scores for gh_kendo out of order; only the first reply is checked.
		RankServer server = new RankServer(8081);
		server.start();
		try {
			assertEquals("CMD=REG&RES=OK", send("CMD=REG&GID=gh_kendo&TID=0&SC=300&NM=bo&NT=KOR"));
			send("CMD=REG&GID=gh_kendo&TID=0&SC=500&NM=al&NT=USA");
			send("CMD=REG&GID=gh_kendo&TID=0&SC=100&NM=cy&NT=JPN");
			game.start();
			toRank();
			netRank();
			// The order 500, 300, 100 shows the rows arrive sorted best first, and the country
			// code sent as NT is stored in the date field.
			HighScores s = game.view.settings;
			String[] names = { "al", "bo", "cy" };
			int[] scores = { 500, 300, 100 };
			for (int i = 0; i < 3; i++) {
				assertEquals(names[i], s.getScore(true, i).name);
				assertEquals(scores[i], s.getScore(true, i).score);
			}
			assertEquals("USA", s.getScore(true, 0).date);
			// Rows 3 to 9 stay with null names, so unfilled rows of the ten read here remain
			// empty.
			for (int i = 3; i < 10; i++)
				assertNull("row " + i, s.getScore(true, i).name);
			tapTo(100, 750, LOGO_RANK);
			netRank();
			tapTo(380, 750, LOGO_MENU);
		} finally {
			server.stop();
		}
		// The server is stopped by now, so this request fails; the state still reaches the menu,
		// and the dialog is checked after it.
		tapTo(240, 560, LOGO_RANK);
		tapTo(380, 750, LOGO_MENU);
		AlertDialog d = dialog(game.activity.getString(R.string.fenvelor_info_sever));
		assertEquals("INFO", String.valueOf(shadowOf(d).getTitle()));
	}

	/** Job 17: NOT -> info dialog; ADG -> web strip + dialog; XUX -> update dialog opening its URL; ERR -> dialog 10, OK finishes. */
	@Test
	public void serverNoticesOnTheRankingSocket() throws Exception {
		// The answers go out in this order, one for each line containing CMD=RRG; other lines get
		// no reply.
		ArrayDeque<String> script = new ArrayDeque<>(Arrays.asList("CMD=ADG&URL=http://localhost/&AID=1&TXT=ad",
				"CMD=NOT&TXT=hello", "CMD=XUX&URL=http://localhost/update&TXT=new", "CMD=ERR&TXT=down"));
		// setReuseAddress before bind lets the port be taken again right after the previous test
		// closed it.
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", 8081));
		// Each accepted connection is served until the client closes it or the script runs out.
		// Closing the ServerSocket in finally makes accept throw, and the IOException branch ends
		// the thread; the daemon flag keeps it from holding the JVM open.
		Thread answers = new Thread(() -> {
			while (!script.isEmpty()) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = s.getOutputStream();
					for (String line; (line = in.readLine()) != null && !script.isEmpty();)
						if (line.contains("CMD=RRG")) {
							out.write((script.poll() + "\n").getBytes(StandardCharsets.UTF_8));
							out.flush();
						}
				} catch (IOException e) {
					return;
				}
			}
		});
		answers.setDaemon(true);
		answers.start();
		try {
			game.start();
			toRank();
			netRank();
			AlertDialog ad = dialog("ad");
			assertEquals("INFO", String.valueOf(shadowOf(ad).getTitle()));
			// The ad notice adds a WebView to rootLayout; this polls the children for one.
			assertTrue("web strip", game.until(() -> {
				ViewGroup root = game.activity.rootLayout;
				for (int i = 0; i < root.getChildCount(); i++)
					if (root.getChildAt(i) instanceof WebView)
						return true;
				return false;
			}, 10000));
			ok(ad);
			// AID replays the logo
			toRank();
			netRank();
			ok(dialog("hello"));
			tapTo(100, 750, LOGO_RANK);
			netRank();
			// Earlier intents are cleared, so the next started activity must be the one opened by
			// the update dialog's OK.
			shadowOf(game.activity).clearNextStartedActivities();
			ok(dialog("new"));
			Intent view = shadowOf(game.activity).getNextStartedActivity();
			assertNotNull("update opened", view);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://localhost/update", view.getDataString());
			tapTo(100, 750, LOGO_RANK);
			// A plain tap rather than tapTo, because the waits below must not idle the main
			// looper; the dialog stays unbuilt while the state moves to the menu.
			game.tap(380, 750);
			// the UI thread builds the dialog some frames after the answer, as on a busy phone
			hold(() -> ((LogoScene) game.view.scene).state == LOGO_MENU, 10000);
			// totalTime is held until it has advanced by more than 150 past the state change, so
			// the game thread runs on while the dialog's post is still queued; dialog() then idles
			// the looper and builds it.
			long answered = GameThread.totalTime;
			hold(() -> GameThread.totalTime > answered + 150, 2000);
			ok(dialog("down"));
			assertTrue(game.activity.isFinishing());
		} finally {
			// The socket is closed before the join so a thread blocked in accept can exit; the
			// join waits at most 2 s.
			server.close();
			answers.join(2000);
		}
	}
}
