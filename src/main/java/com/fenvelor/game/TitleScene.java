/*
 * Runs the title menu as a per-frame state machine. initScene loads the background and title
 * image, creates text sprites whose ids match the tap codes that update checks, and may jump to a
 * state given by the game thread's startState. Each update call draws the sprites for the current
 * MenuState and handles the tap that onSlotTapped stored in input button 5. A tap either moves
 * between menu states or switches scene through the game thread. The active flag is set to true on
 * each menu transition and cleared on the first frame of the next state, where any entry work is
 * done.
 */
package com.fenvelor.game;

import android.graphics.Color;
import android.os.Handler;

import com.gh.kendo.R;
import com.fenvelor.game.GameThread.SceneEvent;

import app.client.BitmapTile;
import app.client.Graphics;
import app.client.Input.Button;
import app.client.LayoutSlot;
import app.client.Screen;

public class TitleScene extends GameScene {
	public MenuState state;

	public enum MenuState {
		APP_INIT, S_INIT, S_START, S_TITLE, S_MAINMENU, S_GROUPMENU, S_GAMEMENU, S_RANKMENU, 
		S_OPTIONMENU, S_SELECTCHAR, S_MAIN, S_END, S_MAX
	}
	
	BitmapTile background, overlay, menuImage;
	BitmapTile[] buttons;

	public TitleScene(GameView game, Handler handler) {
		init(game, handler);
		initScene();
	}
	
	@Override
	public void release() {
		overlay = null;
		background = null;
		buttons = null;
		
		game.drawableStore.clear();		
		game.spritePool.releaseAll();
		game.soundPlayer.stopAllPlayback();
		
	}
	
	@Override
	public void resume() {
		
	}
	
	@Override
	public boolean update() {
		Button b;
		switch (state) {
			// S_INIT is the only state that returns false, and only on its single frame. APP_INIT
			// falls to the default case and stays there.
			case S_INIT:
				state = MenuState.S_TITLE;
				return false;
			case S_TITLE:
				canvas.drawTile(background, Screen.centerX, Screen.centerY, 5);
				game.spritePool.draw(canvas, 0);
				game.spritePool.draw(canvas, 1);
				b = game.input.buttons[5];
				if (b.pressed) {
					switch (b.code) {
					case 0:
						GameView.gameThread.switchEvent(SceneEvent.EVT_LOGO);
						break;
					case 1:
						// Code 1 only restarts the frame counter and leaves the state at S_TITLE.
						frameCount = 0;
						break;
					}
					// The tap is consumed here. Clearing the pool's active and the pressed flags of buttons 5
					// and 2 stops the same tap from being handled again next frame.
					game.spritePool.active = false;
					Button[] inputButtons = game.input.buttons;
					inputButtons[5].pressed = false;
					inputButtons[2].pressed = false;
				}
				return true;
			case S_MAINMENU:
				if (active) {
					active = false;
				}
				canvas.drawTile(background, Screen.centerX, Screen.centerY, 5);
				canvas.drawTile(menuImage, Screen.centerX, 50, 1);
				game.spritePool.draw(canvas, 0);
				game.spritePool.draw(canvas, 2);
				game.spritePool.draw(canvas, 11);
				b = game.input.buttons[5];
				if (b.pressed) {
					switch (b.code) {
						case 0:
							state = MenuState.S_GAMEMENU;
							break;
						case 1:
							state = MenuState.S_RANKMENU;
							break;
						case 2:
							state = MenuState.S_OPTIONMENU;
							break;
						case 11:
							state = MenuState.S_TITLE;
							break;
					}
					// Setting active tells the next state that this is its first frame.
					active = true;
					b.pressed = false;
					// This leaves the switch instead of returning, so the shared active reset after
					// the switch runs.
					break;
				}
				return true;
			case S_GAMEMENU:
				if (active) {
					// The title image is dropped on entry and initScene does not load it again.
					menuImage = null;
					active = false;
				}
				canvas.drawTile(background, Screen.centerX, Screen.centerY, 5);
				
				game.spritePool.draw(canvas, 0);
				game.spritePool.draw(canvas, 1);
				
				game.spritePool.draw(canvas, 10);
				game.spritePool.draw(canvas, 11);
				b = game.input.buttons[5];
				if (b.pressed) {
					switch (b.code) {
						// Both codes lead to game selection.
						case 0:
						case 1:
							GameView.gameThread.switchEvent(SceneEvent.EVT_SELECTGAME);
							break;
						case 10:
							state = MenuState.S_MAINMENU;
							break;
						case 11:
							state = MenuState.S_TITLE;
							break;
					}
					active = true;
					// Unlike S_TITLE, this clears only button 5 and leaves button 2 as it is.
					game.input.buttons[5].pressed = false;
					break;
				}
				return true;
			case S_RANKMENU:
				if (active) {
					menuImage = null;
					active = false;
				}
				canvas.drawTile(background, Screen.centerX, Screen.centerY, 5);				
				game.spritePool.draw(canvas, 10);
				game.spritePool.draw(canvas, 11);

				b = game.input.buttons[5];
				if (b.pressed) {
					switch (b.code) {
						case 10:
							state = MenuState.S_MAINMENU;
							break;
						case 11:
							state = MenuState.S_TITLE;
							break;
					}
					active = true;
					b.pressed = false;
					break;
				}
				return true;
			case S_OPTIONMENU:
				if (active) {
					active = false;
				}
				canvas.drawTile(background, Screen.centerX, Screen.centerY, 5);
				game.spritePool.draw(canvas, 0);
				game.spritePool.draw(canvas, 1);
				game.spritePool.draw(canvas, 10);
				game.spritePool.draw(canvas, 11);
				b = game.input.buttons[5];
				if (b.pressed) {
					switch (b.code) {
						case 10:
							state = MenuState.S_MAINMENU;
							break;
						case 11:
							state = MenuState.S_TITLE;
							break;
					}
					active = true;
					b.pressed = false;
					break;
				}
				return true;
			default:
				return true;
		}
		// This line is reached only through the break after a handled tap in one of the four menu
		// states.
		game.spritePool.active = false;
		return true;
	}
	
