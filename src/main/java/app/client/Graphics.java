package app.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import engine.SpriteSheet;

/**
 * One 2D surface over a bitmap. Anchors follow LayoutSlot's gravity: bits 0-1 horizontal (0 left,
 * 1 centre, 2 right), bits 2-3 vertical (0 top, 1 centre, 2 bottom). The paint's alpha applies to
 * tiles as well as shapes and text.
 */
public class Graphics {
	public static PorterDuffXfermode defaultXfermode=new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
	public Canvas canvas;
	public Paint paint;
	public Bitmap bitmap;
	public int width, height;
	protected Context context;

	public Graphics(Canvas canvas,int x,int y,int w,int h)
	{
		this.canvas=canvas;
		width=w;
		height=h;
		paint=new Paint();
		reset();
	}
	protected Graphics(Graphics parent,Bitmap target)
	{
		bitmap=target;
		width=target.getWidth();
		height=target.getHeight();
		canvas=new Canvas(target);
		paint=new Paint(parent.paint);
		paint.setAlpha(255);
		context=parent.context;
	}
	public Canvas getCanvas(){ return canvas; }
	public void setContext(Context ctx){ context=ctx; }
	public void setFilter(boolean filter,boolean antiAlias)
	{
		paint.setFilterBitmap(filter);
		paint.setAntiAlias(antiAlias);
	}
	public Graphics getFrontLayer(){ return this; }
	public Graphics getBackLayer(){ return this; }
	/** Frees the bitmap; reset() makes the surface usable again. */
	public void release()
	{
		if(bitmap!=null)bitmap.recycle();
		bitmap=null;
	}
	/** Clears the surface (a new bitmap after release) and sets alpha back to 255. */
	public void reset()
	{
		if(bitmap==null||bitmap.isRecycled())
		{
			bitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(bitmap);
		}
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		paint.setAlpha(255);
	}

	public void setColor(int color){ paint.setColor(color); }
	public void setArgb(int a,int r,int g,int b){ paint.setARGB(a, r, g, b); }
	public void setAlpha(int alpha){ paint.setAlpha(alpha); }
	public void setTextSize(int size,float scale){ paint.setTextSize(size*scale); }
	public void clear(int color){ canvas.drawColor(color); }
	public void fillRect(int x,int y,int w,int h)
	{
		Paint.Style style=paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x+w, y+h, paint);
		paint.setStyle(style);
	}
	public void drawRoundRect(int x,int y,int w,int h,float rx,float ry,Paint.Style style)
	{
		Paint.Style old=paint.getStyle();
		paint.setStyle(style);
		canvas.drawRoundRect(new RectF(x, y, x+w, y+h), rx, ry, paint);
		paint.setStyle(old);
	}
	/** The vertical centre is half the ascent above the baseline. */
	public void drawText(String text,int x,int y,int anchor)
	{
		Paint.Align align=paint.getTextAlign();
		paint.setTextAlign((anchor&3)==1?Paint.Align.CENTER:(anchor&3)==2?Paint.Align.RIGHT:Paint.Align.LEFT);
		int v=(anchor>>2)&3;
		float base=v==1?y-paint.ascent()/2:v==2?y-paint.descent():y-paint.ascent();
		canvas.drawText(text, x, base, paint);
		paint.setTextAlign(align);
	}
	/** Breaks text into lines no wider than w, drawn down from y. */
	public void drawWrappedText(String text,int x,int y,int w,int color,int size)
	{
		setColor(color);
		setTextSize(size, 1f);
		float lineHeight=paint.descent()-paint.ascent();
		int start=0;
		while(start<text.length())
		{
			int n=Math.max(1, paint.breakText(text, start, text.length(), true, w, null));
			drawText(text.substring(start, start+n), x, y, 0);
			start+=n;
			y+=lineHeight;
		}
	}
	/** Shows the share elapsed/duration of the text, wrapped in the w x h box. */
	public void drawTypingText(String text,int x,int y,int w,int h,int color,int size,int elapsed,int duration)
	{
		int shown=text.length()*Math.min(elapsed, duration)/duration;
		canvas.save();
		canvas.clipRect(x, y, x+w, y+h);
		drawWrappedText(text.substring(0, shown), x, y, w, color, size);
		canvas.restore();
	}
	public void drawTile(BitmapTile tile,float x,float y,int anchor)
	{
		if(tile==null||tile.bitmap==null)return;
		canvas.drawBitmap(tile.bitmap, anchorX(x, tile.width, anchor), anchorY(y, tile.height, anchor), paint);
	}
	/** Copies src's whole picture into the rectangle. */
	public void drawRegion(Graphics src,int x,int y,int w,int h)
	{
		canvas.drawBitmap(src.bitmap, null, new Rect(x, y, x+w, y+h), null);
	}
	/** Draws the current frame of the frame's animation, centred on x with its bottom at y. */
	public void drawFrame(SpriteSheet.Frame frame,int x,int y)
	{
		int index=frame.advance(System.currentTimeMillis());
		drawGlyph(frame, 9, index, x, y);
	}
	public void drawGlyph(SpriteSheet.Frame frame,int anchor,int index,int x,int y)
	{
		Rect src=frame.sprite.frames.get(index);
		float left=anchorX(x, src.width(), anchor), top=anchorY(y, src.height(), anchor);
		canvas.drawBitmap(frame.image.bitmap, src, new RectF(left, top, left+src.width(), top+src.height()), paint);
	}
	float anchorX(float x,int w,int anchor)
	{
		return (anchor&3)==1?x-w/2:(anchor&3)==2?x-w:x;
	}
	float anchorY(float y,int h,int anchor)
	{
		return ((anchor>>2)&3)==1?y-h/2:((anchor>>2)&3)==2?y-h:y;
	}

	public BitmapTile createTile(int w,int h)
	{
		return new BitmapTile(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
	}
	public BitmapTile createTile(int w,int h,String name,HashMap<Object,BitmapTile> store)
	{
		BitmapTile tile=createTile(w, h);
		if(store!=null)store.put(name, tile);
		return tile;
	}
	/** Decodes a drawable at its own size; a null store caches nothing. */
	public BitmapTile loadBitmap(int resId,HashMap<Object,BitmapTile> store)
	{
		BitmapTile tile=store!=null?store.get(resId):null;
		if(tile!=null)return tile;
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inScaled=false;
		tile=new BitmapTile(BitmapFactory.decodeResource(context.getResources(), resId, options));
		if(store!=null)store.put(resId, tile);
		return tile;
	}
	public SpriteSheet loadSprite(int rawId,HashMap<Integer,SpriteSheet> store)
	{
		SpriteSheet sheet=store!=null?store.get(rawId):null;
		if(sheet!=null)return sheet;
		try {
			InputStream in=context.getResources().openRawResource(rawId);
			sheet=new SpriteSheet(in);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		if(store!=null)store.put(rawId, sheet);
		return sheet;
	}
	public SpriteSheet.Frame createFrame(){ return new SpriteSheet.Frame(); }
	/** Starts the animation from its first frame; loops -1 repeats forever. */
	public static void configure(SpriteSheet.Frame frame,int animation,int loops)
	{
		frame.animation=animation;
		frame.loops=loops;
		frame.frame=0;
		frame.elapsed=0;
		frame.lastTime=0;
	}
}
