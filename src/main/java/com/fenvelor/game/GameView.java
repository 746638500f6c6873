/*
 * Hosts the game's drawing surface and owns the shared helpers (settings, input, sprite pool,
 * sound, database, socket client) that scenes reach through it. The constructor loads saved
 * settings, writing defaults on first run. The surface callbacks drive the single static
 * GameThread: surfaceCreated clears MainGame.stateFlag, surfaceChanged creates, resumes or starts
 * the thread and hands it the graphics and backGraphics that initScreen last built, and
 * surfaceDestroyed stops and joins it. Touches are scaled to design coordinates and queued on the
 * current scene, and release frees every owned resource once.
 */
package com.fenvelor.game;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.logging.Level;
import java.util.logging.Logger;

import app.client.Easing;
import app.client.Graphics;
import app.client.Input;
import app.client.Screen;
import app.client.Sequencer;
import app.client.SocketClient;
import app.client.SoundPlayer;
import app.client.TouchEvent;
import app.client.TrigUtil;

import com.gh.kendo.R;

import db.Database;

public class GameView extends Screen {
    String dbName="gh_kendo";
     public MainGame mainGame;
     public PlayerStats playerStats;    
    /**
     * Static so scenes reach the running thread as GameView.gameThread; surfaceChanged replaces it
     * once the old thread has ended, and surfaceDestroyed sets it to null.
     */
    public static GameThread gameThread;
    public GameScene scene;
    public String version="1.0.0";
    
