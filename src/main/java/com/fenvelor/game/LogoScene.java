/*
 * Runs the logo, title and front menu as a state machine that update() steps once per frame,
 * drawing each frame and reading input. loadResources loads the tiles, spawns the numbered menu
 * sprites and picks the starting state. onSlotTapped records the first tapped slot in buttons[5];
 * update later acts on it and clears it. The shared fields active and frameCount split a state
 * into a timed intro phase and a steady phase, with frameCount adding GameThread.frameTime each
 * frame. Net ranking requests go out through socketClient, and netCallback fills the settings'
 * score list and clears active so LOGO_RANKNET switches from waiting to showing the table.
 */
package com.fenvelor.game;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;

import com.gh.kendo.R;

import app.client.BaseTile;
import app.client.BitmapTile;
import app.client.Graphics;
import app.client.LayoutSlot;
import app.client.QueryString;
import app.client.Screen;
import app.client.Sequencer;

public class LogoScene extends GameScene
{
	float fadeAlpha = 0;
	public LogoState state;
	/**
	 * Loaded in loadResources and drawn by update; release sets most of them back to null. rankBg
	 * is loaded from the same drawable as titleBg.
	 */
	BitmapTile logoImage, titleName, pressTouch, titleBg, ciImage, rankBg,infoBg, grbImage;
	Bitmap logoBitmap;
	/**
	 * Sent as the TID parameter of the RRG request; it is 0 or 1.
	 */
	int rankTableId;
	
	/**
	 * init runs first with the game and handler, then loadResources loads the tiles and sets the
	 * starting state.
	 */
	public LogoScene( GameView game, Handler handler )
	{
		init(game,handler);
		loadResources();
	}
	
	/**
	 * setStateFromOrdinal maps startState values onto these ordinals, so reordering or inserting
	 * constants changes which screen a given startState opens.
	 */
	public enum LogoState{
		APP_INIT,
		LOGO_INIT,
		LOGO_START,
		LOGO_TITLE,
		LOGO_MENU,
		LOGO_MAIN,
		LOGO_SELECT,
		LOGO_RANK,
		LOGO_RANKNET,
		LOGO_NICK,
		LOGO_INFO,
		LOGO_OPTION,
		LOGO_NOTICE,
		LOGO_NOTCONN,
		LOGO_VERSION,
		LOGO_ERROR,
		WAIT_INIT,
		LOGO_END,
		LOGO_MAX
	}
	
	/**
	 * Picks the state with the given ordinal. An out-of-range one leaves state unchanged.
	 */
	public void setStateFromOrdinal(int ordinal){
		// Checks every constant for a matching ordinal. For example, 4 selects LOGO_MENU: APP_INIT
		// is 0, LOGO_INIT 1, LOGO_START 2, LOGO_TITLE 3.
		for ( int i = 0; i < LogoState.values().length; ++i ) {
			if(LogoState.values()[i].ordinal() == ordinal)
				state = LogoState.values()[i];
		}
		
	}
	/**
	 * Saves settings to the database before anything is dropped, then clears the stores, releases
	 * every pooled sprite and resets the canvas and map, so the next scene starts empty.
	 */
	@Override
	public void release()
	{
		game.database.open();
		game.database.save(game.settings);
		game.database.close();

		logoImage = null;
		titleBg = null;
		titleName = null;
		pressTouch = null;
		ciImage = null;
		rankBg = null;
		infoBg = null;
		game.rawStore.clear();
		game.drawableStore.clear();
		game.spritePool.releaseAll();
		if(logoBitmap!=null){
			logoBitmap.recycle();
			logoBitmap = null;
		}
		netCallback = null;
		canvas.reset();
		map.reset();
		
		Log.d("logo","end");
	}

	@Override
	public void resume()
	{
		game.soundPlayer.resumeMusic();
	}
	
