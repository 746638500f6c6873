/*
 * Robolectric tests of the drawing helpers over a 480x800 Graphics: the mask that measures how
 * much of a guide line a stroke has painted, the fade sequencer, gravity placement, sprite sheet
 * timing, and the map editor that keeps only an outlined region. Each test builds its own objects
 * over the g made in setUp.
 */
package app.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import com.fenvelor.game.MapEditor;

import engine.SpriteSheet;

/** Rules of the drawing side the sword games, the menus and the face cutter rest on. */
@RunWith(RobolectricTestRunner.class)
public class DrawRulesTest {
	Graphics g;

	@Before
	public void setUp() {
		// The fade test reads this screen's pixels at the centre (240,400) and at the corners.
		g = new Graphics(new Canvas(), 0, 0, 480, 800);
		g.setContext(RuntimeEnvironment.getApplication());
	}

	static Path line(int x1, int y1, int x2, int y2) {
		Path p = new Path();
		p.moveTo(x1, y1);
		p.lineTo(x2, y2);
		return p;
	}

	/** The cut share: a guide line 200 wide and 10 thick, placed at (100,300), painted half then whole. */
	@Test
	public void maskCountsThePaintedShareOfTheGuideLine() {
		TileRenderer guide = new TileRenderer(g, g.createTile(200, 40));
		guide.drawSegment(0, 20, 200, 20, 0xAAFFFF11, 0xFF0000AA, 10, 5);
		Mask mask = new Mask(g, guide);
		// The offset puts layer (0,0) at screen (100,300), so the line at layer y 20 lies at
		// screen y 320, from x 100 to 300.
		mask.offsetX = 100;
		mask.offsetY = 300;
		assertTrue(mask.refreshCount());
		assertEquals(0f, mask.getPercent(), 0f);
		assertTrue("outside the layer", mask.isMasked(99, 320));
		assertTrue("outside the layer", mask.isMasked(150, 340));
		assertTrue("untouched line", mask.isMasked(150, 320));
		Path half = line(100, 320, 200, 320);
		// This stroke covers layer x 0 to 100 of the 200-wide line, hence about 50 percent after
		// refreshCount.
		mask.drawStroke(half, 20, 0xFF00FFFF, 0xFFFFFF00);
		RectF bounds = new RectF();
		half.computeBounds(bounds, true);
		assertEquals("the caller's path is not moved", 100f, bounds.left, 0f);
		assertTrue(mask.refreshCount());
		assertEquals(50f, mask.getPercent(), 1f);
		assertFalse("painted", mask.isMasked(150, 320));
		assertTrue(mask.isMasked(250, 320));
		// Running from 90 to 310, the stroke overshoots both ends of the line, so the whole line
		// counts.
		mask.drawStroke(line(90, 320, 310, 320), 20, 0xFF00FFFF, 0xFFFFFF00);
		mask.refreshCount();
		assertEquals(100f, mask.getPercent(), 1f);
		// Layer pixel (50,20) still holds the line colour given to drawSegment, so the strokes are
		// expected to leave the draw layer's own pixels alone.
		assertEquals("the drawn object keeps its line", 0xFF0000AA, mask.getDrawLayer().getTile().bitmap.getPixel(50, 20));
	}

	/** The screen fades of the scenes: an overlay on the layer each frame, then the callback once. */
	@Test
	public void sequencerDrawsTheFadeThenCallsBackOnce() {
		Sequencer seq = new Sequencer(g);
		assertFalse("idle", seq.advance(30));
		final int[] finished = {0};
		seq.setDuration(100);
		seq.start(Sequencer.MODE_FADE_IN, new BaseTile() {
			@Override
			public void onFinished(int mode) {
				finished[0]++;
			}
		});
		assertTrue(seq.isActive());
		assertTrue(seq.advance(50));
		// After 50 of the 100 ms of a fade-in, the centre overlay is still at alpha 0. After the
		// full 100 ms both corners read about 127, the callback has run once and the paint is back
		// to full alpha.
		assertEquals(0, Color.alpha(g.bitmap.getPixel(240, 400)));
		assertEquals(0, finished[0]);
		assertTrue(seq.advance(50));
		assertEquals(127, Color.alpha(g.bitmap.getPixel(0, 0)), 1);
		assertEquals(127, Color.alpha(g.bitmap.getPixel(479, 799)), 1);
		assertEquals("later drawing is opaque", 255, g.paint.getAlpha());
		assertEquals(1, finished[0]);
		assertFalse(seq.isActive());
		// Once finished, further advance calls return false and do not call back again.
		assertFalse(seq.advance(50));
		assertEquals(1, finished[0]);
		g.reset();
		// A null callback is accepted, and 50 ms into a fade-out the centre pixel is fully opaque.
		seq.start(Sequencer.MODE_FADE_OUT, null);
		assertTrue(seq.advance(50));
		assertEquals("fade out starts opaque", 255, Color.alpha(g.bitmap.getPixel(240, 400)));
	}

