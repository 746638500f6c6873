/*
 * Runs the face-photo screen as a per-frame state machine. initScene loads the bitmaps, creates
 * the numbered text sprites and may jump to a start state. Each update call draws the current
 * PhotoState and then handles the pending tap that onSlotTapped stored in input button 5; a tap
 * can change state, send a message to the activity's handler, or switch scene through the game
 * thread. onMessage brings bitmaps back: type 1 starts cutting a new photo in SCN_EDITNEWFACE, and
 * type 2 installs a ready face. In the cut screen, touches build a StrokeTrail, a touch in cut
 * mode turns that trail into a region in the MapEditor, and saveFaceImage stores the result as the
 * player's face.
 */
package com.fenvelor.game;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.gh.kendo.R;
import com.fenvelor.game.GameThread.SceneEvent;

import java.io.InputStream;
import java.io.OutputStream;

import app.client.BaseTile;
import app.client.BitmapTile;
import app.client.Graphics;
import app.client.Input.Button;
import app.client.LayoutSlot;
import app.client.Screen;
import app.client.Sequencer;

public class PhotoScene extends GameScene {
	public enum PhotoState {
		APP_INIT, SCN_INIT, SCN_START, SCN_EDIT, SCN_EDITFACE, SCN_EDITNEWFACE, 
		SCN_MAIN, SCN_SELECT, SCN_RANK, SCN_RANKNET, SCN_NICK, 
		SCN_INFO, SCN_OPTION, SCN_NOTICE, SCN_NOTCONN, SCN_VERSION, SCN_ERROR,
		SCN_END, SCN_MAX
	}

	/**
	 * photo is the picture being cut. Each type 1 message replaces it and recycles the old one, so
	 * nothing else should keep a reference to it.
	 */
	BitmapTile background, faceOverlay, photo;
	public PhotoState state;
	
	MapEditor drawer;
	StrokeTrail brush;
	/**
	 * In mode 0 touches extend the stroke, and in mode 1 the next touch cuts. Mode 99 follows a
	 * cut: touches are then ignored and only the map and the OK sprite are drawn.
	 */
	int mode = 0;
	float strokeAlpha = 0f;
	
	BaseTile listener = new BaseTile() {
		@Override
		public void onEvent(int type) {
		}
		
	};
	
	public PhotoScene(GameView game, Handler handler) {
		init(game, handler);
		initScene();
	}
	
	@Override
	public void release() {
		drawer.release();
		drawer = null;
		brush.release();
		brush = null;
		
		// The settings are written here, after saveFaceImage may have set or cleared imageUri.
		// That lets loadGalleryImage find the saved face the next time the scene starts.
		game.database.open();		
		game.database.save(game.settings);
		game.database.close();
		
		background = null;
		faceOverlay = null;
		// photo is the only bitmap this scene recycles itself. The face stays in playerStats and
		// outlives the scene.
		if (photo != null) {
			photo.recycle();
		}
		photo = null;
		
		// This frees background and faceOverlay, which initScene loaded into drawableStore. The
		// face was loaded with a null store, so this call does not affect it.
		game.drawableStore.clear();		
		game.spritePool.releaseAll();
		listener = null;
		canvas.reset();
		map.reset();
		Log.d("photo", "end");
	}
	
	@Override
	public void resume() {
		game.soundPlayer.resumeMusic();
	}
	
