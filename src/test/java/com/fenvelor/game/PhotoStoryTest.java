/*
 * End-to-end Robolectric tests that drive the running game through Play on a 480x850 mdpi screen,
 * where dp equal pixels. Taps and drags go in as screen pixels, gallery picks are answered through
 * the shadow activity, and scene state is polled with until. The tests cover cutting and saving a
 * face photo, a face game round, the intro speech and the title menu. @After stops the game so
 * that each test starts a fresh one.
 */
package com.fenvelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.client.BitmapTile;

/** Jobs 11-14: face photo, face game, intro story, title scene. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h850dp-mdpi")
public class PhotoStoryTest {
	Play game = new Play();

	@After
	public void stop() throws InterruptedException {
		game.stop();
	}

	PhotoScene photo() {
		// Returns null unless the current scene is a PhotoScene, so polling lambdas can run while
		// scenes change.
		return game.view.scene instanceof PhotoScene ? (PhotoScene) game.view.scene : null;
	}

	boolean photoIn(PhotoScene.PhotoState state) {
		PhotoScene s = photo();
		return s != null && s.state == state;
	}

	/** Waits for the gallery pick the scene asked for and answers it with a 600x400 JPEG file (a camera photo). */
	void answerPick(int request) throws Exception {
		// The array lets the polling lambda keep the pick it found.
		IntentForResult[] pick = { null };
		assertTrue("picker opened", game.until(() -> {
			// Other started activities are taken off the queue and skipped until an ACTION_PICK
			// appears.
			IntentForResult next = shadowOf(game.activity).getNextStartedActivityForResult();
			if (next != null && Intent.ACTION_PICK.equals(next.intent.getAction()))
				pick[0] = next;
			return pick[0] != null;
		}, 10000));
		assertEquals(request, pick[0].requestCode);
		assertEquals("the user's photos", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick[0].intent.getData());
		// The JPEG is named after the request code, stored in the cache dir, and returned as a
		// file Uri with RESULT_OK.
		File file = new File(game.activity.getCacheDir(), "pick" + request + ".jpg");
		Bitmap bmp = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		shadowOf(game.activity).receiveResult(pick[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** Drags one outline through the corners without lifting (a move and the up can share a frame). */
	void outline(int[][] corners) {
		game.touch(MotionEvent.ACTION_DOWN, corners[0][0], corners[0][1]);
		// Each side is split into four moves using integer division, then the up lands back on the
		// first corner.
		for (int c = 1; c < corners.length; c++)
			for (int i = 1; i <= 4; i++)
				game.touch(MotionEvent.ACTION_MOVE, corners[c - 1][0] + (corners[c][0] - corners[c - 1][0]) * i / 4,
						corners[c - 1][1] + (corners[c][1] - corners[c - 1][1]) * i / 4);
		game.touch(MotionEvent.ACTION_UP, corners[0][0], corners[0][1]);
	}

	@Test
	public void facePhotoIsPickedCutSavedAndSet() throws Exception {
		game.start();
		// Taps are sent only after the logo title is shown and the scene is no longer active.
		assertTrue(game.until(() -> game.view.scene instanceof LogoScene
				&& ((LogoScene) game.view.scene).state == LogoScene.LogoState.LOGO_TITLE && !game.view.scene.active, 10000));
		game.tap(240, 300);
		assertTrue(game.until(() -> ((LogoScene) game.view.scene).state == LogoScene.LogoState.LOGO_MENU, 10000));
		game.tap(240, 440);
		assertTrue("PHOTO fades into PhotoScene", game.until(() -> photoIn(PhotoScene.PhotoState.SCN_INIT), 10000));
		// A face is already set on entry.
		assertNotNull(game.view.playerStats.face);

		game.tap(420, 300);
		assertTrue("EDIT", game.until(() -> photoIn(PhotoScene.PhotoState.SCN_EDIT), 10000));
		game.tap(420, 100);
		answerPick(1);
		assertTrue("NEW PHOTO", game.until(() -> photoIn(PhotoScene.PhotoState.SCN_EDITNEWFACE), 10000));
		PhotoScene scene = photo();
		// The 600x400 pick is scaled to width 480, so its height is 400 × 480 / 600 = 320.
		assertEquals(480, scene.photo.width);
		assertEquals(320, scene.photo.height);

		// The outline closes the square from 100 to 260 and runs on to (180,100), so its end
		// overlaps its start.
		outline(new int[][] { { 100, 100 }, { 260, 100 }, { 260, 260 }, { 100, 260 }, { 100, 100 }, { 180, 100 } });
		game.tap(380, 650);
		assertTrue("CUT mode", game.until(() -> scene.mode == 1, 10000));
		// In CUT mode (1), a tap inside the outline keeps that region, and mode then reads 99.
		game.tap(180, 180);
		assertTrue(game.until(() -> scene.mode == 99, 10000));
		BitmapTile cut = scene.drawer.currentMap;
		assertEquals("inside kept", 0xFF, cut.bitmap.getPixel(180, 180) >>> 24);
		assertEquals("outside cleared", 0, cut.bitmap.getPixel(30, 30) >>> 24);
		assertEquals(0, cut.bitmap.getPixel(400, 300) >>> 24);
		// A later tap outside must not change the cut.
		game.tap(30, 30);
		game.waitMs(300);
		assertEquals("a tap on the result keeps the cut", 0xFF, cut.bitmap.getPixel(180, 180) >>> 24);
		assertEquals(0, cut.bitmap.getPixel(30, 30) >>> 24);

		game.tap(380, 650);
		assertTrue("OK", game.until(() -> photoIn(PhotoScene.PhotoState.SCN_INIT), 10000));
		assertNotNull("saved to MediaStore", game.view.settings.imageUri);
		// OK stores a MediaStore Uri and makes the cut tile itself the face. The saved image keeps
		// the same alpha inside and outside.
		assertSame(cut, game.view.playerStats.face);
		try (InputStream in = game.activity.getContentResolver().openInputStream(Uri.parse(game.view.settings.imageUri))) {
			Bitmap saved = BitmapFactory.decodeStream(in);
			assertEquals(0xFF, saved.getPixel(180, 180) >>> 24);
			assertEquals(0, saved.getPixel(30, 30) >>> 24);
		}

		game.tap(420, 300);
		assertTrue(game.until(() -> photoIn(PhotoScene.PhotoState.SCN_EDIT), 10000));
		game.tap(420, 300);
		// GET PHOTO with request 2 sets the face straight from the pick at width 200: 400 × 200 /
		// 600 = 133.3, kept as 133.
		answerPick(2);
		assertTrue("GET PHOTO", game.until(() -> game.view.playerStats.face != cut, 10000));
		assertEquals(200, game.view.playerStats.face.width);
		assertEquals(133, game.view.playerStats.face.height);
		assertEquals(PhotoScene.PhotoState.SCN_INIT, photo().state);

		// storage unavailable: MediaStore inserts nothing
		game.tap(420, 300);
		assertTrue(game.until(() -> photoIn(PhotoScene.PhotoState.SCN_EDIT), 10000));
		game.tap(420, 100);
		answerPick(1);
		assertTrue(game.until(() -> photoIn(PhotoScene.PhotoState.SCN_EDITNEWFACE), 10000));
		game.tap(380, 650);
		assertTrue(game.until(() -> photo().mode == 1, 10000));
		game.tap(180, 180);
		assertTrue(game.until(() -> photo().mode == 99, 10000));
		// This provider's insert returns null, so saving gets no Uri. The game thread must
		// survive, and imageUri ends up null.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		game.tap(380, 650);
		assertTrue(game.until(() -> photoIn(PhotoScene.PhotoState.SCN_INIT), 10000));
		game.waitMs(200);
		assertTrue("the game goes on", GameView.gameThread.isAlive());
		assertEquals(null, game.view.settings.imageUri);
	}

	@Test
	public void faceGameScoresCutsAndEndsTheRound() {
		game.start();
		// switchEvent goes straight to the photo scene, skipping the logo menus.
		GameView.gameThread.switchEvent(GameThread.SceneEvent.EVT_PHOTO);
		assertTrue(game.until(() -> photoIn(PhotoScene.PhotoState.SCN_INIT), 10000));
		game.tap(420, 100);
		assertTrue("START", game.until(() -> game.view.scene instanceof GameScene2
				&& ((GameScene2) game.view.scene).state == GameScene2.GameState.SEL_TITLE, 10000));
		GameScene2 scene = (GameScene2) game.view.scene;
		// The round is 99 s, and up to 4 s may pass before this check.
		assertTrue("99 s round", scene.timeLeft > 95000 && scene.timeLeft <= 99000);

		// Slashing along the slice's own angle is expected to score.
		game.slash(scene.slice, scene.sliceAngle, 0);
		assertTrue("a good cut is scored", game.until(() -> scene.score > 0, 10000));
		assertEquals(scene.score, scene.scoreCounter.total);

		assertTrue("result popup", game.until(() -> {
			// the round's end without waiting 99 s; set again only if a frame overwrote it
			if (scene.state == GameScene2.GameState.SEL_TITLE && scene.timeLeft > 1000)
				scene.timeLeft = 1;
			return scene.state == GameScene2.GameState.S_TIMECLEAR && !scene.active;
		}, 10000));
		// Tapping the result popup returns to the logo at its title.
		game.tap(240, 400);
		assertTrue("back to the logo", game.until(() -> game.view.scene instanceof LogoScene, 10000));
		assertEquals(LogoScene.LogoState.LOGO_TITLE, ((LogoScene) game.view.scene).state);
	}

	/** Pixels that differ between two screens inside the speech box. */
	static int changed(Bitmap a, Bitmap b) {
		int n = 0;
		// Samples every second pixel of x 20 to 460 and y 620 to 790: 220 × 85 = 18700 points.
		for (int y = 620; y < 790; y += 2)
			for (int x = 20; x < 460; x += 2)
				if (a.getPixel(x, y) != b.getPixel(x, y))
					n++;
		return n;
	}

	@Test
	public void introTypesTheSpeechAndGoesToTheSwordGame() {
		game.start();
		GameView.gameThread.switchEvent(GameThread.SceneEvent.EVT_SELECTGAME);
		assertTrue(game.until(() -> game.view.scene instanceof IntroScene, 10000));
		IntroScene scene = (IntroScene) game.view.scene;
		assertEquals("fades in", IntroScene.SceneState.S_INIT, scene.state);
		assertTrue(game.until(() -> scene.state == IntroScene.SceneState.S_START && !scene.active
				&& scene.frameCount > 300, 10000));
		Bitmap early = game.screen();
		int typed = scene.frameCount;
		// The wait's result is not checked. Only the difference of more than 50 samples must hold.
		game.until(() -> scene.frameCount > typed + 800, 2000);
		assertTrue("the speech is typed out", changed(early, game.screen()) > 50);

		// SKIP sits at the bottom right and leads through S_END to BladeScene.
		game.tap(430, 780);
		assertTrue("SKIP", game.until(() -> scene.state == IntroScene.SceneState.S_END, 10000));
		assertTrue("the sword game", game.until(() -> game.view.scene instanceof BladeScene, 10000));
	}

	/** Pure white pixels (the sprites' text) in a band around y. */
	static int white(Bitmap b, int y) {
		int n = 0;
		// Counts in a 40-row band centred on y, over x 160 to 319.
		for (int j = y - 20; j < y + 20; j++)
			for (int x = 160; x < 320; x++)
				if (b.getPixel(x, j) == 0xFFFFFFFF)
					n++;
		return n;
	}

	@Test
	public void titleSceneShowsReadyAndExitAndStartsAtTheGivenState() {
		game.start();
		GameView.gameThread.switchEvent(GameThread.SceneEvent.EVT_TITLE);
		assertTrue(game.until(() -> game.view.scene instanceof TitleScene
				&& ((TitleScene) game.view.scene).state == TitleScene.MenuState.S_TITLE, 10000));
		assertTrue("READY and EXIT shown", game.until(() -> {
			Bitmap shown = game.screen();
			// READY near y 360 and EXIT near y 440 must each show more than 20 pure white pixels.
			return white(shown, 360) > 20 && white(shown, 440) > 20;
		}, 10000));
		game.tap(240, 440);
		assertTrue("EXIT -> logo", game.until(() -> game.view.scene instanceof LogoScene, 10000));

		// startState picks the menu the next TitleScene opens at, and it reads 0 again once used.
		GameView.gameThread.startState = TitleScene.MenuState.S_RANKMENU.ordinal();
		GameView.gameThread.switchEvent(GameThread.SceneEvent.EVT_TITLE);
		assertTrue(game.until(() -> game.view.scene instanceof TitleScene, 10000));
		TitleScene title = (TitleScene) game.view.scene;
		assertEquals(TitleScene.MenuState.S_RANKMENU, title.state);
		assertEquals(0, GameView.gameThread.startState);
		// BACK at y 520 returns the rank menu to the main menu.
		game.tap(240, 520);
		assertTrue("BACK", game.until(() -> title.state == TitleScene.MenuState.S_MAINMENU, 10000));
	}
}
