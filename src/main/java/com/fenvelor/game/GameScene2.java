/*
 * A timed slicing game scene: a target image is cut along a random line, the player traces a
 * stroke over the cut, and the share of the cut covered sets the score. At or above the threshold
 * the top half flies off; below it a new cut is made at once. update() runs once per frame as a
 * state machine over GameState, with timing driven by GameThread.frameTime. loadResources() must
 * run first, since it builds every tile, the trail, the score counter and the sound sprite, then
 * sets SEL_INIT. onSlotTapped() only records taps in button 5, and update() handles them on the
 * next frame.
 */
package com.fenvelor.game;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Handler;
import android.util.Log;

import com.gh.kendo.R;

import app.client.BaseTile;
import app.client.BitmapTile;
import app.client.Graphics;
import app.client.Input;
import app.client.LayoutSlot;
import app.client.Mask;
import app.client.Screen;
import engine.SpriteSheet;
import app.client.TileRenderer;
import app.client.TrigUtil;
import data.Loader;

import java.util.ArrayList;

public class GameScene2 extends GameScene {

	SpriteSheet.Frame character;
	SpriteSheet.Frame numSprite;
	SpriteSheet.Frame scoreSprite;
	Loader loader;
	BitmapTile pressHint;
	BitmapTile popup;
	TileRenderer infoSurface;
	BitmapTile background;
	public GameState state, previousState;
	ScoreCounter scoreCounter;
	int score;
	SliceTrail trail;
	ArrayList<Effect> effects;
	BitmapTile target;
	BitmapTile cutCenter;
	Slice slice;
	int spawnSeed;
	int throwCount;
	int comboCount;
	/**
	 * Remaining play time in milliseconds. SEL_INIT sets it to 99000, and SEL_TITLE subtracts each
	 * frame's time and shows whole seconds.
	 */
	long timeLeft = 0;
	long lastSpawnTime = 0;
	int missCount = 0;

	public GameScene2(GameView parent, Handler handler) {
		init(parent, handler);
		loadResources();
	}

	/**
	 * Load all graphics assets, initialize game mechanics.
	 */
	public void loadResources() {
		loader = game.playerStats.loader;

		// SEL_LOADING lasts only while this method runs. The state becomes SEL_INIT at the end,
		// once every asset exists.
		state = GameState.SEL_LOADING;
		active = true;
		game.playerStats.setProgress(0.0f);
		effects = new ArrayList<Effect>();

		background = canvas.loadBitmap(R.drawable.fenvelor_mainbg,
				game.drawableStore);
		pressHint = canvas.loadBitmap(R.drawable.fenvelor_presstouch,
				game.drawableStore);
		popup = canvas.loadBitmap(R.drawable.fenvelor_ui_popup_mid,
				game.drawableStore);

		character = canvas.createFrame();
		character.sprite = canvas.loadSprite(R.raw.fenvelor_char_spr,
				game.rawStore);
		character.image = canvas.loadBitmap(R.drawable.fenvelor_char_spr,
				game.drawableStore);
		Graphics.configure(character, 0, -1);
		numSprite = canvas.createFrame();
		numSprite.sprite = canvas.loadSprite(R.raw.fenvelor_num0, game.rawStore);
		numSprite.image = canvas.loadBitmap(R.drawable.fenvelor_num0,
				game.drawableStore);

		scoreSprite = canvas.createFrame();
		scoreSprite.sprite = canvas.loadSprite(R.raw.fenvelor_score,
				game.rawStore);
		scoreSprite.image = canvas.loadBitmap(R.drawable.fenvelor_score,
				game.drawableStore);
		cutCenter = canvas.loadBitmap(R.drawable.fenvelor_cut_center,
				game.drawableStore);
		target = canvas.loadBitmap(R.drawable.fenvelor_obj_3, game.drawableStore);
		// Trail stroke 50 px wide in translucent blue. Its path is drawn over the play field and
		// rebuilt from touch points.
		trail = new SliceTrail(50, 0x990000ff);
		// Anchor of the rightmost score digit; ScoreCounter draws further digits to the left of
		// it.
		scoreCounter = new ScoreCounter(Screen.width - 50, Screen.height - 50);
		infoSurface = new TileRenderer(canvas, canvas.createTile(400, 100,
				"i_txt", game.drawableStore));
		infoSurface.canvas.drawColor(0xaaffffff);
		infoSurface.drawWrappedText(game.context.getString(R.string.fenvelor_game_info), 20,
						0, infoSurface.width - 40, Color.BLACK, 25);
		game.spritePool.createOutlinedTextSprite(game, 0, "EXIT", 40,
				0xffe8e803, 0xff5b5b52, 2, 2, 0,
				1);
		game.spritePool.createOutlinedTextSprite(game, 1, game.context.getString(R.string.fenvelor_result), 40,
				0xffe8e803, 0xff5b5b52, Screen.width - 5, 10,
				2, 1);
		game.spritePool.createOutlinedTextSprite(game, 2, game.context.getString(R.string.fenvelor_cancel), 40,
				0xffe8e803, 0xff5b5b52, Screen.width - 5, 10,
				2, 1);
		// Sprite id 20 is the sound toggle, shown with the image that matches the current enabled
		// flag. update() swaps the image when it is tapped.
		if (game.soundPlayer.enabled) {
			game.spritePool.spawn(
					20,
					5,
					Screen.height - 5,
					0,
					0,
					8,
					canvas.loadBitmap(R.drawable.sound_on, game.drawableStore));
		} else {
			game.spritePool.spawn(
					20,
					5,
					Screen.height - 5,
					0,
					0,
					8,
					canvas.loadBitmap(R.drawable.sound_off, game.drawableStore));
		}
		frameCount = 0;
		GameThread.frameTime = 0;

		game.soundPlayer.loadMusic(R.raw.fenvelor_bgm);
		game.soundPlayer.playMusic(true);

		// The state is SEL_INIT with active still true, so the first update() spawns the first cut
		// at once instead of running the fade-in branch.
		state = GameState.SEL_INIT;
		frameCount = 0;
		score = 0;
		scoreCounter.reset();
		game.mainGame.onSceneReady();
	}