	@Override
	public boolean update() {
		Button b;
		switch (state) {
			case APP_INIT:
				// The first frame only advances the state and draws nothing.
				state = PhotoState.SCN_INIT;
				return true;
			case SCN_INIT:
				canvas.drawTile(background, 0, 0, 0);
				canvas.drawTile(faceOverlay, 10, Screen.height - 10, 8);
				// The face is placed relative to the overlay. For a 200x150 overlay on an
				// 800-pixel-high screen, it lands at x = 10 + 100 = 110 and y = 800 - 10 + 22 -
				// 150 = 662.
				canvas.drawTile(game.playerStats.face, 10 + (faceOverlay.width / 2), 
						Screen.height - 10 + 22 - faceOverlay.height, 9);
				
				game.spritePool.draw(canvas, 0);
				game.spritePool.draw(canvas, 1);
				game.spritePool.draw(canvas, 10);

				
				// Button 5 holds the slot id that onSlotTapped recorded. The codes matched below
				// are the ids given to the sprites in initScene.
				b = game.input.buttons[5];
				if (b.pressed) {
					switch (b.code) {
						case 0:
							GameView.gameThread.switchEvent(SceneEvent.EVT_GAME2);
							break;
						case 1:
							state = PhotoState.SCN_EDIT;
							break;
						case 10:
							GameView.gameThread.switchEvent(SceneEvent.EVT_LOGO);
							break;
					}
					// The tap is consumed by clearing the pool's active flag and the pressed flags
					// of buttons 5 and 2, so the next frame does not handle it again.
					game.soundPlayer.playEffect(R.raw.common_ok);
					game.spritePool.active = false;
					Button[] buttons = game.input.buttons;
					buttons[5].pressed = false;
					buttons[2].pressed = false;
				}
				break;
			case SCN_EDIT:
				canvas.drawTile(background, 0, 0, 0);
				canvas.drawTile(faceOverlay, 10, Screen.height - 10, 8);
				canvas.drawTile(game.playerStats.face, 10 + (faceOverlay.width / 2), 
						Screen.height - 10 + 22 - faceOverlay.height, 9);
				
				game.spritePool.draw(canvas, 2);
				game.spritePool.draw(canvas, 3);
				game.spritePool.draw(canvas, 10);
				
				b = game.input.buttons[5];
				if (b.pressed) {
					switch (b.code) {
						case 2:
							// Codes 2 and 3 only send requests and leave the state at SCN_EDIT.
							// The scene leaves it only when onMessage receives a non-null bitmap.
							game.mainGame.getMessageHandler().sendEmptyMessage(1);
							break;
						case 3:
							game.mainGame.getMessageHandler().sendEmptyMessage(2);
							break;
						case 10:
							state = PhotoState.SCN_INIT;
							break;
					}
					game.soundPlayer.playEffect(R.raw.common_ok);
					game.spritePool.active = false;
					Button[] buttons = game.input.buttons;
					buttons[5].pressed = false;
					buttons[2].pressed = false;
				}
				break;
			case SCN_EDITNEWFACE:
				// The screen is cleared every frame because the photo and the map may not cover
				// the whole screen.
				canvas.clear(0xFFCCCCCC);
				if (mode == 99) {
					drawer.draw(canvas);
					game.spritePool.draw(canvas, 7);
				} else {
					canvas.drawTile(photo, 0, 0, 0);
					drawer.draw(canvas);
					brush.draw(canvas);
					// In mode 0 this draws sprite 5, the draw-mode label, and in mode 1 it draws
					// sprite 6, the cut-mode label.
					game.spritePool.draw(canvas, 5 + mode);
				}				
				game.spritePool.draw(canvas, 4);
				game.spritePool.draw(canvas, 10);
				
				if (game.input.buttons[5].pressed) {
					b = game.input.buttons[5];
					switch (b.code) {
						case 10:
							state = PhotoState.SCN_EDIT;
							break;
						case 4:
							// Reset returns to draw mode and empties both the map and the trail,
							// so a cut can be redone from scratch.
							mode = 0;
							drawer.clearAll();
							brush.reset();
							break;
						case 5:
						case 6:
							// This toggles between drawing and cutting. From mode 99 it gives 0,
							// because 99 is not 0.
							mode = (mode == 0) ? 1 : 0;
							break;
						case 7:
							// saveFaceImage sets the state to SCN_INIT itself, whether or not the
							// save succeeded.
							saveFaceImage();
							break;
					}
					game.soundPlayer.playEffect(R.raw.common_ok);
					game.spritePool.active = false;
					Button[] buttons = game.input.buttons;
					buttons[5].pressed = false;
					buttons[2].pressed = false;
				} else if (game.input.buttons[0].pressed) {
					int x = game.input.buttons[0].x;
					int y = game.input.buttons[0].y;
					// Only a press whose x and y are below the photo's width and height counts as
					// a touch on the photo.
					if (x < photo.width && y < photo.height) {
						if (mode == 1) {
							// In cut mode the press point is the seed. A wait message is posted,
							// the trail's path is drawn into the map, and the region containing
							// (x, y) is kept. Mode becomes 99, which matches neither branch, so
							// later presses are ignored.
							game.mainGame.getMessageHandler().sendMessage(game.mainGame.getMessageHandler().
									obtainMessage(0, game.context.getString(R.string.fenvelor_waitinfo)));
							
							drawer.drawPath(brush.path, brush.strokeWidth, 0xFF00FFFF, 0xFFFFFF00);
							drawer.keepRegionAt(x, y);
							mode = 99;
						} else if (mode == 0) {
							brush.addPoint(x, y);
						}
					}
				} else if (game.input.buttons[2].pressed && mode == 0) {
					// A button 2 press in draw mode clears the same flags as a consumed tap, but
					// plays no sound.
					game.spritePool.active = false;
					game.input.buttons[5].pressed = false;
					game.input.buttons[2].pressed = false;
				} else if (game.input.touching) {
					// While a finger is down and the trail is drawing, the drag position in button
					// 1 adds points to the stroke. The bounds check is the same as for a first
					// press.
					if (brush.drawing && mode == 0) {
						int x = game.input.buttons[1].x;
						int y = game.input.buttons[1].y;
						if (x < photo.width && y < photo.height) {
							brush.addPoint(x, y);
						}
					}
				}
				break;
			default:
				break;
		}
		return true;
	}
	
