/*
 * Measures how much of a tile's shape strokes have covered. The constructor copies the source tile
 * into a mask layer, makes each non-transparent pixel opaque black and counts them. drawStroke
 * paints on that layer, refreshCount recounts the pixels still black, and getPercent reports the
 * covered share. A second copy of the tile is kept as the draw layer.
 */
package app.client;

import android.graphics.Paint;
import android.graphics.Path;

public class Mask {
    public float offsetY,offsetX;
    public TileRenderer source;
    public TileRenderer getDrawLayer(){   return drawLayer; }
    float maskLength=0;
    int[]pixels;
    int maskCount=0;
    
    TileRenderer maskLayer,drawLayer;
    public Mask(Graphics gx, TileRenderer src)
    {
        source=src; 
        pixels=new int[src.tile.width*src.tile.height];
        maskLayer=new TileRenderer(gx,gx.createTile(src.tile.width,src.tile.height) );
        
        maskLayer.drawTile(src.tile, 0, 0, 0);
        
        // maskLength keeps the starting count as getPercent's divisor, while maskCount falls with
        // each refreshCount.
        maskLength=maskCount=fillPixels(maskLayer.getTile(),0xff<<24);
        maskLayer.setColor(0xffffffff);
        android.util.Log.d("black","masklenMax"+maskLength);
        drawLayer=new TileRenderer(gx,gx.createTile(src.tile.width,src.tile.height) );
        drawLayer.drawTile(src.tile, 0, 0, 0);
    }
    public boolean refreshCount()
    {
        int x=0 ;
        if(this.maskCount==0)return false;
        maskLayer.getTile().bitmap.getPixels(pixels, 0, maskLayer.getTile().width, 0, 0,maskLayer.getTile().width,  maskLayer.getTile().height);
        int count=pixels.length; 
        for(int i=0;i<count;i++)
        {
           if(pixels[i]==0xff<<24)x++; 
        }
        maskCount=x;
        android.util.Log.d("chek","val="+this.getPercent()+"%");
        return true;
    }
    public boolean isMasked(int x,int y)
    {
        // Converts screen coordinates to tile coordinates. The compound assignment truncates the
        // float offset, so x 10 with offsetX 2.5 becomes 7.
        x-=this.offsetX;
        y-=offsetY;
        if(x<0||x>=maskLayer.width||y<0||y>=maskLayer.height)return true;
        int pix= maskLayer.getTile().bitmap.getPixel(x, y);
        // Transparent pixels and pixels that are still black count as masked; pixels changed by a
        // stroke do not.
        return pix==0||pix==0x00000000 ||pix==0xff000000;
    }
    
    public void release()
    {
        maskLayer.getTile().recycle();
        maskLayer.releaseTile();
        maskLayer=null;
        drawLayer.getTile().recycle();
        drawLayer.releaseTile();
        drawLayer=null;
        pixels=null;
        if(source!=null)source.releaseTile();
        source=null;
    }
    public void drawStroke(android.graphics.Path DPath,int stroke,int r,int g)
    {   
        Path cPath=new Path(DPath);
        drawLayer.mat.reset();
        // The negative offset maps the screen-space path into tile coordinates; the copy leaves
        // the caller's path unchanged.
        drawLayer.mat.setTranslate(-offsetX, -offsetY);
        cPath.transform(drawLayer.mat);
        
        maskLayer.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        maskLayer.paint.setStrokeWidth(stroke);
        maskLayer.canvas.drawPath(cPath, maskLayer.paint);
    }

    /**
     * pixels was sized from the source tile, so bt must match it. Every non-zero pixel, partly
     * transparent ones too, becomes col.
     */
    public int fillPixels(BitmapTile bt,int col)
    {
        bt.bitmap.getPixels(pixels, 0, bt.width, 0, 0, bt.width, bt.height);
        int count=pixels.length;
        int x=0;
        for(int lx=0;lx<count;lx++)
        {
            if(pixels[lx]!=0)
            {
                pixels[lx]=col;
                x++;
            }
        }
        bt.bitmap.setPixels(pixels, 0, bt.width, 0, 0, bt.width, bt.height);
        return x;
    }
    public float getPercent()
    {
        // Example: 1000 black pixels at the start and 250 left gives (1000-250)/1000*100 = 75.
        return (maskLength-maskCount)/maskLength*100;
    }
}
