/*
 * Plays the intro cutscene as a state machine advanced by repeated update calls: S_INIT fades in
 * from black and slides the bottom panel up, S_START slides two portraits in and types out a line,
 * and S_END fades to black and switches the thread to EVT_GAME1. frameCount adds
 * GameThread.frameTime on each call and times every phase, while active marks a state's first
 * half. The SKIP text sprite in the shared SpritePool reports its tap through onSlotTapped, which
 * sets input button 5; update reads buttons 5 and 2 to finish the typing or leave. release saves
 * settings and frees the shared resources.
 */
package com.fenvelor.game;

import android.os.Handler;
import android.util.Log;

import com.gh.kendo.R;

import app.client.BitmapTile;
import app.client.Graphics;
import app.client.LayoutSlot;
import app.client.Screen;

public class IntroScene extends GameScene {
    BitmapTile  topTile,bottomTile;
	public enum SceneState{
		APP_INIT,S_INIT,S_START,S_NEXT,S_END,S_MAX;
	}
	public SceneState state;
	BitmapTile[] spr;
    /**
     * start reads GameView.gameThread.startState, so the static thread must already exist when
     * this scene is built.
     */
    public IntroScene(GameView parent,Handler handler) {
    	init(parent, handler);
    	start();
    	
    }
    @Override
    public void release(){
        
        /*********************
         * Save Game !!
         ********************/
        game.database.open();
		// Settings are written every time this scene is released, whatever state it reached.
		game.database.save(game.settings);
		 game.database.close();
         
         game.frontLayer.release();
    	 game.backLayer.release();

         game.spritePool.releaseAll();
          game.soundPlayer.stopAllPlayback();
         canvas.reset();
         map.reset();
         Log.d("logo", "end");
    }