	/** Gravity 0, 5 and 10 around the pivot (100,200) of a 40x20 child; an anchor tile adds its size. */
	@Test
	public void layoutSlotPlacesByGravity() {
		LayoutSlot s = new LayoutSlot();
		// Gravity 0 puts the top-left corner on the pivot: (100,200) to (140,220), with the
		// content centre at (120,210).
		s.place(1, 100, 200, 40, 20, 0, null);
		assertArrayEquals(new int[] {100, 200, 140, 220, 120, 210}, new int[] {s.left, s.top, s.right, s.bottom, s.contentX, s.contentY});
		// Gravity 5 centres the 40x20 child on the pivot: 100-20=80 and 200-10=190.
		s.place(1, 100, 200, 40, 20, 5, null);
		assertArrayEquals(new int[] {80, 190, 120, 210, 100, 200}, new int[] {s.left, s.top, s.right, s.bottom, s.contentX, s.contentY});
		assertEquals("the pivot is kept", 100, s.anchorX);
		BitmapTile tile = g.createTile(10, 10);
		// Gravity 10 puts the bottom-right corner on the pivot, and the 10x10 tile widens the box
		// to 50x30: left 100-50=50, top 200-30=170, centre (75,185).
		s.place(2, 100, 200, 40, 20, 10, tile);
		assertArrayEquals(new int[] {50, 170, 100, 200, 75, 185}, new int[] {s.left, s.top, s.right, s.bottom, s.contentX, s.contentY});
		assertEquals(tile, s.parentRef);
		assertEquals(0, s.frame);
	}

	static ByteArrayInputStream text(String s) throws IOException {
		return new ByteArrayInputStream(s.getBytes("UTF-8"));
	}

	/** Character and digit sheets: frames, animations, looping and once-played animations, a bad line. */
	@Test
	public void spriteSheetParsesAndStepsFramesByTime() throws IOException {
		SpriteSheet sheet = new SpriteSheet(text("# three frames\n\nf 0 0 10 20\n  f 10 0 10 20\nf 20 0 10 20\na 100 0 1 2\na 50 2 0\n"));
		assertEquals(3, sheet.frames.size());
		assertEquals(new Rect(10, 0, 20, 20), sheet.frames.get(1));
		assertArrayEquals(new int[] {50, 2, 0}, sheet.animations.get(1));
		SpriteSheet.Frame f = new SpriteSheet.Frame();
		f.sprite = sheet;
		Graphics.configure(f, 0, -1);
		// For animation 0 at 100 ms per frame, the first call only records the time. 1100 adds 100
		// ms and gives frame 1. 1250 adds 150 ms and gives frame 2 with 50 ms carried. 1300
		// completes another 100 ms and wraps to frame 0.
		assertEquals(0, f.advance(1000));
		assertEquals(1, f.advance(1100));
		assertEquals(2, f.advance(1250));
		assertEquals("50 ms carried, loops back", 0, f.advance(1300));
		Graphics.configure(f, 1, 1);
		// Animation 1 holds frame numbers 2 then 0. 50 ms later it shows 0, and unlike the first
		// run it holds 0 at 3000 instead of wrapping.
		assertEquals(2, f.advance(2000));
		assertEquals(0, f.advance(2050));
		assertEquals("holds the last frame", 0, f.advance(3000));
		try {
			// The letter x is neither f nor a, so the constructor throws IOException.
			new SpriteSheet(text("f 0 0 1 1\nx 1 2\n"));
			fail("unknown line");
		} catch (IOException expected) {
		}
	}

	/** The face cutter: a closed square outline on a 100x100 photo, a tap inside, then RESET. */
	@Test
	public void mapEditorCutsOutTheOutlinedRegion() {
		int blue = 0xFF3366CC;
		BitmapTile photo = g.createTile(100, 100);
		photo.bitmap.eraseColor(blue);
		MapEditor editor = new MapEditor();
		// The photo is 100x100 solid blue, and the closed square outline runs from 20 to 80 on
		// both axes.
		editor.loadMap(g, photo);
		Path square = line(20, 20, 80, 20);
		square.lineTo(80, 80);
		square.lineTo(20, 80);
		square.close();
		editor.drawPath(square, 4, 0xFF00FFFF, 0xFFFFFF00);
		// A point inside the outline keeps that region, and pixels outside it, the bottom row
		// included, become fully transparent.
		editor.keepRegionAt(50, 50);
		Bitmap cut = editor.currentMap.bitmap;
		assertEquals(blue, cut.getPixel(50, 50));
		assertEquals(blue, cut.getPixel(25, 75));
		assertEquals(0, cut.getPixel(5, 5));
		assertEquals(0, cut.getPixel(90, 50));
		assertEquals(0, cut.getPixel(50, 99));
		// clearAll restores every pixel from the photo, the outline corner (20,20) too.
		editor.clearAll();
		assertEquals(blue, editor.currentMap.bitmap.getPixel(5, 5));
		assertEquals(blue, editor.currentMap.bitmap.getPixel(20, 20));
		// With currentMap dropped, clearAll builds a new map from the photo.
		editor.currentMap = null;
		editor.clearAll();
		assertNotNull("a map handed away is made anew", editor.currentMap);
		assertEquals(blue, editor.currentMap.bitmap.getPixel(99, 0));
	}
}
