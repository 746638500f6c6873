package com.fenvelor.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.client.BitmapTile;
import app.client.Graphics;

/**
 * The face cutter of PhotoScene. currentMap is a working copy of the photo; drawPath puts the
 * user's outline on a layer of the photo's size, and keepRegionAt keeps only the region that the
 * outline encloses around a point (the rest becomes transparent).
 */
public class MapEditor {
	public BitmapTile currentMap;
	BitmapTile outline;
	int[] source;
	int width, height;
	boolean cut;

	public void loadMap(Graphics g, BitmapTile photo) {
		release();
		width = photo.bitmap.getWidth();
		height = photo.bitmap.getHeight();
		source = new int[width * height];
		photo.bitmap.getPixels(source, 0, width, 0, 0, width, height);
		currentMap = new BitmapTile(photo.bitmap.copy(Bitmap.Config.ARGB_8888, true));
		// a decoded JPEG is opaque and its copy too: what keepRegionAt clears must stay transparent
		currentMap.bitmap.setHasAlpha(true);
		outline = g.createTile(width, height);
		cut = false;
	}

	/**
	 * Draws the path in c1 at the given stroke width, with c2 thinner inside when the stroke is
	 * wide enough.
	 */
	public void drawPath(Path path, int stroke, int c1, int c2) {
		if (outline == null || path == null) {
			return;
		}
		Canvas c = new Canvas(outline.bitmap);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(stroke);
		p.setColor(c1);
		c.drawPath(path, p);
		if (stroke > 2) {
			p.setStrokeWidth(stroke / 2);
			p.setColor(c2);
			c.drawPath(path, p);
		}
	}

	/**
	 * Flood-fills (4-neighbour) from (x,y) over pixels the outline does not cover and keeps only
	 * those. A point off the photo or on the outline changes nothing.
	 */
	public void keepRegionAt(int x, int y) {
		if (currentMap == null || outline == null || x < 0 || y < 0 || x >= width || y >= height) {
			return;
		}
		int n = width * height;
		int[] wall = new int[n];
		outline.bitmap.getPixels(wall, 0, width, 0, 0, width, height);
		if ((wall[y * width + x] >>> 24) != 0) {
			return;
		}
		boolean[] inside = new boolean[n];
		int[] stack = new int[n];
		int top = 0;
		stack[top++] = y * width + x;
		inside[y * width + x] = true;
		while (top > 0) {
			int i = stack[--top];
			int px = i % width;
			int py = i / width;
			if (px > 0) top = push(i - 1, wall, inside, stack, top);
			if (px < width - 1) top = push(i + 1, wall, inside, stack, top);
			if (py > 0) top = push(i - width, wall, inside, stack, top);
			if (py < height - 1) top = push(i + width, wall, inside, stack, top);
		}
		int[] pixels = new int[n];
		for (int i = 0; i < n; i++) {
			pixels[i] = inside[i] ? source[i] : 0;
		}
		currentMap.bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		cut = true;
	}

	// each pixel is pushed at most once, so the stack never holds more than n entries
	private static int push(int i, int[] wall, boolean[] inside, int[] stack, int top) {
		if (!inside[i] && (wall[i] >>> 24) == 0) {
			inside[i] = true;
			stack[top++] = i;
		}
		return top;
	}

	/**
	 * Back to the whole photo with no outline. A currentMap handed away is made anew.
	 */
	public void clearAll() {
		if (source == null) {
			return;
		}
		if (currentMap == null) {
			currentMap = new BitmapTile(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}
		currentMap.bitmap.setPixels(source, 0, width, 0, 0, width, height);
		if (outline != null) {
			outline.bitmap.eraseColor(0);
		}
		cut = false;
	}

	public void draw(Graphics g) {
		if (currentMap != null) {
			g.drawTile(currentMap, 0, 0, 0);
		}
		if (!cut && outline != null) {
			g.drawTile(outline, 0, 0, 0);
		}
	}

	public void release() {
		if (currentMap != null) {
			currentMap.recycle();
		}
		currentMap = null;
		if (outline != null) {
			outline.recycle();
		}
		outline = null;
		source = null;
	}
}