	public HighScores settings;
	public SpritePool spritePool;
	public boolean ready2=true;
	/**
	 * Guards release, which returns at once while this is false; initScreen sets it back to true.
	 */
	public boolean initialized=true;
	public View overlay;
	public Database database;
    String countryCode=null;
	public GameView(Context context, AttributeSet attrs, MainGame mainGame) {
		super(context, attrs);
		this.context=context;
		this.mainGame=mainGame;
		this.attrs=attrs;
		holder=getHolder();
		holder.addCallback(this);
        settings=new HighScores();
		input=new Input();
		gameThread = new GameThread(getHolder(), this);
		spritePool = new SpritePool();
		trigUtil = new TrigUtil();
		easing=new Easing();
		soundPlayer = new SoundPlayer(this.context);
		database = new Database(this.context,dbName);
		database.open();
		
		version=this.context.getString(R.string.fenvelor_app_ver);
		try {
			
			// A null result means nothing has been saved yet, so defaults are filled in and
			// written; otherwise the freshly built HighScores is released and replaced by the
			// loaded one.
			HighScores loaded=	database.load();
			if(loaded==null){
			    Log.d("View","db init"+settings.netScores);
			   
			    settings.selected=-1;
			    settings.quality=1;
			    settings.bestRatio=1.f;
			    settings.level=1;
			    settings.stage=0;
			    settings.combo=0;
			    settings.coins=0;
			    settings.note="";
			    settings.lastDate=version;
			    database.save(settings);
			    
			}else{
			    settings.release();
				settings=loaded;
			}
			
		} catch (Exception ex) {
			// Any load or save failure is only logged, and the constructor carries on with
			// whatever settings holds at that point.
			Logger.getLogger(GameView.class.getName()).log(Level.SEVERE, null, ex);
		}
		database.close();
		socketClient=new SocketClient(mainGame);
		// Sound is enabled only when bestRatio is exactly 1.0, the value the first-run defaults
		// write.
		if(settings.bestRatio==1.f)soundPlayer.enabled=true;
		else soundPlayer.enabled=false;
		setDrawingCacheEnabled(true);
		
		playerStats=new PlayerStats(this);
		Log.d(toString(), "INIT ");
	}
	public void release() {
		// Every resource below is null-checked, so a view that was only partly set up can still be
		// released.
		if(!initialized)return;
		overlay=null;
		if(gameThread!=null)gameThread.stopScene(0, 0, 0, 0);
		if(scene!=null){
			scene.release();
			scene=null;
		}
		if(sequencer!=null){
			sequencer.clearCallback();
		}sequencer=null;
		
		if(spritePool!=null){
			spritePool.clear();
			spritePool=null;
		}
		if(soundPlayer!=null) {soundPlayer.release();
		soundPlayer=null;}
		if(socketClient!=null){
		    socketClient.close();
		    socketClient=null;
		}
		if(graphics!=null)graphics.release();
		graphics=null;
		
		if(backGraphics!=null)backGraphics.release();
		backGraphics=null;
		easing=null;
		initialized=false;
	
	}
	public void showMessage(final String url, final String content) {
		mainGame.runOnUiThread(new Runnable() {
	
			public void run() {
				mainGame.loadAdOrWebView(url, content);
			}
		});
	}
	public void showDialog(int dlg,String title,String msg) {
	
		// The text is set on the UI thread as each dialog is built, so a later call can't replace it.
		mainGame.runOnUiThread(new Runnable() {
	
			public void run() {
				GameView.this.title=title;
				GameView.this.message=msg;
				// Removing the managed dialog first makes the Activity build it again rather than
				// reuse the cached one.
				mainGame.removeDialog(dlg);
				mainGame.showDialog(dlg);
			}
		});
	}
	public void setScreenSize(int w, int h) {
		this.viewWidth=w;
		viewHeight=h;
	
		// For a view 960 pixels wide and a Screen.width of 480, scaleX is 2.0; onTouchEvent
		// divides by these factors.
		scaleX=(float) viewWidth/Screen.width;
		scaleY=(float) viewHeight/Screen.height; 
		Log.d(toString(), viewWidth+"_INIT_"+viewHeight);
	}
	public void initScreen(Display display) {
		System.gc();
		// viewWidth keeps the layout width; the design size is Screen's fixed 480x800.
		viewWidth=mainGame.rootLayout.getWidth();
		viewHeight =mainGame.rootLayout.getHeight();
		int w = Screen.width;
		int h = Screen.height;
	  Log.d("init",viewWidth+" "+viewHeight);
	     scaleX=(float) viewWidth/Screen.width;
		 scaleY=(float) viewHeight/Screen.height;
		 Screen.centerX=w/2;
		 Screen.centerY=h/2;
		 graphics=new Graphics(new Canvas(),0,0, Screen.width, Screen.height);
		 
		 backGraphics=new Graphics(new Canvas(),0,0,Screen.width, Screen.height);
	
		 // the graphics are set up with the view's context, not the passed display
		 graphics.setContext(context);
		 backGraphics.setContext(context);
		 // Only graphics gets the filter setting: quality 0 passes true for both flags and any
		 // other value passes false; backGraphics is left unchanged.
		 if(settings.quality==0){
			 graphics.setFilter(true,true);
				 
		 }else graphics.setFilter(false,false);
		
		 frontLayer=graphics.getFrontLayer();
		 backLayer=graphics.getBackLayer();
		 // Kept across calls. Only release nulls it, which lets a new one be built.
		 if(sequencer==null)sequencer = new Sequencer(graphics); 
		 sequencer.setTint(0xff000000);
		 initialized=true;
	
	}	
    public void stopThread() {
    	
		// Only asks the thread to stop by clearing running and does not join it, so the thread may
		// still be alive at the second check.
		if(gameThread==null)return;
		if(gameThread.isAlive()){
				gameThread.running = false;
				System.gc();
				Log.d(toString(), "thread close"+gameThread);
		}
    
		if (gameThread.isAlive()) {
			System.out.println("th live!!!. ^^;");
		} else {
			gameThread.running = false;
			System.gc();
			Log.d(toString(), "thread close"+gameThread);
		}
    }
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw pixels become design coordinates; for example, x 480 with scaleX 2.0 becomes 240.
		// Events are dropped while no scene is set.
		int x = (int) (event.getX() / Screen.scaleX);
		int y = (int) (event.getY() /Screen.scaleY);
		if (scene != null) scene.addEvent(new TouchEvent(x, y, event.getAction()));
		return true;
	}
	public void setDisplay(Display d) {
		this.display=d;
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		
		Log.d(toString(), "Change"+MainGame.stateFlag);
		// Any nonzero MainGame.stateFlag skips all setup; surfaceCreated resets it to 0.
		if(MainGame.stateFlag!=0)return;
		if(gameThread==null){
			gameThread=new GameThread(getHolder(), this);
		}else if (!gameThread.isAlive()) {
		    gameThread=null;
	        gameThread=new GameThread(getHolder(), this);
		}else {
		   
		    // A live thread is only resumed; the buffer hand-off and size update below are
		    // skipped.
		    if(gameThread.suspended) {
		    	gameThread.resumeScene(0, 0, 0, 0);
				gameThread.setRunning(true);
			}
			return;
		
		}
        
		// The thread is given the current buffers before it is started in the branches below.
		gameThread.backBuffer=graphics;
		gameThread.drawer=backGraphics;
		
		if(gameThread.suspended) {
			
			gameThread.resumeScene(0, 0, 0, 0);
			gameThread.setRunning(true);
			 gameThread.start();
		}else if(gameThread.running){
			System.out.println("what????");
			gameThread.resumeScene(0, 0, 0, 0);
			return;
		}
		else{
		
			gameThread.setRunning(true);
		    gameThread.start();
			gameThread.switchEvent(gameThread.currentEvent);
		}
		// Reached only after a start; the branch for a thread that is already running returns
		// first.
		gameThread.onSizeChanged(w, h);
	
	
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(toString(), "Create");
		MainGame.stateFlag=0;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(toString(), MainGame.stateFlag+"__Destroy"+gameThread);
		// The loop body runs once, because finally clears retry whether join succeeds or throws;
		// gameThread is then null, so the next surfaceChanged builds a new thread.
		boolean retry = true;
		while (retry) {
			try {
				stopThread();
					gameThread.join();
			} catch (InterruptedException e) {
			}catch(Exception e){}
			finally{
				gameThread=null;
				retry = false;
			}
		}
		

	}



}
