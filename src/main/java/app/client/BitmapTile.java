package app.client;

import android.graphics.Bitmap;

/**
 * A bitmap with its size; width and height stay as they were after recycle.
 */
public class BitmapTile {
	public Bitmap bitmap;
	public int width, height;
	public BitmapTile(Bitmap bmp)
	{
		bitmap=bmp;
		width=bmp.getWidth();
		height=bmp.getHeight();
	}
	public void recycle()
	{
		if(bitmap!=null)bitmap.recycle();
		bitmap=null;
	}
}