	@Override
	public void pause() {
	}
	
	@Override
	public void onSlotTapped(LayoutSlot item) {
		int id = item.slotId;
		// Later taps are ignored until update has consumed the pending one in button 5. This keeps
		// one tap code at a time.
		if (game.input.buttons[5].pressed) {
			return;
		}
		item.blendMode = Graphics.defaultXfermode;
		game.input.buttons[0].pressed = false;
		game.input.buttons[5].pressed = true;
		game.input.buttons[5].code = id;
	}
	
	public void initScene() {
		state = MenuState.S_INIT;
		canvas.reset();
		map.reset();
		background = canvas.loadBitmap(R.drawable.fenvelor_titlebg, game.drawableStore);
		menuImage = canvas.loadBitmap(R.drawable.fenvelor_titlename, game.drawableStore);

		// A nonzero startState picks the starting state by ordinal. It is reset to 0 so it applies
		// to one scene start only. Since 0 is APP_INIT's ordinal, APP_INIT cannot be requested
		// this way.
		int ordinal = GameView.gameThread.startState;
		if (ordinal != 0) {
			frameCount = 0;
			// The state is set again before the lookup, so an out-of-range ordinal leaves the
			// scene at S_INIT.
			state = MenuState.S_INIT;
			setStateByOrdinal(ordinal);
			
			GameView.gameThread.startState = 0;
		} 
		// The ids match the tap codes: 0 is EXIT, 1 is READY, 2 is WAIT.., 10 is BACK and 11 is
		// TITLE. READY and WAIT.. share one position, and each state draws at most one of them.
		game.spritePool.createTextSprite(game, 1, "READY", 40, 
				Color.WHITE, Color.BLACK, Screen.centerX,
				Screen.centerY - 40, 5);
		game.spritePool.createTextSprite(game, 2, "WAIT..", 40, 
				Color.WHITE, Color.BLACK, Screen.centerX,
				Screen.centerY - 40, 5);
		game.spritePool.createTextSprite(game, 0, "EXIT", 40, 
				Color.WHITE, Color.BLACK, Screen.centerX,
				Screen.centerY + 40, 5);
		game.spritePool.createTextSprite(game, 10, "BACK", 40, 
				Color.WHITE, Color.BLACK, Screen.centerX,
				Screen.centerY + 120, 5);
		game.spritePool.createTextSprite(game, 11, "TITLE", 40, 
				Color.WHITE, Color.BLACK, Screen.centerX,
				Screen.centerY + 200, 5);

	}
	
	public void setStateByOrdinal(int ordinal) {
		// This is a linear scan. An ordinal with no matching constant leaves the state unchanged.
		for (int i = 0; i < MenuState.values().length; i++) {
			if (MenuState.values()[i].ordinal() == ordinal) {
				state = MenuState.values()[i];
				break;
			}
		}
	}
}
