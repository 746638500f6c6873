package com.fenvelor.game;

import android.os.Handler;
import android.view.MotionEvent;

import java.util.ArrayList;

import app.client.Graphics;
import app.client.Input;
import app.client.LayoutSlot;
import app.client.TouchEvent;

/**
 * Base of the scenes. Touches arrive from the UI thread through addEvent and are applied to
 * game.input by the game thread before each update.
 */
public abstract class GameScene {
	public GameView game;
	public Graphics canvas, map;
	public Handler handler;
	public boolean active, finished;
	public int frameCount;
	final ArrayList<TouchEvent> events = new ArrayList<TouchEvent>();

	public void init(GameView game, Handler handler) {
		this.game = game;
		this.handler = handler;
		canvas = game.graphics;
		map = game.backGraphics;
	}

	public abstract boolean update();
	public abstract void release();
	public abstract void pause();
	public abstract void resume();
	/** The tap handler: SpritePool calls it when a tapped slot's countdown ends. */
	public abstract void onSlotTapped(LayoutSlot slot);

	public void onMessage(int type, Object object) {
	}

	public void addEvent(TouchEvent event) {
		synchronized (events) {
			events.add(event);
		}
	}

	/**
	 * Moves apply at once; a touch going down or up ends the frame's share, so a down and an up
	 * are never seen in the same frame.
	 */
	void applyEvents() {
		Input input = game.input;
		synchronized (events) {
			while (!events.isEmpty()) {
				TouchEvent e = events.remove(0);
				int action = e.action & MotionEvent.ACTION_MASK;
				input.buttons[1].x = e.posX;
				input.buttons[1].y = e.posY;
				if (action == MotionEvent.ACTION_DOWN) {
					press(input.buttons[0], e);
					input.touching = true;
					return;
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					press(input.buttons[2], e);
					input.touching = false;
					return;
				}
			}
		}
	}

	void press(Input.Button b, TouchEvent e) {
		b.pressed = true;
		b.x = e.posX;
		b.y = e.posY;
	}

	/**
	 * A touch going down inside the slot while no other slot counts down starts its countdown and
	 * shows its pressed image.
	 */
	public void handleTouch(LayoutSlot slot) {
		Input.Button b = game.input.buttons[0];
		if (game.spritePool.active || !b.pressed || slot.placed == false)
			return;
		if (b.x >= slot.left && b.x < slot.right && b.y >= slot.top && b.y < slot.bottom) {
			slot.frame = 10;
			game.spritePool.active = true;
			if (slot.leftRef != null)
				slot.parentRef = slot.leftRef;
		}
	}
}