    @Override
     public void resume(){
        game.soundPlayer.resumeMusic();
    }
    @Override
    public boolean update () {
    	switch(state){
    	
    	case S_INIT:
			canvas.setColor(0xff000000);
			canvas.fillRect(0, 0, Screen.width, Screen.height);
			canvas.setAlpha(100);
			canvas.drawTile(topTile, Screen.centerX, 0, 1);
			canvas.setAlpha(255);
    	
    		
    		if(active){
    			
    			// The cover's alpha is 255 minus the eased value: an eased 0 leaves the screen
    			// fully black and 255 leaves it clear.
    			canvas.setArgb((int) (255-game.easing.sineValue(frameCount, 1000, 255)), 0, 0, 0);
				canvas.fillRect(0, 0, Screen.width, Screen.height);
				canvas.setAlpha(255);
				{frameCount+=GameThread.frameTime;
				// After 1000 ms the fade is over: active turns false so the next calls take the
				// panel slide branch, with the easing reset for it.
				if(frameCount>1000) {
					active=false;frameCount=0;
					game.easing.resetTo(0,225 , 1000);
				}}

    		}else{
    			
    			// y is Screen.height+220 minus the eased value: 1020 at 0 and 800 at 220.
    			canvas.drawTile(bottomTile, Screen.centerX, Screen.height+220-game.easing.sineValue(frameCount, 1000, 220), 9);
    			// Adds and tests in one step, so the slide lasts just over 1000 ms before S_START
    			// begins with active true.
    			if((frameCount+=GameThread.frameTime)>1000){
    				active=true;frameCount=0;
    				state=SceneState.S_START;
    			}
    		}    			    
    	break;
    	case S_START:
    		
			canvas.setColor(0xff000000);
			canvas.fillRect(0, 0, Screen.width, Screen.height);
			canvas.setAlpha(100);
			canvas.drawTile(topTile, Screen.centerX, 0, 1);
			canvas.setAlpha(255);
    		if(active){
    			// spr[0] slides in from -width and spr[1] from Screen.width, both by the same eased
    			// step.
    			canvas.drawTile(spr[0], -spr[0].width+game.easing.sineStep(frameCount, 1000, spr[0].width), Screen.height-185, 8 );
    			canvas.drawTile(spr[1],Screen.width-game.easing.sineStep(frameCount, 1000, spr[1].width), Screen.height-185, 8 );
    			canvas.drawTile(bottomTile, Screen.centerX, Screen.height, 9);
    			// After 1000 ms the portraits are drawn at rest, and frameCount restarts at 0 to
    			// time the typing.
    			if((frameCount+=GameThread.frameTime)>1000){
    				active=false;frameCount=0;
    			}
    		}else{
    		

			canvas.drawTile(spr[0], 0, Screen.height-185, 8 );
			canvas.drawTile(spr[1],Screen.width, Screen.height-185, 10 );
  			canvas.drawTile(bottomTile, Screen.centerX, Screen.height, 9);

			canvas.setColor(0xffffffff);
			canvas.setTextSize(22,1.f);
			canvas.drawText("마왕?", Screen.centerX-190, Screen.height-190, 9);
			canvas.drawTypingText("본 마왕이 돌아왔는데 예의를 갖추지는 못할 망정 길을 막아? 후회하게 해주마 후하하하하!", Screen.centerX-220, Screen.height-180,440,170,0xffffffff, 20, frameCount, 5000);
				
		
				// skip automatically after 20 seconds
				if((frameCount+=GameThread.frameTime)>20000){
					// Setting button 2 sends this frame through the same exit path as a real
					// press, a few lines below.
					game.input.buttons[2].pressed=true;
				}
				// Drawing pool slot 0 also runs the SKIP slot's touch handling and its countdown,
				// which is what ends in onSlotTapped.
				game.spritePool.draw(canvas, 0);
		    	// Button 5 is set by onSlotTapped(LayoutSlot) when the SKIP slot's countdown ends.
		    	// frameCount jumps to 10000, past the 5000 given to drawTypingText. Button 2 is
		    	// cleared, so the scene does not end on the same frame.
		    	if(game.input.buttons[5].pressed){
		        		game.input.buttons[5].pressed=false;
		        		game.input.buttons[2].pressed=false;
		        	frameCount=10000;
		        	game.spritePool.active=false;
        	}
			// Both buttons are cleared before moving to S_END, so no stale press carries into the
			// next state.
			if(game.input.buttons[2].pressed){
			        		game.input.buttons[5].pressed=false;
			        		game.input.buttons[2].pressed=false;
		        		active=true;frameCount=0;
		        	    state=SceneState.S_END;
		        	    game.spritePool.active=false;
	        	}
			}
	        
    	break;
    	case S_END:
			canvas.setColor(0xff000000);
			canvas.fillRect(0, 0, Screen.width, Screen.height);
			canvas.setAlpha(100);
			canvas.drawTile(topTile, Screen.centerX, 0, 1);
			canvas.setAlpha(255);
			canvas.drawTile(spr[0], 0, Screen.height-185, 8 );
			canvas.drawTile(spr[1],Screen.width, Screen.height-185, 10 );
    		canvas.drawTile(bottomTile, Screen.centerX, Screen.height, 9);
			canvas.setColor(0xffffffff);
			canvas.setTextSize(22,1.f);
			canvas.drawText("마왕?", Screen.centerX-190, Screen.height-190, 9);
			// S_END shows the whole line at once with drawWrappedText instead of typing it again.
			canvas.drawWrappedText("본 마왕이 돌아왔는데 예의를 갖추지는 못할 망정 길을 막아? 후회하게 해주마 후하하하하!", Screen.centerX-220, Screen.height-180,440,0xffffffff, 20);
			
    		if(active){
    			// Alpha now equals the eased value, the reverse of the S_INIT fade, so black
    			// covers the scene.
    			canvas.setArgb((int) (game.easing.sineValue(frameCount, 1000, 255)), 0, 0, 0);
				canvas.fillRect(0, 0, Screen.width, Screen.height);
				canvas.setAlpha(255);
				// After 1000 ms the thread switches to EVT_GAME1 and update returns false; every
				// other path returns true.
				if((frameCount+=GameThread.frameTime)>1000) {
		        	GameView.gameThread.switchEvent(GameThread.SceneEvent.EVT_GAME1);
		        return false;
				}

    		}
    	break;
    	case APP_INIT:
    	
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
	public void onSlotTapped(LayoutSlot layoutSlot) {
		int pressedID=layoutSlot.slotId;
    	// While button 5 is still pending, further taps are ignored, so the first tapped slot's id
    	// is kept until update clears it.
    	if(game.input.buttons[5].pressed){
    		return;
    	}
    	layoutSlot.blendMode=Graphics.defaultXfermode;
    	game.input.buttons[0].pressed=false;
    	game.input.buttons[5].pressed=true;
    	
    	game.input.buttons[5].code=pressedID;
		
	}
	void start(){
		   state=SceneState.S_INIT;
		   active=true;
		   canvas.reset();
		   map.reset();
		   spr = new BitmapTile[2];
		   topTile = canvas.loadBitmap(R.drawable.fenvelor_titlebg, game.drawableStore);
		   bottomTile = canvas.loadBitmap(R.drawable.fenvelor_ui_popup_mid, game.drawableStore);
		   spr[0] = canvas.loadBitmap(R.drawable.fenvelor_face, game.drawableStore);
		   spr[1] = canvas.loadBitmap(R.drawable.fenvelor_obj_0, game.drawableStore);
			// Slot 0 of the shared pool holds the SKIP label, which is why update draws pool layer
			// 0.
			game.spritePool.createTextSprite( game, 0, "SKIP", 20, 0xffffffff, 0xff000000,  Screen.width-50, Screen.height-20, 5);
	        // A nonzero startState value resumes at the state with that ordinal; for example, 2 gives
	        // S_START. It is cleared so the next intro starts at S_INIT. With no match, the state
	        // stays APP_INIT, which draws nothing.
	        if(GameView.gameThread.startState!=0){
	        	// continue from the state the thread was left in
	        	active=true;
	        	frameCount=0;
	        	state=SceneState.APP_INIT;
	        	setStateByOrdinal(GameView.gameThread.startState);
	        	GameView.gameThread.startState=0;
	        }
		    	
		}
		/**
		 * Ordinal 3 or 5 picks S_NEXT or S_MAX, which update has no case for, so nothing is drawn
		 * and update keeps returning true.
		 */
		void setStateByOrdinal(int ordinal) {
			for (int i = 0; i < SceneState.values().length ; i++){
	            if (SceneState.values()[i].ordinal() == ordinal)state=SceneState.values()[i]; 
				
			}
			
		}
}