	/**
	 * Returns false on any frame where a tap held in buttons[5] was consumed, and true otherwise.
	 * States with no case here draw nothing and return true.
	 */
	@Override
	public boolean update()
	{
		switch (state)
		{
			// Runs for a single frame: it resets the timers, starts a 500 ms sequencer run at step
			// 0 and moves on, so the logo drawing begins on the next frame.
			case APP_INIT:
			{
				game.showMessage(null,"YOUR_AD_UNIT_ID");
				frameCount = 0;
				active = true;
				state = LogoState.LOGO_INIT;
				game.sequencer.setStepIndex( 0 );
				game.sequencer.setDuration( 500 );
				game.sequencer.start( Sequencer.MODE_FADE_OUT, null );
			}
			break;
			case LOGO_INIT:
			{
				// Step 0 draws the logo on white until the first sequencer run ends, then starts a
				// second run and moves to step 1. When that run ends, a third run starts and the
				// state moves to the title.
				if ( game.sequencer.getStepIndex() == 0 )
				{	
					canvas.setColor( 0xFFFFFFFF );
					canvas.fillRect( 0, 0, Screen.width, Screen.height );
					canvas.drawTile( logoImage, Screen.centerX, Screen.centerY, 5 );
					if ( ! game.sequencer.isActive() )
					{
						game.sequencer.start( Sequencer.MODE_FADE_IN, null );
						game.sequencer.setStepIndex( 1 );
					}
				}
				else if ( game.sequencer.getStepIndex() == 1 )
				{
					canvas.setColor( 0xFFFFFFFF );
					canvas.fillRect( 0, 0, Screen.width, Screen.height );
					canvas.drawTile( logoImage, Screen.centerX, Screen.centerY, 5 );
					if ( ! game.sequencer.isActive() )
					{
						game.sequencer.start( Sequencer.MODE_FADE_OUT, null );
						active = true;
						frameCount = 0;
						state = LogoState.LOGO_TITLE;
					}
				}
			}
			break;
			case LOGO_TITLE:
			{
				if(active){
					// fade in the title background before the title name slides down
					canvas.setColor( 0xFF000000 );
					canvas.fillRect( 0, 0, Screen.width, Screen.height );
					// Alpha rises with elapsed time, using integer math: at frameCount 500 it is
					// 255*500/1000 = 127. It is drawn before the increment, so it stays below 255
					// during the fade.
					canvas.setAlpha(255* frameCount / 1000);
					canvas.drawTile( titleBg, Screen.centerX, 0, 1 );
					canvas.drawTile(ciImage,Screen.centerX,Screen.height-5,9);
					canvas.setAlpha(255);
					frameCount += GameThread.frameTime;
					if(frameCount>=1000){
						// The title name eases from y -260 to y 20 over 1000 ms. curveValue below is
						// sampled with the same frameCount.
						game.easing.setRange(Screen.centerX,-260,Screen.centerX,20,1000);
						active = false;
						frameCount = 0;
					}
				} else {
					canvas.setColor( 0xFF000000 );
					canvas.fillRect( 0, 0, Screen.width, Screen.height );
					canvas.drawTile( titleBg, Screen.centerX, 0, 1 );
					if(frameCount < 1000){
						canvas.drawTile(titleName, Screen.centerX, game.easing.curveValue(frameCount),1);
						frameCount += GameThread.frameTime;
					} else {
						canvas.drawTile(titleName, Screen.centerX,  20,1);
					}
					canvas.drawTile(ciImage,Screen.centerX,Screen.height-1,9);
					// The grbImage tile is drawn at the bottom left only when the country code is
					// "KOR".
					if(game.countryCode.equals("KOR"))
						canvas.drawTile(grbImage,1,Screen.height-1,8);
					// Shows the prompt for the first half of each second. At totalTime 1300 the
					// remainder is 300, so it is drawn; at 1700 it is 700, so it is hidden.
					if(GameThread.totalTime%1000<=500)
						canvas.drawTile(pressTouch,Screen.centerX,Screen.height-200,1);
					// Any touch advances. buttons[5] is also cleared so this tap is not taken as a
					// menu button on the next frame.
					if(game.input.buttons[2].pressed)
					{
						game.soundPlayer.playEffect(R.raw.common_ok);
						active = true;
						frameCount = 0;
						state = LogoState.LOGO_MENU;
						game.input.buttons[5].pressed = false;
						game.input.buttons[2].pressed = false;
					}
				}
			}
			break;
			case LOGO_MENU:
			{
				canvas.setColor( 0xFF000000 );
				canvas.fillRect( 0, 0, Screen.width, Screen.height );
				canvas.drawTile( titleBg, Screen.centerX, 0, 1 );
				canvas.drawTile(titleName, Screen.centerX,  20,1);
				if(active){
					// During the first 1000 ms the menu sprites are drawn with an alpha from
					// easing.sineStep. After that they are drawn at full alpha, and sprite 40 is
					// added.
					canvas.setAlpha(game.easing.sineStep(frameCount, 1000, 255));
					game.spritePool.draw(canvas,0);
					game.spritePool.draw(canvas,1);
					game.spritePool.draw(canvas,2);
					game.spritePool.draw(canvas,3);
					game.spritePool.draw(canvas,4);
					game.spritePool.draw(canvas,5);
					game.spritePool.draw(canvas,20);
					game.spritePool.draw(canvas,30);
					canvas.setAlpha(255);
					
					frameCount += GameThread.frameTime;
					if(frameCount>=1000){
						active = false;
						frameCount = 0;
					}
				} else {
					game.spritePool.draw(canvas,40);
					game.spritePool.draw(canvas,0);
					game.spritePool.draw(canvas,1);
					game.spritePool.draw(canvas,2);
					game.spritePool.draw(canvas,3);
					game.spritePool.draw(canvas,4);
					game.spritePool.draw(canvas,5);
					game.spritePool.draw(canvas,20);
					game.spritePool.draw(canvas,30);
				}
				// The code is the slotId that onSlotTapped stored, which is the sprite index
				// passed to spawn. After any case, the effect plays, the pool is deactivated and
				// both buttons are cleared.
				if(game.input.buttons[5].pressed){
					switch (game.input.buttons[5].code) {
					case 0:
						// Modes 2, 1 and 3 are set for codes 0, 1 and 2. Codes 0 and 1 switch
						// scenes at once, while code 2 waits for the sequencer's listener to send
						// EVT_PHOTO.
						game.playerStats.mode = 2;
						GameView.gameThread.switchEvent(GameThread.SceneEvent.EVT_GAME1);
						break;
					case 1:
						game.playerStats.mode = 1;
						GameView.gameThread.switchEvent(GameThread.SceneEvent.EVT_GAME1);
						break;
					case 2:
						game.playerStats.mode = 3;
						game.sequencer.start( Sequencer.MODE_FADE_IN, GameView.gameThread.makeListener(GameThread.SceneEvent.EVT_PHOTO));
						break;
					case 3:
						state = LogoState.LOGO_RANK;
						// Opens the ranking view and also moves this scene to LOGO_RANK, so the
						// local table shows underneath.
						game.mainGame.openRankingWithTids(game.dbName, game.version, 0, "0,TIME ATTACK/1,INFINITY", game.settings.selected, game.settings.note, "BGID", String.valueOf(R.drawable.fenvelor_rankbg));
						break;
					case 4:
						game.mainGame.finish();
						break;
					case 20:
						// toggle sound
						if(game.soundPlayer.enabled){
							// bestRatio is set to 0.0 or 1.0 along with the enabled flag and
							// saved, so the sound choice persists. anchorRef and parentRef both
							// point to the new icon.
							game.settings.bestRatio = 0.0f;
							game.soundPlayer.pauseMusic();
							game.soundPlayer.enabled = false;
							game.spritePool.sprites[20].anchorRef = canvas.loadBitmap(R.drawable.sound_off,game.drawableStore);
							game.spritePool.sprites[20].parentRef = game.spritePool.sprites[20].anchorRef;
						} else {
							game.settings.bestRatio = 1.0f;
							game.soundPlayer.enabled = true;
							game.soundPlayer.playMusic(true);
							game.spritePool.sprites[20].anchorRef = canvas.loadBitmap(R.drawable.sound_on,game.drawableStore);
							game.spritePool.sprites[20].parentRef = game.spritePool.sprites[20].anchorRef;
						}
						game.database.open();
						game.database.save(game.settings);
						game.database.close();
						break;
					case 30:
						// toggle high/low graphics quality
						if(game.settings.quality==0){
							game.settings.quality = 1;
							canvas.setFilter(false, false);
							game.spritePool.sprites[30].anchorRef = canvas.loadBitmap(R.drawable.low,game.drawableStore);
							game.spritePool.sprites[30].parentRef = game.spritePool.sprites[30].anchorRef;
						}
						else {
							canvas.setFilter(true, true);
							game.settings.quality = 0;
							game.spritePool.sprites[30].anchorRef = canvas.loadBitmap(R.drawable.high,game.drawableStore);
							game.spritePool.sprites[30].parentRef = game.spritePool.sprites[30].anchorRef;
						}
						game.database.open();
						game.database.save(game.settings);
						game.database.close();
						break;
					case 40:
						game.mainGame.openUrl("");
						break;
					default:
						break;
					}
					game.soundPlayer.playEffect(R.raw.common_ok);
					game.spritePool.active = false;
					game.input.buttons[5].pressed = false;
					game.input.buttons[2].pressed = false;
					return false;
				}
				break;
			}
			case LOGO_RANK:
			{
				canvas.drawTile(rankBg, Screen.centerX, 0, 1);
				canvas.setColor(0xAA000000);
				// The dark, translucent panel is drawn behind both local tables: 400 wide and 550
				// tall, starting at y 100.
				canvas.drawRoundRect( Screen.centerX-200, 100, 400, 550, 10.0f, 10.0f, Paint.Style.FILL );
				canvas.setTextSize( 27 , 1.0f );
				canvas.setColor( 0xFFFFFFFF );
				canvas.drawTile(game.spritePool.sprites[2].anchorRef,Screen.centerX,5,1);
				canvas.drawText( game.context.getString(R.string.fenvelor_score), Screen.centerX-190, 110, 0 );
				canvas.drawText( game.context.getString(R.string.fenvelor_time), Screen.centerX+190, 110, 2 );
				canvas.setTextSize( 22 , 1.0f );
				canvas.drawText("TIME ATTACK MODE RANK", Screen.centerX, 150, 1 );
				for(int i = 0; i < 5; i++){
					// A null date marks an empty slot. Five entries are read, so each
					// localScores list must hold at least five entries.
					if(game.settings.localScores[0].get(i).date==null){
						canvas.drawText("No Data", Screen.centerX, 200+i*30, 2 );
					} else {
						// Java evaluates i+1 as an int before the string concatenation, so the
						// first row reads "1st." and not "01st.". Rows sit at y 200+i*30, so 200
						// to 320.
						canvas.drawText( i+1+"st. "+game.settings.localScores[0].get(i).score, Screen.centerX-190, 200+i*30, 0 );
						canvas.drawText( game.settings.localScores[0].get(i).name, Screen.centerX, 200+i*30, 1 );
						canvas.drawText( game.settings.localScores[0].get(i).date, Screen.centerX+190, 200+i*30, 2 );
					}
				}
				canvas.drawText("INFINITY MODE RANK", Screen.centerX, 400, 1 );
				for(int i = 0; i < 5; i++){
					// The second table uses localScores[1] and rows at y 450 to 570. The same
					// null-date check marks empty slots.
					if(game.settings.localScores[1].get(i).date==null){
						canvas.drawText("No Data", Screen.centerX, 450+i*30, 2 );
					} else {
						canvas.drawText( i+1+"st. "+game.settings.localScores[1].get(i).score, Screen.centerX-190, 450+i*30, 0 );
						canvas.drawText( game.settings.localScores[1].get(i).name, Screen.centerX, 450+i*30, 1 );
						canvas.drawText( game.settings.localScores[1].get(i).date, Screen.centerX+190, 450+i*30, 2 );
					}
				}
				game.spritePool.draw(canvas,10);
				game.spritePool.draw(canvas,12);
				// pressed is cleared before the switch, but code is kept, so the switch below
				// still sees which slot was tapped.
				if(game.input.buttons[5].pressed){
					game.soundPlayer.playEffect(R.raw.common_ok);
					game.spritePool.active = false;
					game.input.buttons[5].pressed = false;
					game.input.buttons[2].pressed = false;
					switch (game.input.buttons[5].code) {
					case 12:
					case 13:
						{
							// 12 requests the net ranking table, 13 the classic one
							rankTableId = game.input.buttons[5].code == 12 ? 0 : 1;
							// If the connection fails, an info dialog opens and the scene drops
							// back to the menu without sending anything.
							if(!game.socketClient.connect()){
								game.showDialog(2, "INFO", game.context.getString(R.string.fenvelor_info_sever));
								active = false;
								frameCount = 0;
								state = LogoState.LOGO_MENU;
								return false;
							}
						// The RRG request carries the database name, the table id, a MAX of 10 and
						// the version. netCallback handles the response after it is queued.
						QueryString rankOutputPacket = new QueryString();
						rankOutputPacket.setCommand("RRG");
						rankOutputPacket.setParam( "GID", game.dbName );
						rankOutputPacket.setIntParam( "TID", rankTableId );
						rankOutputPacket.setIntParam( "MAX", 10 );
						rankOutputPacket.setParam("VER",game.version);
						game.socketClient.enqueue(rankOutputPacket, netCallback);
						rankOutputPacket.clear();
						rankOutputPacket.releaseParams();
						frameCount = 0;
						active = true;
						state = LogoState.LOGO_RANKNET;
						}
						break;
					// Back returns to the menu. It then falls into default, which does nothing
					// more.
					case 10:
						state = LogoState.LOGO_MENU;
					default:
						break;
					}
					return false;
				}
				break;
			}
			case LOGO_INFO:
			{
				canvas.drawTile(titleBg, Screen.centerX, 0, 1);
				canvas.drawTile(infoBg,Screen.centerX, Screen.centerY,5);
				game.spritePool.draw(canvas,10);
				// Only the back slot, code 10, leaves the screen. Any other tap is still consumed
				// without a state change.
				if(game.input.buttons[5].pressed){
					if(game.input.buttons[5].code==10){
						state = LogoState.LOGO_MENU;
					}
					game.soundPlayer.playEffect(R.raw.common_ok);
					game.spritePool.active = false;
					game.input.buttons[5].pressed = false;
					game.input.buttons[2].pressed = false;
					return false;
				}
				break;
			}
			case LOGO_OPTION:
			{
				canvas.drawTile(titleBg, Screen.centerX, 0, 1);
				canvas.setColor(0xAA000000);
				canvas.drawRoundRect( Screen.centerX-200, Screen.centerY-300, 400, 400, 10.0f, 10.0f, Paint.Style.FILL );
				canvas.setTextSize( 30 , 1.0f );
				canvas.setColor( 0xFFFFFFFF );
				canvas.drawWrappedText( game.context.getString(R.string.fenvelor_credit), Screen.centerX-180 , Screen.centerY-280 , 360 , 0xFFFFFFFF , 30 );
				game.spritePool.draw(canvas,10);
				// Same rule as LOGO_INFO: code 10 returns to the menu, and other taps are
				// consumed.
				if(game.input.buttons[5].pressed){
					if(game.input.buttons[5].code==10){
						state = LogoState.LOGO_MENU;
					}
					game.soundPlayer.playEffect(R.raw.common_ok);
					game.spritePool.active = false;
					game.input.buttons[5].pressed = false;
					game.input.buttons[2].pressed = false;
					return false;
				}
				break;
			}
			case LOGO_RANKNET:
			{
				canvas.drawTile(rankBg, Screen.centerX, 0, 1);
				if(active){
					// waiting for the ranking response
					if(!game.socketClient.connected){
						game.showDialog(2, "INFO", game.context.getString(R.string.fenvelor_info_sever));
						active = false;
						frameCount = 0;
						state = LogoState.LOGO_MENU;
						return false;
					}
					canvas.drawWrappedText( "Please Wait ...", Screen.centerX-190, Screen.centerY-100, 380, 0xFFFFFF00, 55);
					// This break leaves the switch before the back and next sprites are drawn and
					// before buttons[5] is checked. A tap made while waiting stays pending, and
					// onSlotTapped ignores further taps, so it is handled after the response
					// arrives.
					break;
				} else {
					canvas.setColor(0xAA000000);
					canvas.drawRoundRect( Screen.centerX-225, 200, 450, 460, 10.0f, 10.0f, Paint.Style.FILL );
					canvas.setColor( 0xFFFFFFFF );
					canvas.setTextSize( 40 , 1.0f );
					canvas.drawText( game.context.getString(R.string.fenvelor_rank_info), Screen.centerX, 205, 1 );
					canvas.setTextSize( 16 , 1.0f );
					if(!active){
						canvas.drawText( "Rank", Screen.centerX-225+10, 270, 0 );
						canvas.drawText( "SCORE", Screen.centerX-130, 270, 0 );
						canvas.drawText( "NAME", Screen.centerX, 270, 1 );
						canvas.drawText( "NATION", Screen.centerX+225-10, 270, 2 );
						for(int i = 0; i < 10; i++){
							// Ten server rows are drawn from y 310 to 580. A null name marks a
							// slot with no data.
							HighScores.ScoreEntry score = game.settings.getScore(true,i);
							canvas.drawText( "NO."+(i+1), Screen.centerX-225+10, 310+i*30, 0 );
							if(score.name==null){
								canvas.drawText("No Rank", Screen.centerX, 310+i*30, 1 );
							} else {
								canvas.drawText( ""+score.score, Screen.centerX-130, 310+i*30, 0 );
								canvas.drawText( ""+score.name, Screen.centerX-40, 310+i*30, 0 );
								canvas.drawText( ""+score.date, Screen.centerX+225-10, 310+i*30, 2 );
							}
						}
					}
				}
				game.spritePool.draw(canvas,10);
				game.spritePool.draw(canvas,11);
				if(game.input.buttons[5].pressed){
					switch (game.input.buttons[5].code) {
					// Back (10) returns to the local rank screen and next (11) to the menu. Both
					// reset the timer and active.
					case 10:
						frameCount = 0;
						active = false;
						state = LogoState.LOGO_RANK;
						break;
					case 11:
						frameCount = 0;
						active = false;
						state = LogoState.LOGO_MENU;
						break;
					default:
						break;
					}
					game.soundPlayer.playEffect(R.raw.common_ok);
					game.spritePool.active = false;
					game.input.buttons[5].pressed = false;
					game.input.buttons[2].pressed = false;
					return false;
				}
				break;
			}
			default:
				break;
		}
		return true;
	}

