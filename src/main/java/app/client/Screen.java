package app.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Random;

import engine.SpriteSheet;

/**
 * The game's surface. width and height are the 480x800 design size every scene draws in; scaleX
 * and scaleY map it to the view.
 */
public abstract class Screen extends SurfaceView implements SurfaceHolder.Callback {
	public static int width=480, height=800, centerX=240, centerY=400;
	public static float scaleX=1f, scaleY=1f;
	public static Random random=new Random();
	public Context context;
	public AttributeSet attrs;
	public SurfaceHolder holder;
	public Display display;
	public Input input;
	public TrigUtil trigUtil;
	public Easing easing;
	public SoundPlayer soundPlayer;
	public SocketClient socketClient;
	public Sequencer sequencer;
	public Graphics graphics, backGraphics, frontLayer, backLayer;
	public int viewWidth, viewHeight;
	public boolean ready;
	public String title, message, updateUrl;
	public HashMap<Object,BitmapTile> drawableStore=new HashMap<Object,BitmapTile>();
	public HashMap<Integer,SpriteSheet> rawStore=new HashMap<Integer,SpriteSheet>();
	public Screen(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