	/**
	 * Cuts the image along the line from y1 on the left edge to y2 on the
	 * right edge and starts a new slice with the two halves.
	 */
	void spawnSlice(BitmapTile image, int y1, int y2) {
		// Counts every cut made, both at start and after each result. SEL_INIT sets it back to 1
		// after its first spawn.
		throwCount++;

		// keep the two cut points at least a few pixels apart
		if(Math.abs(y1-y2)<5)
		{
			if(y1 == y2)
			{				
				y1-=10;
				y2+=10;
			}
			else if(y1 < y2)
			{
				y1-=10;
				y2+=10;
			}
			else if(y1 > y2)
			{
				y1+=10;
				y2-=10;
			}
		}
		
		// The guide strip covers only the band between the two cut points. diff is the band's top,
		// so the line runs from (0, y1-diff) to (w, y2-diff) inside a tile of height h.
		int w = image.width;
		int h = Math.abs(y1 - y2);
		int diff = Math.min(y1, y2);
		Graphics c = this.canvas;
		TileRenderer lineDrawable = new TileRenderer(this.canvas,
				c.createTile(w, h));
		lineDrawable.setColor(0xff00ff33);
		lineDrawable.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		lineDrawable.paint.setPathEffect(new CornerPathEffect(10));
		lineDrawable.paint.setStrokeJoin(Paint.Join.ROUND);
		lineDrawable.paint.setStrokeCap(Paint.Cap.ROUND);
		lineDrawable.paint.setStrokeWidth(10);
		lineDrawable.drawSegment(0, y1 - diff, lineDrawable.width, y2 - diff,
				0xaaffff11, 0xff0000aa, 10, 5);
		// Only one slice exists at a time, so the previous one's tiles are freed before it is
		// replaced.
		if (slice != null)
			slice.release();
		slice = new Slice(this.canvas, lineDrawable);
		// The image is centred horizontally and bottom-aligned to the screen, so its top sits at
		// Screen.height - image.height. Adding diff places the strip over the cut line.
		slice.offsetX = Screen.centerX - image.width / 2;
		slice.offsetY = Screen.height - image.height + diff;

		Path cutPath = new Path();
		cutPath.reset();
		Canvas surface = new Canvas();
		// Top half: the tile is as tall as the lower cut point and clipped to the polygon from the
		// top edge down to the cut line.
		int topHeight = Math.max(y1, y2);
		slice.setTop(c.createTile(w, topHeight));
		surface.setBitmap(slice.halves[0].bitmap);
		surface.save();
		cutPath.moveTo(0, 0);
		cutPath.lineTo(w, 0);
		cutPath.lineTo(w, y2);
		cutPath.lineTo(0, y1);
		surface.clipPath(cutPath, Region.Op.INTERSECT);
		surface.drawBitmap(image.bitmap, 0, 0, c.paint);
		surface.restore();
		cutPath.reset();
		// Bottom half: the tile starts at the upper cut point. The image is drawn shifted up by
		// diff and clipped below the cut line, which is re-expressed in the tile's coordinates.
		int bottomHeight = image.height - Math.min(y1, y2);
		slice.setBottom(c.createTile(w, bottomHeight));
		surface.setBitmap(slice.halves[1].bitmap);
		surface.save();
		cutPath.moveTo(0, y1 - diff);
		cutPath.lineTo(w, y2 - diff);
		cutPath.lineTo(w, bottomHeight);
		cutPath.lineTo(0, bottomHeight);
		surface.clipPath(cutPath, Region.Op.INTERSECT);
		surface.drawBitmap(image.bitmap, 0, -diff, c.paint);
		surface.restore();
		// Angles under 90 are moved by 180 degrees. setAngle() turns this angle into the fly-off
		// direction.
		int a = TrigUtil.vectorAngle(w, y2 - y1);
		sliceAngle = a;
		if (a < 90) {
			a += 180;
			sliceAngle = a;
		}
		// Order matters here. setHeight() copies offsetX into baseX, so offsetX must already be
		// set, and setAngle() reads halves[0].width, so setTop() must run first.
		slice.setHeight(image.height);
		slice.setAngle(sliceAngle);
		slice.setDuration(1000);
		slice.setSpeed(20);
		this.lastSpawnTime = System.currentTimeMillis();
	}