	@Override
	public void pause() {
		game.soundPlayer.updateTrackStates();
		game.soundPlayer.stopTracks();
	}
	
	@Override
	public void onMessage(int type, Object object) {
		super.onMessage(type, object);
		if (type == 1) {
			// A null object leaves the state unchanged. A bitmap replaces the photo and is loaded
			// into the map before the map and the trail are cleared, which starts a fresh cut in
			// draw mode.
			if (object != null) {
				if (photo != null) {
					photo.recycle();
				}
				photo = (BitmapTile) object;
				drawer.loadMap(canvas, photo);
				mode = 0;
				drawer.clearAll();
				brush.reset();
				state = PhotoState.SCN_EDITNEWFACE;
			}
		} else if (type == 2) {
			if (object != null) {
				// The previous face is recycled before it is replaced, and the scene returns to
				// SCN_INIT to show the new face.
				if (game.playerStats.face != null) {
					game.playerStats.face.recycle();
				}
				game.playerStats.face = null;
				game.playerStats.face = (BitmapTile) object;
				state = PhotoState.SCN_INIT;
			}
		}
	}
	
	@Override
	public void onSlotTapped(LayoutSlot item) {
		int id = item.slotId;
		// While an earlier tap is still pending in button 5, later taps are dropped. Clearing
		// button 0 stops the tap from also counting as a touch on the photo.
		if (game.input.buttons[5].pressed) {
			return;
		}
		item.blendMode = Graphics.defaultXfermode;
		game.input.buttons[0].pressed = false;
		game.input.buttons[5].pressed = true;
		game.input.buttons[5].code = id;
	}
	
	public void initScene() {
		state = PhotoState.APP_INIT;
		active = true;
		frameCount = 0;
		canvas.reset();
		map.reset();
		
		background = canvas.loadBitmap(R.drawable.fenvelor_mainbg, game.drawableStore);
		faceOverlay = canvas.loadBitmap(R.drawable.fenvelor_obj_3, game.drawableStore);
		// This may replace the face with the saved gallery image. If loading fails, the face is
		// left null, and the default face below covers that case too.
		loadGalleryImage();
		
		if (game.playerStats.face == null) {
			game.playerStats.face = canvas.loadBitmap(R.drawable.fenvelor_face, null);
		}
		drawer = new MapEditor();
		// The stroke is 3 pixels wide and drawn in opaque red.
		brush = new StrokeTrail(3, 0xFFFF0000);
		// Sprites 0 and 1 are drawn in SCN_INIT, sprites 2 and 3 in SCN_EDIT, and sprites 4 to 7
		// in SCN_EDITNEWFACE. Sprite 10, the back button, is drawn in all three states.
		game.spritePool.createOutlinedTextSprite(game, 0, game.context.getString(R.string.fenvelor_start), 
				40, Color.WHITE, Color.BLACK, Screen.width - 10, 100, 6, 1);
		game.spritePool.createOutlinedTextSprite(game, 1, game.context.getString(R.string.fenvelor_edit), 
				40, Color.WHITE, Color.BLACK, Screen.width - 10, 300, 6, 1);
		game.spritePool.createOutlinedTextSprite(game, 2, game.context.getString(R.string.fenvelor_newphoto), 
				40, Color.WHITE, Color.BLACK, Screen.width - 10, 100, 6, 1);
		game.spritePool.createOutlinedTextSprite(game, 3, game.context.getString(R.string.fenvelor_getphoto), 
				40, Color.WHITE, Color.BLACK, Screen.width - 10, 300, 6, 1);
		
		game.spritePool.createOutlinedTextSprite(game, 4, game.context.getString(R.string.fenvelor_reset), 
				40, Color.WHITE, Color.BLACK, 100, Screen.height - 150, 5, 1);
		game.spritePool.createOutlinedTextSprite(game, 5, game.context.getString(R.string.fenvelor_drawmode), 
				40, Color.WHITE, Color.BLACK, Screen.width - 100, Screen.height - 150, 5, 1);
		game.spritePool.createOutlinedTextSprite(game, 6, game.context.getString(R.string.fenvelor_cutmode), 
				40, Color.WHITE, Color.BLACK, Screen.width - 100, Screen.height - 150, 5, 1);
		game.spritePool.createOutlinedTextSprite(game, 7, game.context.getString(R.string.fenvelor_ok), 
				40, Color.WHITE, Color.BLACK, Screen.width - 100, Screen.height - 150, 5, 1);
		
		game.spritePool.createOutlinedTextSprite(game, 10, game.context.getString(R.string.fenvelor_back), 
				40, Color.WHITE, Color.BLACK, 100, Screen.height - 50, 5, 1);
		game.spritePool.createOutlinedTextSprite(game, 11, game.context.getString(R.string.fenvelor_next), 
				40, Color.WHITE, Color.BLACK, Screen.width - 100, Screen.height - 50, 5, 1);
		
		// A nonzero startState picks the starting state by ordinal. It is reset to 0 so it applies
		// once.
		int ordinal = GameView.gameThread.startState;
		if (ordinal != 0) {
			active = true;
			frameCount = 0;
			setStateByOrdinal(ordinal);
						
			GameView.gameThread.startState = 0;
		} 
		game.soundPlayer.loadMusic(R.raw.fenvelor_title);
		game.soundPlayer.playMusic(false);
		game.sequencer.start(Sequencer.MODE_FADE_OUT, null);
	}

