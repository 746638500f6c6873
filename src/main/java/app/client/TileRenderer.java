package app.client;

import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Draws into a tile's bitmap with the paint settings of the surface it came from.
 */
public class TileRenderer extends Graphics {
	public BitmapTile tile;
	public Matrix mat=new Matrix();
	public TileRenderer(Graphics parent,BitmapTile tile)
	{
		super(parent, tile.bitmap);
		this.tile=tile;
	}
	public BitmapTile getTile(){ return tile; }
	public void releaseTile(){ tile=null; }
	/** A line of width1 in color1 with a line of width2 in color2 over it. */
	public void drawSegment(int x1,int y1,int x2,int y2,int color1,int color2,int width1,int width2)
	{
		Paint line=new Paint(paint);
		line.setStyle(Paint.Style.STROKE);
		line.setColor(color1);
		line.setStrokeWidth(width1);
		canvas.drawLine(x1, y1, x2, y2, line);
		line.setColor(color2);
		line.setStrokeWidth(width2);
		canvas.drawLine(x1, y1, x2, y2, line);
	}
}