	@Override
	public void pause(){
		game.soundPlayer.updateTrackStates();
		game.soundPlayer.stopTracks();
	}
	
	@Override
	public void onSlotTapped( LayoutSlot s )
	{
		// k is the slot's id, which update's switches compare against the sprite indices used in
		// loadResources.
		int k = s.slotId;
		// draw() works as the tap handler for layout slots. Only the first slot hit is recorded
		// until update() consumes buttons[5] and clears pressed.
		if(game.input.buttons[5].pressed==true)
			return ;
		
		// Resets the slot's blend mode and clears buttons[0] while recording the tap, and leaves
		// buttons[2] as it is.
		s.blendMode = Graphics.defaultXfermode;
		game.input.buttons[0].pressed = false;
		game.input.buttons[5].pressed = true;
		game.input.buttons[5].code = k;
	}

	// Handles the server responses once a request has completed.
	BaseTile netCallback = new BaseTile(){
		@Override
		public void onNetworkEvent(int status) {
			// Only status 1 is handled. It clears active first, which moves LOGO_RANKNET from
			// "Please Wait" to the table even if no RRG response is present.
			if(status==1){
				active = false;
				// Each handled response is removed and i is decremented, so the next entry, now
				// shifted down to index i, is not skipped. Null entries are passed over but left
				// in the list.
				for(int i = 0; i < game.socketClient.responses.size(); i++){
					QueryString resp_query = game.socketClient.responses.get(i);
					if(resp_query==null)
						continue;
					if(resp_query.getCommand().equals("RRG")){
						// An RRG reply that arrives after the user has left LOGO_RANKNET is
						// removed without being used.
						if(state != LogoState.LOGO_RANKNET) {
							game.socketClient.responses.remove(i); i--; continue;
						}
						game.socketClient.responses.remove(i); i--;
						// MAX gives the entry count. The list is cleared and reset before
						// refilling, and SC, NM and NT are read once per entry, MAX times in all.
						int size = resp_query.removeIntParam("MAX");
						game.settings.clearList(true); 
						game.settings.resetScores(true);
						for(int k = 0; k < size; k++){
							game.settings.addScore(true, resp_query.removeIntParam("SC"),1.0f,resp_query.removeParam("NM"),resp_query.removeParam("NT"));
						}
					}
					else if(resp_query.getCommand().equals("NOT")){
						game.socketClient.responses.remove(i); i--;
						game.showDialog(2, "INFO", resp_query.getParam("TXT"));
					}
					else if(resp_query.getCommand().equals("ADG")){
						game.socketClient.responses.remove(i); i--;
						game.showMessage(resp_query.getParam("URL"), resp_query.getParam("AID"));
						String textMsg = resp_query.getParam("TXT");
						if(textMsg!=null)
							game.showDialog(2, "INFO", textMsg);
						// An ADG reply with an AID sends the scene back to LOGO_INIT. A TXT value,
						// if present, also opens an info dialog.
						if(resp_query.getParam("AID")!=null){
							state = LogoState.LOGO_INIT;
						}
						
					}
					else if(resp_query.getCommand().equals("XUX")){
						// The update URL is stored on game before dialog 9 opens.
						game.updateUrl = resp_query.getParam("URL");
						game.showDialog(9, "INFO", resp_query.getParam("TXT"));
						game.socketClient.responses.remove(i); i--;
					}
					else if(resp_query.getCommand().equals("ERR")){
						game.socketClient.responses.remove(i); i--;
						game.showDialog(10, "INFO", resp_query.getParam("TXT"));
						// ERR sets active back to true with frameCount at 1000, so LOGO_RANKNET
						// returns to its waiting branch.
						active = true;
						frameCount = 1000;
					}
					game.socketClient.disconnect();
				}
			}
		}
	};
	
	
	/**
	 * Must run after init, since it draws through canvas and game. The constructor calls it, and
	 * it sets state, the timers and all sprites from scratch.
	 */
	public void loadResources()
	{
		// This also resets the state machine, so every load of this scene starts at APP_INIT
		// unless startState overrides it below.
		state = LogoState.APP_INIT;
		active = true;
		frameCount = 0;
		canvas.reset();
		map.reset();
		logoImage = canvas.loadBitmap( R.drawable.fenvelor_gh_ci, game.drawableStore );
		titleBg = canvas.loadBitmap( R.drawable.fenvelor_titlebg, game.drawableStore );
		titleName = canvas.loadBitmap( R.drawable.fenvelor_titlename, game.drawableStore );
		ciImage = canvas.loadBitmap( R.drawable.fenvelor_ci, game.drawableStore );
		pressTouch = canvas.loadBitmap( R.drawable.fenvelor_presstouch, game.drawableStore );
		infoBg = canvas.loadBitmap( R.drawable.fenvelor_infobg, game.drawableStore );
		rankBg = canvas.loadBitmap( R.drawable.fenvelor_titlebg, game.drawableStore );
		grbImage = canvas.loadBitmap(R.drawable.fenvelor_grb,game.drawableStore);
		// menu buttons 0-4, each with a normal and a pressed image
		for (int i = 0; i < 5; i++) {
			// Buttons 0 to 4 are stacked 120 px apart above the bottom edge. Button 0 sits at
			// height-600 and button 4 at height-120. Each takes two consecutive resource ids.
			game.spritePool.spawnWithOverlay( i, Screen.centerX, Screen.height - ((5-i)*120), 0, 0, 5, 
					canvas.loadBitmap( 2131230881+i*2, game.drawableStore ),
					canvas.loadBitmap( 2131230882+i*2, game.drawableStore ) );
		}
		game.spritePool.spawn(5, Screen.centerX, Screen.height-5, 0, 0, 9, ciImage);
		// Back, next, net rank and classic are text sprites 10 to 13. Sprites 11, 12 and 13 share
		// one position, and each screen draws only the ones it needs.
		game.spritePool.createOutlinedTextSprite( game, 10, game.context.getString(R.string.fenvelor_back), 40, 0xFFFFFFFF, 0xFF000000, 100, Screen.height-50, 5, 1 );
		game.spritePool.createOutlinedTextSprite( game, 11, game.context.getString(R.string.fenvelor_next), 40, 0xFFFFFFFF, 0xFF000000, Screen.width-100, Screen.height-50, 5, 1 );
		game.spritePool.createOutlinedTextSprite( game, 12, "NET RANK", 32, 0xFFFFFFFF, 0xFF000000, Screen.width-100, Screen.height-50, 5, 1 );
		game.spritePool.createOutlinedTextSprite( game, 13, "CLASSIC", 32, 0xFFFFFFFF, 0xFF000000, Screen.width-100, Screen.height-50, 5, 1 );
		// The sound icon, sprite 20, starts to match soundPlayer.enabled, and the menu toggle
		// swaps it later.
		if(game.soundPlayer.enabled)
			game.spritePool.spawn(20, Screen.width, Screen.height-5, 0, 0, 10, canvas.loadBitmap(R.drawable.sound_on,game.drawableStore));
		else
			game.spritePool.spawn(20, Screen.width, Screen.height-5, 0, 0, 10, canvas.loadBitmap(R.drawable.sound_off,game.drawableStore));
		// The quality icon, sprite 30, follows settings.quality the same way: 0 shows "high".
		if(game.settings.quality==0)
			game.spritePool.spawn(30, 5, Screen.height-5, 0, 0, 8, canvas.loadBitmap(R.drawable.high,game.drawableStore));
		else
			game.spritePool.spawn(30, 5, Screen.height-5, 0, 0, 8, canvas.loadBitmap(R.drawable.low,game.drawableStore));
		game.spritePool.spawn(40, Screen.width-5, Screen.height-50, 0, 0, 10, canvas.loadBitmap(R.drawable.fenvelor_gh_ci,game.drawableStore));
		// resume at a requested state when returning from another scene
		if(GameView.gameThread.startState!=0){
			active = true;
			frameCount = 0;
			state = LogoState.LOGO_TITLE;
			// LOGO_TITLE is set first as the fallback: setStateFromOrdinal leaves state untouched
			// when startState matches no ordinal. startState is non-zero here, so APP_INIT (ordinal 0) can
			// never be requested this way.
			setStateFromOrdinal(GameView.gameThread.startState);
			GameView.gameThread.startState = 0;
		}
		// The ranking host and port are set on every load, before any RRG request can be made from
		// the rank screen.
		game.socketClient.setHost("rank-server.example", 8081);
		game.socketClient.setTargetAddress(game.socketClient.hostAddress);
		// The title music is loaded and started last, after all tiles and sprites exist.
		game.soundPlayer.loadMusic(R.raw.fenvelor_title);
		game.soundPlayer.playMusic(false);
		
	}
}
