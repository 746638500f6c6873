package com.fenvelor.game;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;

import app.client.BaseTile;
import app.client.Graphics;

/**
 * The frame loop, about 30 frames a second: a pending scene switch, the scene's update, the
 * sequencer's overlay, then the back buffer blitted to the surface when it gives a canvas.
 */
public class GameThread extends Thread {
	public enum SceneEvent {
		EVT_LOGO, EVT_TITLE, EVT_SELECTGAME, EVT_GAME1, EVT_GAME2, EVT_PHOTO
	}

	public static int frameTime;
	public static long totalTime;
	public volatile boolean running, suspended;
	public Graphics backBuffer, drawer;
	/** The state ordinal the next scene starts at; 0 for its first state. */
	public int startState;
	public SceneEvent currentEvent = SceneEvent.EVT_LOGO;
	volatile SceneEvent nextScene;
	SurfaceHolder holder;
	GameView game;
	int surfaceWidth, surfaceHeight;

	public GameThread(SurfaceHolder holder, GameView game) {
		this.holder = holder;
		this.game = game;
	}

	/** The switch happens at the start of the next frame, on this thread. */
	public void switchEvent(SceneEvent event) {
		nextScene = event;
	}

	public BaseTile makeListener(final SceneEvent event) {
		return new BaseTile() {
			@Override
			public void onFinished(int mode) {
				switchEvent(event);
			}
		};
	}

	public void pauseScene(int a, int b, int c, int d) {
		if (game.scene != null)
			game.scene.pause();
		suspended = true;
	}

	public void resumeScene(int a, int b, int c, int d) {
		if (!suspended)
			return;
		suspended = false;
		if (game.scene != null)
			game.scene.resume();
	}

	public void stopScene(int a, int b, int c, int d) {
		running = false;
	}

	public void setRunning(boolean run) {
		running = run;
	}

	public void onSizeChanged(int w, int h) {
		surfaceWidth = w;
		surfaceHeight = h;
	}

	@Override
	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			frameTime = (int) (now - last);
			last = now;
			if (!suspended) {
				totalTime += frameTime;
				// loading a scene doesn't count against the new scene's timers
				if (nextScene != null) {
					startScene(nextScene);
					last = System.currentTimeMillis();
				}
				frame();
			}
			long sleep = 33 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(Math.max(sleep, 1));
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	void startScene(SceneEvent event) {
		nextScene = null;
		currentEvent = event;
		if (game.scene != null)
			game.scene.release();
		game.scene = null;
		Handler handler = game.mainGame.getMessageHandler();
		GameScene scene;
		switch (event) {
		case EVT_TITLE:
			scene = new TitleScene(game, handler);
			break;
		case EVT_SELECTGAME:
			scene = new IntroScene(game, handler);
			break;
		case EVT_GAME1:
			scene = new BladeScene(game, handler);
			break;
		case EVT_GAME2:
			scene = new GameScene2(game, handler);
			break;
		case EVT_PHOTO:
			scene = new PhotoScene(game, handler);
			break;
		default:
			scene = new LogoScene(game, handler);
			break;
		}
		game.spritePool.scene = scene;
		game.scene = scene;
	}

	void frame() {
		GameScene scene = game.scene;
		if (scene == null)
			return;
		scene.applyEvents();
		scene.update();
		game.input.buttons[0].pressed = false;
		game.input.buttons[2].pressed = false;
		game.sequencer.advance(frameTime);
		Canvas surface = holder.lockCanvas();
		if (surface == null)
			return;
		surface.drawBitmap(backBuffer.bitmap, null, new Rect(0, 0, surface.getWidth(), surface.getHeight()), null);
		holder.unlockCanvasAndPost(surface);
	}
}
