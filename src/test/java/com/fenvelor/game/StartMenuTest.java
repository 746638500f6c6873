/*
 * Drives MainGame through Play and checks startup, the logo-to-menu flow, the sound and quality
 * toggles, the back key, lifecycle changes and the sound channels. After each action it reads
 * GameView's fields, the saved settings and Robolectric's shadows. stored reopens the gh_kendo
 * database on its own to check what was written, and menu and press wait for scene states and the
 * pool's active flag between taps. music registers media data so the shadow MediaPlayer can play a
 * raw resource. SoundPlayer's private fields are read by name, so renaming them breaks these
 * tests.
 */
package com.fenvelor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.client.BitmapTile;
import app.client.LayoutSlot;
import app.client.SoundPlayer;
import com.fenvelor.game.LogoScene.LogoState;
import com.gh.kendo.R;
import db.Database;

/** Jobs 1-4, 15, 16 and 18: start, logo and menu, sound and quality toggles, back key, lifecycle, sound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h850dp-mdpi")
public class StartMenuTest {
	static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE, WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	Play game = new Play();

	@After
	public void stop() throws InterruptedException {
		game.stop();
	}

	LogoScene logo() {
		return (LogoScene) game.view.scene;
	}

	HighScores stored() {
		// A separate Database on the same name reads what was stored, not the game's in-memory
		// HighScores.
		Database db = new Database(RuntimeEnvironment.getApplication(), "gh_kendo");
		db.open();
		HighScores s = db.load();
		db.close();
		return s;
	}

	/** Waits for the title name to settle, then taps into the menu. */
	void menu() {
		// instanceof is checked first, so logo() only casts a LogoScene.
		assertTrue(game.until(() -> game.view.scene instanceof LogoScene && logo().state == LogoState.LOGO_TITLE && !logo().active, 10000));
		game.tap(240, 400);
		assertTrue(game.until(() -> logo().state == LogoState.LOGO_MENU, 10000));
	}

	/** Taps a menu button and waits until the scene has handled it. */
	void press(int x, int y) {
		game.tap(x, y);
		// active goes true on a hit and false once the ten-frame countdown has called the scene,
		// as SlotRulesTest shows, so this waits for the button's action.
		assertTrue(game.until(() -> !game.view.spritePool.active, 10000));
	}

	/** Lets MediaPlayer.create(context, id) find the raw resource's music. */
	static void music(int id) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.gh.kendo/" + id), new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	static MediaPlayer player(SoundPlayer sound) {
		return ReflectionHelpers.getField(sound, "player");
	}

	@Test
	public void job1StartStoresDefaultsRunsLogoAddsBannerAsksPermissionsInTurn() {
		game.start();
		MainGame activity = game.activity;
		// The banner is null right after setup and appears later, placed after gameContainer in
		// rootLayout.
		assertNull(activity.bannerAd);
		HighScores s = stored();
		// These are the defaults written on first start: level 1, quality 1, bestRatio 1 (the
		// sound switch, which job 3 sets to 0) and selected -1.
		assertEquals(1, s.level);
		assertEquals(1, s.quality);
		assertEquals(1f, s.bestRatio, 0);
		assertEquals(-1, s.selected);
		assertTrue(game.view.soundPlayer.enabled);
		assertTrue(GameView.gameThread.isAlive());
		assertTrue(game.until(() -> game.view.scene instanceof LogoScene, 10000));
		assertEquals(GameThread.SceneEvent.EVT_LOGO, GameView.gameThread.currentEvent);
		LinearLayout root = activity.rootLayout;
		assertTrue(game.until(() -> activity.bannerAd != null && root.indexOfChild(activity.bannerAd) > root.indexOfChild(activity.gameContainer), 10000));
		assertTrue(root.indexOfChild(activity.gameContainer) >= 0);

		ShadowActivity shadow = shadowOf(activity);
		// Permissions are asked one at a time: READ first, and WRITE only after READ's result
		// comes back, both with request code 9122.
		assertArrayEquals(new String[] { READ }, shadow.getLastRequestedPermission().requestedPermissions);
		shadowOf(activity.getApplication()).grantPermissions(READ);
		activity.onRequestPermissionsResult(9122, new String[] { READ }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertArrayEquals(new String[] { WRITE }, shadow.getLastRequestedPermission().requestedPermissions);
		assertEquals(9122, shadow.getLastRequestedPermission().requestCode);
	}

	@Test
	@Config(qualifiers = "+en-rXA") // a region with no three-letter code
	public void job1StartsInARegionWithoutAThreeLetterCode() {
		game.start();
		assertSame(game.activity.gameContainer, game.view.getParent());
		assertSame(game.activity.rootLayout, game.activity.gameContainer.getParent());
		assertEquals("XA", game.view.countryCode);
	}

	@Test
	public void job2LogoFadesToTitleAndTapsReachMenuAndItsButtons() {
		game.start();
		assertTrue(game.until(() -> game.view.scene instanceof LogoScene && logo().state == LogoState.LOGO_INIT, 10000));
		menu();
		SpritePool pool = game.view.spritePool;
		// Each row is {slot, x, y}: a design point the button must contain, with left and top
		// inclusive and right and bottom exclusive.
		int[][] at = { { 0, 240, 200 }, { 1, 240, 320 }, { 2, 240, 440 }, { 3, 240, 560 }, { 4, 240, 680 }, { 20, 440, 765 }, { 30, 45, 765 }, { 40, 435, 710 } };
		for (int[] a : at) {
			LayoutSlot slot = pool.sprites[a[0]];
			assertTrue("slot " + a[0], slot.placed && slot.parentRef != null);
			assertTrue("slot " + a[0], a[1] >= slot.left && a[1] < slot.right && a[2] >= slot.top && a[2] < slot.bottom);
		}
		LayoutSlot rank = pool.sprites[3];
		// While held, RANK shows leftRef as its image; after release it is back to anchorRef and
		// buttons[5].code holds 3, the slot's index.
		game.touch(MotionEvent.ACTION_DOWN, 240, 560);
		assertTrue(pool.active);
		assertSame(rank.leftRef, rank.parentRef);
		game.touch(MotionEvent.ACTION_UP, 240, 560);
		assertTrue(game.until(() -> logo().state == LogoState.LOGO_RANK, 10000));
		assertEquals(3, game.view.input.buttons[5].code);
		assertSame(rank.anchorRef, rank.parentRef);
	}

	@Test
	public void job3SoundToggleIsSavedAndReadAtTheNextStart() throws InterruptedException {
		game.start();
		menu();
		GameView view = game.view;
		press(440, 765);
		assertFalse(view.soundPlayer.enabled);
		BitmapTile off = view.drawableStore.get(R.drawable.sound_off);
		assertNotNull(off);
		assertSame(off, view.spritePool.sprites[20].parentRef);
		// The sound switch is saved as bestRatio, now 0.
		assertEquals(0f, stored().bestRatio, 0);

		// The thread is ended and the activity destroyed before the new start, so the sound
		// setting has to come back from storage.
		game.stop();
		game.controller.pause().stop().destroy();
		game.start();
		assertFalse(game.view.soundPlayer.enabled);
		assertTrue(game.until(() -> game.view.scene instanceof LogoScene, 10000));
		assertSame(game.view.drawableStore.get(R.drawable.sound_off), game.view.spritePool.sprites[20].anchorRef);
	}

	@Test
	public void job4QualityToggleFlipsFilterAndIconAndIsSaved() {
		game.start();
		menu();
		GameView view = game.view;
		assertEquals(1, view.settings.quality);
		// With quality 1 bitmap filtering is off; the button at (45,765) sets 0, turns filtering
		// on and shows the high icon.
		assertFalse(view.graphics.paint.isFilterBitmap());
		press(45, 765);
		assertEquals(0, view.settings.quality);
		assertTrue(view.graphics.paint.isFilterBitmap());
		assertSame(view.drawableStore.get(R.drawable.high), view.spritePool.sprites[30].parentRef);
		assertEquals(0, stored().quality);
	}

	@Test
	public void job15BackShowsExitToastAndASecondBackFinishes() {
		game.start();
		assertTrue(game.until(() -> game.view.scene != null, 10000));
		game.back();
		assertEquals(game.activity.getString(R.string.fenvelor_exit_info), ShadowToast.getTextOfLatestToast());
		assertFalse(game.activity.isFinishing());
		game.back();
		assertTrue(game.activity.isFinishing());
		// The second back both finishes the activity and clears the thread's running flag.
		assertFalse(GameView.gameThread.running);
	}

	@Test
	public void job16PauseResumeAndConfigurationChangeKeepTheLiveGame() {
		music(R.raw.fenvelor_title);
		game.start();
		GameView view = game.view;
		GameThread thread = GameView.gameThread;
		assertTrue(game.until(() -> view.scene instanceof LogoScene && player(view.soundPlayer).isPlaying(), 10000));
		// pause suspends the game thread and stops the music; resume undoes both.
		game.controller.pause();
		assertTrue(thread.suspended);
		assertFalse(player(view.soundPlayer).isPlaying());
		game.controller.resume();
		assertFalse(thread.suspended);
		assertTrue(player(view.soundPlayer).isPlaying());

		// recreate gives a new MainGame but keeps the same GameView and static thread; the view is
		// re-parented into the new activity's layout and its mainGame points there.
		game.controller.recreate();
		MainGame next = game.controller.get();
		assertNotSame(game.activity, next);
		game.activity = next;
		assertSame(view, next.gameCanvas);
		assertSame(next, view.mainGame);
		assertSame(next.gameContainer, view.getParent());
		assertSame(next.rootLayout, next.gameContainer.getParent());
		assertSame(thread, GameView.gameThread);
		assertFalse(thread.suspended);
		// totalTime moving more than 100 past this reading shows the thread still runs after the
		// recreate.
		long t = GameThread.totalTime;
		assertTrue(game.until(() -> GameThread.totalTime > t + 100, 10000));
	}

	@Test
	public void job18EffectsRotateOverChannelsOneToFourAndMusicPlays() {
		music(R.raw.fenvelor_title);
		game.start();
		SoundPlayer sound = game.view.soundPlayer;
		assertTrue(game.until(() -> game.view.scene instanceof LogoScene && player(sound).isPlaying(), 10000));
		assertEquals(R.raw.fenvelor_title, shadowOf(player(sound)).getSourceResId());
		menu();
		// next[0] is nextTrack before any effect, then one reading after each of four effects.
		// Afterwards channel 0 holds no effect while channels 1 to 4 all hold common_ok.
		int[] next = new int[5];
		next[0] = ReflectionHelpers.getField(sound, "nextTrack");
		for (int i = 1; i < 5; i++) {
			sound.playEffect(R.raw.common_ok);
			next[i] = ReflectionHelpers.getField(sound, "nextTrack");
		}
		assertArrayEquals(new int[] { 2, 3, 4, 0, 2 }, next);
		Object[] tracks = ReflectionHelpers.getField(sound, "trackInfo");
		for (int i = 0; i < 5; i++)
			assertEquals("channel " + i, i == 0 ? 0 : R.raw.common_ok, (int) ReflectionHelpers.getField(tracks[i], "soundResId"));
	}
}