	void loadGalleryImage() {
		if (game.settings.imageUri == null) {
			return;
		}
		try {
			Uri imgURI = Uri.parse(game.settings.imageUri);
			InputStream in = game.mainGame.getContentResolver().openInputStream(imgURI);
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			// The stream is decoded with default options, so the image keeps its full size. The
			// stream is closed right after decoding.
			Bitmap im = BitmapFactory.decodeStream(in, null, options);
			in.close();

			if (game.playerStats.face != null) {
				game.playerStats.face.recycle();
			}
			game.playerStats.face = new BitmapTile(im);
			
			System.gc();
		}
		catch(Exception error) {
			game.playerStats.face = null;
			// Clearing the URI stops later scene starts from retrying a source that failed, once
			// the settings are saved.
			game.settings.imageUri = null;
			Log.e("get image", "exception while writing image", error);
		}
	}
	
	void saveFaceImage() {
		ContentValues values = new ContentValues();
		String title = "fenvelor_face.png";
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, "face image");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri uri = game.mainGame.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try {

			OutputStream outStream = game.mainGame.getContentResolver().openOutputStream(uri);
			// The map's bitmap is written as a PNG to the new media entry.
			drawer.currentMap.bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
			
			// The stored URI is what loadGalleryImage reads on the next start, so the saved face
			// comes back.
			game.settings.imageUri = uri.toString();
			game.mainGame.getMessageHandler().sendMessage(game.mainGame.getMessageHandler().
					obtainMessage(0, game.context.getString(R.string.fenvelor_saveinfo1)));
			if (game.playerStats.face != null) {
				game.playerStats.face.recycle();
			}
			game.playerStats.face = null;
			// The edited map moves to playerStats.face. drawer.currentMap is cleared so drawer no
			// longer holds it.
			game.playerStats.face = drawer.currentMap;
			drawer.currentMap = null;
		} catch (Exception e) {
			// On failure the face is left as it was, only the URI is dropped, and a failure
			// message is shown.
			game.settings.imageUri = null;
			game.mainGame.getMessageHandler().sendMessage(game.mainGame.getMessageHandler().
					obtainMessage(0, game.context.getString(R.string.fenvelor_saveinfo2)));
			Log.e("save image", "exception while writing image", e);
		}
		state = PhotoState.SCN_INIT;
		Log.d("save image", "uri=" + uri + "_" + game.settings.imageUri);
	}
	
	public void setStateByOrdinal(int ordinal) {
		// This is a linear scan over the constants. An ordinal outside 0 to SCN_MAX leaves the
		// state unchanged.
		for (int i = 0; i < PhotoState.values().length; i++) {
			if (PhotoState.values()[i].ordinal() == ordinal) {
				state = PhotoState.values()[i];
				break;
			}
		}
	}
}