	/**
	 * Callback for resume phase.
	 */
	@Override
	public void resume() {
		game.soundPlayer.resumeMusic();
	}

	/**
	 * Per-frame update and drawing.
	 */
	@Override
	public boolean update() {
		switch (state) {
		case SEL_LOADING:
			canvas.drawRegion(map, 0, 0, Screen.width, Screen.height);
			this.drawLoading();
			break;
		case SEL_INIT:
			if (this.active) {
				// nextInt(height - 100) + 50 keeps both cut points between 50 and height - 51.
				// This needs a target taller than 100 px, because nextInt rejects a bound of zero
				// or less.
				spawnSlice(target, Screen.random.nextInt(target.height - 100) + 50, Screen.random.nextInt(target.height - 100) + 50);
				slice.phase = 0;
				spawnSeed = 1;
				throwCount = 1;
				comboCount = 0;
				active = true;
				frameCount = 0;
				timeLeft = 99 * 1000;
				state = GameState.SEL_TITLE;
				this.lastSpawnTime = System.currentTimeMillis();
				canvas.setAlpha(0xff);
			} else {
				// Fade-in branch: a black overlay eases over 1000 ms, then play starts.
				canvas.setColor(0xffffffff);
				canvas.fillRect(0, 0, Screen.width, Screen.height);
				canvas.drawTile(background, 0, 0, 0);
				game.spritePool.draw(canvas, 0);
				game.spritePool.draw(canvas, 1);
				canvas.setArgb(game.easing.sineStep(frameCount, 1000, 0xff), 0, 0, 0);
				canvas.fillRect(0, 0, Screen.width, Screen.height);
				frameCount += GameThread.frameTime;
				if (frameCount > 1000) {
					active = true;
					frameCount = 0;
					state = GameState.SEL_TITLE;
				}
			}
			canvas.setAlpha(255);
			break;		
		case S_TIMECLEAR:
			canvas.drawRegion(map, 0, 0, Screen.width, Screen.height);
			scoreCounter.drawScore(canvas);			
			// The popup slides in from the right over 1000 ms. Copying the finished frame into map
			// lets every later frame redraw it, through the drawRegion call at the top of this
			// case.
			if (this.active) {
				canvas.drawTile(popup, Screen.centerX						
						+ (Screen.width - game.easing.linear(frameCount, 1000,
								Screen.width)), Screen.centerY,							
						5);
				frameCount += GameThread.frameTime;
				if (frameCount > 1000) {
					map.drawRegion(canvas, 0, 0, Screen.width, Screen.height);
					active = false;
					frameCount = 0;
					game.mainGame.onResultShown();
					break;
				}
				break;
			} else {
				canvas.setColor(Color.BLACK);
				canvas.setTextSize(50, 1);
				canvas.drawText("SCORE RESULT", Screen.centerX, Screen.centerY - 50, 5);
				
				canvas.setTextSize(30, 1);
				canvas.drawText(comboCount +" / "+ throwCount, Screen.centerX, Screen.centerY + 20, 5);
				
				canvas.drawText(game.context.getString(R.string.fenvelor_score) + "  " + scoreCounter.total,							
						Screen.centerX, Screen.centerY + 60, 5);
				
				// frameCount wraps every 500 ms, and the hint shows only in the first 250 ms, so
				// it blinks.
				if (frameCount < 250)
					canvas.drawTile(pressHint, Screen.centerX,
							Screen.height - 10, 9);
				frameCount += GameThread.frameTime;
				if (frameCount > 500) {
					frameCount = 0;
				}
				// Leaving sets startState to 3 and switches the thread to the logo event. This
				// result screen saves nothing.
				if (game.input.buttons[0].pressed) {
					GameView.gameThread.startState = 3;
					GameView.gameThread.switchEvent(GameThread.SceneEvent.EVT_LOGO);
				}
				break;
			}
			
		case S_MUHANCLEAR:
			canvas.drawRegion(map, 0, 0, Screen.width, Screen.height);
			scoreCounter.drawScore(canvas);
			if (this.active) {
				canvas.drawTile(popup, Screen.centerX + (Screen.width		
						- game.easing.linear(frameCount, 1000, Screen.width)),							
						Screen.centerY, 5);
				frameCount += GameThread.frameTime;
				if (frameCount > 1000) {
					map.drawRegion(canvas, 0, 0, Screen.width, Screen.height);
					active = false;
					frameCount = 0;
					game.mainGame.onResultShown();
					break;
				}
				break;
			} else {
				canvas.setColor(Color.BLACK);
				canvas.setTextSize(50, 1);
				canvas.drawText("SCORE RESULT", Screen.centerX, Screen.centerY - 50, 5);
				
				canvas.setTextSize(30, 1);
				canvas.drawText(" TOTAL SUCCESS "+ comboCount, Screen.centerX, Screen.centerY + 20, 5);
				canvas.drawText(game.context.getString(R.string.fenvelor_score)
						+ "  " + scoreCounter.total, Screen.centerX,							
						Screen.centerY + 60, 5);
				if (frameCount < 250)
					canvas.drawTile(pressHint, Screen.centerX, Screen.height - 10, 9);
				frameCount += GameThread.frameTime;
				if (frameCount > 500)
					frameCount = 0;
				if (game.input.buttons[0].pressed) {
					// Unlike S_TIMECLEAR, this result records a local score before leaving.
					game.settings.saveResult(1,
								scoreCounter.total, ""+comboCount);
					GameView.gameThread.startState = 3;
					GameView.gameThread.switchEvent(GameThread.SceneEvent.EVT_LOGO);
				}
				break;
			}
		case SEL_TITLE:
			Input.Button button;
			canvas.drawTile(background, 0, 0, 0);
			canvas.drawFrame(character, Screen.centerX, Screen.height - 50);
			slice.draw(canvas);

			// top UI bar
			canvas.setColor(0xaaffffff);
			canvas.drawRoundRect(0, 0, Screen.width, 55, 12, 12,
					Paint.Style.FILL);
			canvas.setAlpha(255);
			scoreCounter.drawScore(canvas);
			trail.draw(canvas);
			game.spritePool.draw(canvas, 0);
			game.spritePool.draw(canvas, 20);
			canvas.setColor(Color.BLACK);
			canvas.setTextSize(25, 1.0f);
			canvas.drawText(game.context.getString(R.string.fenvelor_next), Screen.centerX + 120, 2, 1);
			
			canvas.drawText(game.context.getString(R.string.fenvelor_time), Screen.centerX, 2, 1);
			canvas.drawText(""+throwCount, Screen.centerX+120, 30, 1);
			
			// Integer division shows whole seconds, so 98500 ms displays as 98.
			if(timeLeft > 0){
				canvas.drawText(""+(timeLeft/1000), Screen.centerX, 30, 1);
				
				timeLeft-=GameThread.frameTime;
					
			} else {
				canvas.drawText("0", Screen.centerX, 30, 1);
				// active is still true at this point, so S_TIMECLEAR begins with its popup
				// slide-in.
				state = GameState.S_TIMECLEAR;
				finished = true;
			}
			
			
			// i is decremented after a removal so the element that shifts into slot i is not
			// skipped.
			for (int i = 0; i < effects.size(); i++) {
				Effect effect = effects.get(i);
				if (effect.draw(canvas)) {
					effects.remove(effect);
					i--;
				}
			}
			// on-screen button pressed
			if (game.input.buttons[5].pressed) {
				game.soundPlayer.playEffect(R.raw.common_ok);

				// consume the button press
				game.spritePool.active = false;
				game.input.buttons[5].pressed = false;
				game.input.buttons[2].pressed = false;
				switch (game.input.buttons[5].code) {
				case 0:
					// The current frame is kept in map before the dialog opens, because SEL_PAUSE
					// redraws only map.
					map.drawRegion(canvas, 0, 0, Screen.width, Screen.height);					
					game.mainGame.runOnUiThread(new Runnable() {
						@Override
						public void run() {							
							game.mainGame.showDialog(0);
						}
					});
					previousState = state;

					state = GameState.SEL_PAUSE;
					break;
				case 20:
					if (game.soundPlayer.enabled) {
						game.soundPlayer.pauseMusic();
						game.soundPlayer.enabled = false;
						game.spritePool.sprites[20].anchorRef = canvas
								.loadBitmap(R.drawable.sound_off,
										game.drawableStore);
						game.spritePool.sprites[20].parentRef = game.spritePool.sprites[20].anchorRef;
					} else {
						game.soundPlayer.enabled = true;
						game.soundPlayer.playMusic(true);
						game.spritePool.sprites[20].anchorRef = canvas
								.loadBitmap(R.drawable.sound_on,
										game.drawableStore);
						game.spritePool.sprites[20].parentRef = game.spritePool.sprites[20].anchorRef;
					}
					// After the sound toggle the rest of the frame's input handling is skipped and
					// false is returned.
					return false;
				}
			}
			// Input is read only while no sprite tap is pending and the slice is not flying (state
			// 0).
			if (!game.spritePool.active && slice.state == 0) {
				button = game.input.buttons[0];
				if (button.pressed) {
					this.trail.startAt(button.x, button.y);
				} else if (game.input.buttons[2].pressed) {
					int y = game.input.buttons[2].y;
					slice.refreshCount();
					float p = slice.getPercent();					
					int score = (int) p;
					int threshold = 70;
					if (slice.phase == 1) {
						score *= 2;
						threshold = 80;
					} else if (slice.phase == 1) {
						score *= 3;
						threshold = 90;
					}
					this.score += score;
					scoreCounter.addScore(score);
					effects.add(new FloatingScore("" + score, Screen.centerX, y,							
							0, 1500, 0));
					// For example, p = 72.6 scores 72 and reaches threshold 70, so the top half
					// flies off and comboCount rises. p = 65.2 scores 65 and a new cut is spawned
					// at once.
					if (p < threshold) {
						missCount = 0;
						game.soundPlayer.playEffect(R.raw.fenvelor_cut1);
						spawnSlice(target, Screen.random.nextInt(target.height - 100) + 50, Screen.random.nextInt(target.height - 100) + 50);
						slice.phase = 0;						
						this.trail.clear();
					} else {
						Graphics.configure(character, 1, 1);
						game.soundPlayer.playEffect(R.raw.fenvelor_cut0);
						slice.state = 1;
						comboCount++;
					}
					game.spritePool.active = false;
					game.input.buttons[5].pressed = false;
					game.input.buttons[2].pressed = false;
				} else if (game.input.touching && this.trail.drawing) {
					button = game.input.buttons[1];
					int x = button.x;
					int y = button.y;
					// A point outside the mask stops drawing, but that point is still added. No
					// further points are taken until startAt() or clear() sets drawing again.
					if (!slice.isMasked(x, y))
						this.trail.drawing = false;
					this.trail.addPoint(x, y);					
					slice.drawStroke(this.trail.path, this.trail.strokeWidth,							
							0xff00ffff, 0xffffff00);
				}
			}
			break;
		case SEL_PAUSE:
			canvas.drawRegion(map, 0, 0, Screen.width, Screen.height);
			// Code 1000 leaves to the logo scene and 1001 returns to the saved state. Any press
			// closes dialog 0 and clears the pending tap.
			button = game.input.buttons[5];
			if (button.pressed) {					
				switch (button.code) {
				case 1000:
					GameView.gameThread.startState = 3;
					GameView.gameThread.switchEvent(GameThread.SceneEvent.EVT_LOGO);
					break;
				case 1001:					
					state = previousState;
					break;
				}
				game.soundPlayer.playEffect(R.raw.common_ok);
				game.mainGame.removeDialog(0);
				game.input.buttons[5].pressed = false;
				game.spritePool.active = false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Loading progress bar
	 */
	void drawLoading() {
		// frameCount cycles 0 to 19, so dv swings 10 → 0 → 9. For example, frameCount 13 gives dv
		// 3. Bar heights are 30 + (i - dv) * 20, which makes the two groups of ten bars pulse.
		frameCount = ++frameCount % 20;
		int dv = frameCount - 10;
		dv = Math.abs(dv);
		canvas.setColor(0x88000000);
		canvas.fillRect(0, 0, Screen.width, Screen.height);
		for (int i = 0; i < 10; i++) {
			int div = 10 - i;
			canvas.setArgb(0xff, div * 12, 0xff - div * 12, div * 10);
			canvas.fillRect(Screen.centerX - 211 + i * 20, Screen.centerY - 115
					- ((i - dv) * 10), 18, 30 + ((i - dv) * 20));
			canvas.setArgb(0xff, i * 12, 0xff - i * 12, i * 10);
			canvas.fillRect(Screen.centerX - 11 + i * 20, Screen.centerY - 115
					- ((div - dv) * 10), 18, 30 + ((div - dv) * 20));
		}
		canvas.setColor(Color.WHITE);
		canvas.setTextSize(30, 1);
		canvas.drawText(game.context.getString(R.string.fenvelor_loading), Screen.centerX, Screen.centerY + 300, 5);		
		canvas.setArgb(0xff, 0xff - dv * 12, dv * 12, dv * 10);
	}

	/**
	 * Pause routine
	 */
	@Override
	public void pause() {
		game.soundPlayer.updateTrackStates();
		game.soundPlayer.stopTracks();
	}

	/**
	 * Release resources.
	 */
	@Override
	public void release() {
		// Settings are written to the database before any state is dropped. The stores, sprite
		// pool and sound are shared through game and are cleared here as well.
		game.database.open();
		game.database.save(game.settings);
		game.database.close();
		effects.clear();
		effects = null;
		cutCenter = null;
		target = null;
		if (loader != null) {
			loader.release();
		}
		loader = null;
		pressHint = null;
		popup = null;
		background = null;
		if (infoSurface != null)
			infoSurface.releaseTile();
		infoSurface = null;
		stateListener = null;
		character = null;
		numSprite = null;
		scoreSprite = null;
		game.rawStore.clear();
		game.drawableStore.clear();
		game.spritePool.releaseAll();
		game.soundPlayer.stopAllPlayback();
		if (trail != null)
			trail.release();
		trail = null;
		canvas.release();
		map.release();
		// Also frees both halves of the current slice, so slice must not be null here.
		slice.release();
		slice = null;
		scoreCounter = null;
		Log.d("logo","end");
	}

	/**
	 * GUI event callback.
	 */
	@Override
	public void onSlotTapped(LayoutSlot slot) {
		// Only one tap is kept at a time: while button 5 is still pressed, new taps are dropped.
		// Clearing button 0 stops the tap from also starting a trail.
		int code = slot.slotId;		
		Input.Button[] buttons = game.input.buttons;
		if (buttons[5].pressed)
			return;
		slot.blendMode = Graphics.defaultXfermode;
		buttons[0].pressed = false;
		buttons[5].pressed = true;
		buttons[5].code = code;
	}

	/**
	 * One on-screen animation. draw() returns true when it has finished, and update() then removes
	 * it.
	 */
	public abstract class Effect {
		public float x;
		public float y;
		public int elapsed;
		public int gravity;
		int pauseTime = 0;
		public int scale = 1;

		public abstract boolean draw(Graphics g);
	}

	class FloatingScore extends Effect {

		int[] digitIndices = { 0, 0, 0, 0, 0, 0, 0 };
		int length = 0;
		int duration;
		int delay;
		int stepX = 0;

		public FloatingScore(String score, int x, int y, int delay,
				int duration, int gravity) {
			this.duration = duration;
			this.delay = delay;
			elapsed = 0;
			// Each character becomes a glyph index, with 'x' mapping to 10. The array holds at
			// most 7 characters.
			length = score.length();
			this.x = x;
			this.y = y;
			this.gravity = gravity;
			for (int i = 0; i < length; i++) {
				char c = score.charAt(i);
				if (c == 'x') {
					digitIndices[i] = 10;
				} else {
					digitIndices[i] = c - '0';
				}
			}
			stepX = 19;
			// When 19 px per glyph would pass the screen edge, the digits are drawn leftward
			// instead. For example, x=700 with three digits reaches 757, which on a 720-wide
			// screen flips stepX to -19.
			int mX = x;
			for (int i = 0; i < length; i++) {
				mX += 19;
			}
			// draw right to left when the number would run off the screen
			if (mX > Screen.width)
				stepX *= -1;
		}

		@Override
		public boolean draw(Graphics g) {
			// The delay runs out before anything is drawn, and elapsed does not advance during it.
			if (delay > 0) {
				delay -= GameThread.frameTime;
				return false;
			}
			int dX = (int) x;
			int dY = (int) y;
			if (gravity == 2) {

				dX -= game.easing.sineStepScaled(elapsed, duration, 180, Screen.width);
				for (int i = 0; i < length; i++) {
					g.drawGlyph(scoreSprite, gravity, digitIndices[i], dX, dY);
					dX += stepX;
				}
			} else {
				// For gravity other than 2 the glyphs fade out over the duration and rise by up to
				// 10 px in the first 500 ms.
				g.setAlpha(0xff - game.easing.sineStep(elapsed, duration, 0xff));
				for (int i = 0; i < length; i++) {
					g.drawGlyph(
							scoreSprite,
							gravity,
							digitIndices[i],
							dX,
							dY
									- game.easing.linear(elapsed, 500, 10));
					dX += stepX;
				}
				g.setAlpha(0xff);
			}
			elapsed += GameThread.frameTime;
			// The score created in update() lasts 1500 ms from its first drawn frame.
			return elapsed >= duration;
		}

	}

	/**
	 * Score rolling display
	 */
	class ScoreCounter {
		/**
		 * Shows a score that rolls from shown toward total. digits[0] holds the ones digit and is
		 * drawn at x, with higher digits 36 px further left each.
		 */
		int x, y;
		int[] digits = { 0, 0, 0, 0, 0, 0, 0 };
		int digitCount = 0;
		int divisor = 0;
		int total = 0;
		int animTime = 0;
		int remainder;
		int shown;

		public ScoreCounter(int x, int y) {
			this.x = x;
			this.y = y;
		}

		void drawScore(Graphics g) {
			// More than 500 behind, shown rises by the frame time (1 per ms). Closer than that, it
			// rises by frameTime / 15, which is 0 on frames under 15 ms. The value then snaps to
			// total when the 1000 ms animTime runs out.
			if (total != shown) {
				if (shown < total - 500) {
					shown += GameThread.frameTime;
				} else {
					shown += GameThread.frameTime / 15;
				}
				animTime -= GameThread.frameTime;
				if (shown >= total || animTime < 1) {
					shown = total;
					animTime = 0;
				}
				// For example, shown = 305: the loop reaches digitCount 3 and divisor 100, then
				// the split gives digits[2]=3, digits[1]=0 and digits[0]=5.
				digitCount = 1;
				divisor = 1;
				remainder = shown;
				while (remainder > 0 && (remainder /= 10) >= 1) {
					digitCount++;
					divisor *= 10;
				}
				remainder = shown;
				for (int i = digitCount - 1; i >= 0; i--) {
					digits[i] = remainder / divisor;
					remainder = remainder % divisor;
					divisor /= 10;
				}
			}
			int dX = x;
			for (int i = 0; i < digitCount; i++) {
				g.drawGlyph(numSprite, 0, digits[i], dX, y);
				dX -= 36;
			}
		}

		void reset() {
			// Zeroes the counter, then calls addScore(0) so that digitCount is 1 and a single 0 is
			// shown. It also passes 0 to playerStats.
			shown = divisor = digitCount = total = 0;
			digits[0] = remainder = shown = 0;
			animTime = 0;
			addScore(shown);
		}

		void addScore(int delta) {
			total += delta;
			game.playerStats.addScore(delta);
			// animTime is 1000 ms only when a roll is needed. The digits are rebuilt from shown,
			// not total, so the display rolls up from the old value.
			animTime = total == shown ? 0 : 1000;
			digitCount = 1;
			divisor = 1;
			remainder = shown;
			while (remainder > 0 && (remainder /= 10) >= 1) {
				digitCount++;
				divisor *= 10;
			}
			remainder = shown;
			for (int i = digitCount - 1; i >= 0; i--) {
				digits[i] = remainder / divisor;
				remainder = remainder % divisor;
				divisor /= 10;
			}
		}
	}

	class Slice extends Mask {
		/**
		 * The cut target. The Mask base takes the player's stroke, halves[0] is the top half and
		 * halves[1] the bottom. state 0 waits for a stroke, and state 1 animates the top half
		 * away.
		 */
		int phase = 0;
		int elapsed;
		int duration;
		public BitmapTile[] halves = new BitmapTile[2];
		float baseX;
		float baseY;
		float dx;
		float dy;
		int height;
		int angle = 0;
		float fallOffset;
		float speed = 0;
		int drawX, drawY;
		int state = 0;

		public Slice(Graphics canvas, TileRenderer lineDrawable) {
			super(canvas, lineDrawable);
		}

		private void setAngle(int a) {
			angle = a;
			// The fly-off distance is 1.5 times the top half's width, split into x and y by the
			// slice angle.
			dx = TrigUtil.sinDeg(angle) * (halves[0].width * 1.5f);
			dy = TrigUtil.cosDeg(angle) * (halves[0].width * 1.5f);
		}

		@Override
		public void release() {
			super.release();
			this.halves[0].recycle();
			this.halves[1].recycle();
			this.halves = null;
		}

		void draw(Graphics g) {
			// The top half eases from its base position by dx and dy, plus fallOffset, which grows
			// 18% per frame. Starting from 1 it is about 5.2 after 10 frames and 27.4 after 20.
			if (state == 1) {
				drawX = (int) (baseX + game.easing.cosStep(elapsed, duration, (int) dx));					
				drawY = (int) (baseY - game.easing.cosStep(elapsed, duration,
						(int) dy) + fallOffset);
				// fallOffset grows 18% per frame and is added to drawY, so the top half drops faster
				// every frame.
				fallOffset *= 1.18;
				g.drawTile(halves[1], this.offsetX, Screen.height,
						8);
				// The top half fades out over the last 500 ms of the 1000 ms duration, and the
				// trail fades over the whole duration.
				if (elapsed >= 500) {
					g.setAlpha((255 - game.easing.linear(elapsed - 500, 500,
							255)));
				}
				g.drawTile(halves[0], drawX, drawY, 0);
				g.drawTile(game.playerStats.face, drawX + halves[0].width / 2,
						drawY + 22, 9);
				g.setAlpha(0xff);
				trail.setAlpha(0x99 - game.easing.linear(elapsed, duration, 0x99));					
				// When the animation ends, spawnSlice() replaces and frees this object. The phase
				// reset after it therefore applies to the new slice.
				if ((elapsed += GameThread.frameTime) > duration) {
					reset();
					state = -1;
					spawnSlice(target, Screen.random.nextInt(target.height - 100) + 50, Screen.random.nextInt(target.height - 100) + 50);
					slice.phase = 0;
					trail.clear();
					trail.setAlpha(0x99);
					Graphics.configure(character, 0, -1);
				}
			} else {
				// Idle drawing shows both halves in place, with the player's stroke layer over the
				// cut strip.
				g.drawTile(halves[1], this.offsetX, Screen.height,
						8);
				g.drawTile(halves[0], baseX, baseY, 0);
				g.drawTile(game.playerStats.face, baseX + halves[0].width / 2, baseY + 22, 9);
				g.drawTile(this.getDrawLayer().getTile(), this.offsetX,
						this.offsetY, 0);
			}
		}		

		public void reset() {
			elapsed = 0;
			// fallOffset must be back to 1 before a flight, because the growth is multiplicative
			// and 0 would stay 0.
			fallOffset = 1;
		}

		void setSpeed(float s) {
			fallOffset = 1;
			speed = s;
		}

		void setBottom(BitmapTile b) {
			this.halves[1] = b;
		}

		void setTop(BitmapTile t) {
			this.halves[0] = t;
		}

		void setHeight(int h) {
			height = h;
			baseX = offsetX;
			baseY = Screen.height - h;
		}

		public void setDuration(int m) {
			elapsed = 0;
			duration = m;
		}
	}

	public class SliceTrail {
		/**
		 * The player's finger trail, kept as an Android Path and drawn with a rounded, translucent
		 * stroke.
		 */
		Path path;
		Paint paint;
		int strokeWidth;
		int halfWidth;
		int age;
		int maxAge;
		int pointCount = 0;
		float lastX;
		float lastY;
		boolean drawing;

		public SliceTrail(int strokeWidth, int argb) {
			this.strokeWidth = strokeWidth;
			halfWidth = strokeWidth / 2;
			age = 0;
			maxAge = 1000;
			paint = new Paint();
			paint.setColor(argb);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setPathEffect(new CornerPathEffect(10));
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(strokeWidth);
			path = new Path();
			drawing = true;
		}

		public void release() {
			path = null;
			paint = null;
		}

		public void draw(Graphics g) {
			g.canvas.drawPath(path, paint);
		}

		public void addPoint(float x, float y) {
			// A repeated point is ignored, so pointCount counts only moves.
			if (lastX == x && lastY == y)
				return;
			// Moving to the new point after each line makes every segment its own subpath starting
			// at the last point.
			path.lineTo(x, y);
			path.moveTo(x, y);
			pointCount++;
			lastX = x;
			lastY = y;
		}

		/**
		 * Empties the path and allows drawing again. Unlike startAt(), it sets no new start point.
		 */
		public void clear() {
			path.reset();
			pointCount = 0;
			lastX = lastX;
			lastY = lastY;
			drawing = true;
		}

		public void startAt(float x, float y) {
			path.reset();
			path.moveTo(x, y);
			pointCount = 0;
			lastX = x;
			lastY = y;
			drawing = true;
		}

		void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}
	}

	/**
	 * States for update(). A state without a case there falls to default and draws nothing.
	 */
	public enum GameState {
		APP_INIT, SEL_INIT, SEL_START, SEL_TITLE, SEL_MOVE, S_TIMECLEAR, 
		S_MUHANCLEAR, SEL_CLEAR, SEL_PAUSE, SEL_LOADING, 
		SEL_ERROR, SEL_END, SEL_MAX;
	}
	
	BaseTile stateListener = new BaseTile() {

		@Override
		public void onEvent(int code) {
			// Code 1 restarts play setup, and code 2 stops the music and moves to SEL_MOVE. Any
			// other code returns before frameCount is reset.
			switch (code) {
			case 1:
				state = GameState.SEL_INIT;
				break;
			case 2:
				game.soundPlayer.stopMusic();
				state = GameState.SEL_MOVE;
				active = true;
				break;
			default:
				return;
			}
			frameCount = 0;
		}
	};
	int sliceAngle = 0;
	float progress = 0;
}
