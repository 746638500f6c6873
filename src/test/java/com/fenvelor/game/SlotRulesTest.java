/*
 * Checks SpritePool's slot logic without an activity. setUp builds a bare GameView with a 480x800
 * Graphics and a scene that only records onSlotTapped calls. The tests set input button 0 by hand
 * and call handleTouch and draw directly. One test follows a press through its ten-frame countdown
 * to a single callback; the other checks which tiles release recycles.
 */
package com.fenvelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.client.BitmapTile;
import app.client.Graphics;
import app.client.Input;
import app.client.LayoutSlot;

/** The slot taps every scene's buttons rest on. */
@RunWith(RobolectricTestRunner.class)
public class SlotRulesTest {
	GameView view;
	Graphics g;
	SpritePool pool;
	TapScene scene = new TapScene();

	/**
	 * update returns true and the lifecycle calls do nothing, so only the tap callback shows up in
	 * the results.
	 */
	static class TapScene extends GameScene {
		int taps;
		LayoutSlot tapped;
		public boolean update() { return true; }
		public void release() {}
		public void pause() {}
		public void resume() {}
		public void onSlotTapped(LayoutSlot slot) {
			taps++;
			tapped = slot;
		}
	}

	@Before
	public void setUp() {
		view = new GameView(RuntimeEnvironment.getApplication(), null, null);
		g = new Graphics(new Canvas(), 0, 0, 480, 800);
		g.setContext(RuntimeEnvironment.getApplication());
		view.graphics = g;
		scene.init(view, null);
		pool = view.spritePool;
		// The pool calls back into this scene when a countdown ends, so the scene is set here
		// before any test presses.
		pool.scene = scene;
	}

	/** A button 40x20 at (100,200) with a pressed image: touched outside, inside, another while active, then 10 frames. */
	@Test
	public void tapCountsDownTenFramesThenCallsTheSceneOnce() {
		BitmapTile normal = g.createTile(40, 20), pressed = g.createTile(40, 20);
		normal.bitmap.eraseColor(Color.GREEN);
		pressed.bitmap.eraseColor(Color.RED);
		pool.spawnWithOverlay(3, 100, 200, 0, 0, 0, normal, pressed);
		LayoutSlot slot = pool.sprites[3];
		Input.Button down = view.input.buttons[0];
		// x 99 is one pixel left of the 40-wide button at 100, so the press misses; 139, set next,
		// is its last column and hits.
		down.pressed = true;
		down.x = 99;
		down.y = 210;
		scene.handleTouch(slot);
		assertEquals(0, slot.frame);
		assertFalse(pool.active);
		down.x = 139;
		scene.handleTouch(slot);
		assertEquals(10, slot.frame);
		assertTrue(pool.active);
		assertSame("pressed image", pressed, slot.parentRef);
		// Slot 4 sits at (0,0) with a 40x20 tile, so (10,10) is inside it; it still gets no
		// countdown because pool.active is set while slot 3 counts down.
		pool.spawn(4, 0, 0, 0, 0, 0, normal);
		down.x = 10;
		down.y = 10;
		scene.handleTouch(pool.sprites[4]);
		assertEquals("no second countdown", 0, pool.sprites[4].frame);
		// Nine draws leave one frame, so the red pressed image still shows at (120,210). The tenth
		// draw makes the single callback and restores the green image, and an eleventh calls
		// nothing.
		for (int i = 0; i < 9; i++)
			pool.draw(g, 3);
		assertEquals(Color.RED, g.bitmap.getPixel(120, 210));
		assertEquals(0, scene.taps);
		pool.draw(g, 3);
		assertEquals(1, scene.taps);
		assertSame(slot, scene.tapped);
		assertSame(normal, slot.parentRef);
		pool.draw(g, 3);
		assertEquals(1, scene.taps);
		assertEquals(Color.GREEN, g.bitmap.getPixel(120, 210));
	}

	/** Text buttons own their tiles: a new text or release recycles them; a shared drawable is left alone. */
	@Test
	public void textSpriteTilesAreRecycledByRelease() {
		pool.createTextSprite(view, 7, "EXIT", 40, Color.WHITE, Color.BLACK, 240, 400, 5);
		BitmapTile first = pool.sprites[7].anchorRef;
		assertNotNull(first.bitmap);
		pool.createTextSprite(view, 7, "READY", 40, Color.WHITE, Color.BLACK, 240, 400, 5);
		BitmapTile second = pool.sprites[7].anchorRef;
		assertNull("the old text is recycled", first.bitmap);
		assertNotNull(second.bitmap);
		assertTrue("the text is drawn", hasInk(second));
		// The text sprite is drawn onto its own tile, so a fill after it checks that Graphics
		// targets the screen bitmap again.
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 1, 1);
		assertEquals("the canvas draws on the screen again", Color.BLUE, g.bitmap.getPixel(0, 0));
		pool.release(7);
		assertNull(second.bitmap);
		BitmapTile shared = g.createTile(10, 10);
		pool.spawn(8, 0, 0, 0, 0, 0, shared);
		pool.release(8);
		assertNotNull(shared.bitmap);
	}

	/**
	 * Any non-zero pixel counts, including one with zero alpha but colour bits; a blank new tile
	 * is all 0.
	 */
	static boolean hasInk(BitmapTile t) {
		for (int y = 0; y < t.height; y++)
			for (int x = 0; x < t.width; x++)
				if (t.bitmap.getPixel(x, y) != 0)
					return true;
		return false;
	}
}
