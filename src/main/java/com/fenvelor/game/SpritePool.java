/*
 * Holds a fixed table of 100 LayoutSlot entries indexed by id, each with up to four BitmapTile
 * references and a countdown frame. Slots are filled by spawn or by the text builders, which
 * render text into new tiles through the view's Graphics. release empties a slot and recycles its
 * tiles only when alpha is 1, the flag the builders set. draw handles one slot per call: it passes
 * the slot to scene.handleTouch, draws its tiles, and when the countdown runs out it calls
 * scene.onSlotTapped and swaps parentRef for anchorRef. scene must be set before draw is used, and
 * clear nulls every slot, so the pool cannot be reused after it.
 */
package com.fenvelor.game;

import app.client.BitmapTile;
import app.client.Graphics;
import app.client.LayoutSlot;

public class SpritePool {
  
    /**
     * Indexed directly by id; an id outside 0 to 99 throws ArrayIndexOutOfBoundsException.
     */
    LayoutSlot[] sprites = new LayoutSlot[100];
   public  GameScene scene;
    int[] timers;
	public boolean active;
    public SpritePool() {
		for (int i = 0; i < 100; i++) {
			sprites[i] = new LayoutSlot();
		}
		timers = new int[100];
		active = false;
	}

	public void spawn(int i, int x, int y, int width, int height, int gravity, BitmapTile spritedata) {
		LayoutSlot spr = sprites[i];
		// Only a slot whose stage is 0, the value release sets, is filled; for any other stage
		// spawn does nothing.
		if (spr.stage != 0) return;
		spr.place(i, x, y, width, height, gravity, spritedata);
	}
	
	public void spawnWithOverlay(int i, int x, int y, int width, int height, int gravity, BitmapTile spritedata, BitmapTile overlay) {
		LayoutSlot spr = sprites[i];
		if (spr.stage != 0) return;
		spr.place(i, x, y, width, height, gravity, spritedata);
		sprites[i].leftRef = overlay;
	}

	public void clear() {
		for(int i=0;i<100;i++){
			release(i);
			sprites[i]=null;
		}
		active=false;
	}
	public void release(int i){
		if(sprites[i]==null) return;
		// alpha 1 marks tiles the text builders made, so they are recycled here, and dropping
		// alpha to 0 stops a second release from recycling them again.
		if(sprites[i].alpha==1){
			
				if(sprites[i].anchorRef!=null) sprites[i].anchorRef.recycle();
				if(sprites[i].parentRef!=null) sprites[i].parentRef.recycle();
				if(sprites[i].topRef!=null) sprites[i].topRef.recycle();
				if(sprites[i].leftRef!=null) sprites[i].leftRef.recycle();
					sprites[i].alpha=0;
		}
		// place with a null tile and zero size resets the slot's layout before stage goes back to
		// 0.
		sprites[i].place(i, 0, 0, 0, 0, 0, null);
		sprites[i].stage=0;
	}
	public void draw(Graphics gp, int layerID) {
		LayoutSlot sprite = sprites[layerID];
		scene.handleTouch(sprite);
		 if(sprite.topRef!=null){
		     gp.drawTile(sprite.topRef, sprite.startX, sprite.startY, 0);
		 }
		 if(sprite.parentRef!=null){
			 if(sprite.frame>0){
				 // fade in over the remaining frames unless an overlay tile is set
				 if(sprite.leftRef==null){
					 // Alpha follows the remaining frames in tenths: frame 10 gives 255, 5 gives
					 // 127 and 1 gives 25.
					 gp.setAlpha(sprite.frame*255/10);
					 gp.drawTile(sprite.parentRef, sprite.anchorX, sprite.anchorY, sprite.gravity);
				 
			     gp.setAlpha(255);
				 }else gp.drawTile(sprite.parentRef, sprite.anchorX, sprite.anchorY, sprite.gravity);
			     sprite.frame--;
			     // When the countdown reaches 0 the scene is notified, and from then on the slot
			     // shows anchorRef.
			     if(sprite.frame<1){
			        scene.onSlotTapped(sprite);
			       
			      sprite.parentRef=sprite.anchorRef;
			     }
			     return;
			}else {
				// A locked slot is drawn at alpha 100 out of 255.
				if(sprite.locked)
				{gp.setAlpha(100);
					
					gp.drawTile(sprite.parentRef, sprite.anchorX, sprite.anchorY, sprite.gravity);
					gp.setAlpha(255);
					return;
				}
				gp.drawTile(sprite.parentRef, sprite.anchorX, sprite.anchorY, sprite.gravity);
				return;
			}
		}else if(sprite.frame>0){
			 sprite.frame--;
	        if(sprite.frame<1){
	       scene.onSlotTapped(sprite);
	       sprite.parentRef=sprite.anchorRef;
	   }
		}
		
	}

	public boolean releaseAll() {
		for (int i = 0; i < 100; i++) {
			release(i);

		}
		active = false;
		return true;
	}
	public void createTextSprite(GameView view,int id, String text, int size, int color, int shadow, int x, int y, int gravity) {
    	if(sprites[id].anchorRef!=null){ 
    		release(id);
    	
    	}
		view.graphics.setTextSize(size, 1.0f);
		
    	// The tile's size comes from the paint at the chosen text size: width from measureText,
    	// height from descent minus ascent.
    	int textWidth = (int) view.graphics.paint.measureText(text);
		int textHeight = (int) (view.graphics.paint.descent() - view.graphics.paint.ascent());
		LayoutSlot sprite = sprites[id];
		sprite.leftRef=sprite.parentRef=sprite.anchorRef=null;
		
		BitmapTile spritedata=view.graphics.createTile(textWidth, textHeight);
		int imageHeight=spritedata.bitmap.getHeight();
		// The shared canvas draws into the new tile until it is pointed back at
		// view.graphics.bitmap below; any other drawing through view.graphics in between would
		// land in the tile.
		view.graphics.getCanvas().setBitmap(spritedata.bitmap);
		view.graphics.canvas.drawColor(0x00000000);
		view.graphics.setColor(shadow);
		// Half the descent is taken off the vertical centre to lift the text; a descent of 6 lifts
		// it 3 pixels.
		int offset=(int) (view.graphics.paint.descent())/2;
	// The shadow is drawn 2 pixels right and down first, then the main colour goes over it.
	view.graphics.drawText(text, textWidth/2 + 2, imageHeight/2 + 2-offset, 5);
		view.graphics.setColor(color);
		view.graphics.drawText(text, textWidth/2, imageHeight/2-offset, 5);
		view.graphics.getCanvas().setBitmap(view.graphics.bitmap);
		release(id);
		spawn(id, x, y, 0, 0, gravity, spritedata);
		// alpha 1 marks this tile as made by the pool, so release recycles it.
		sprites[id].leftRef=spritedata;
		sprites[id].slotId=id;
		sprites[id].alpha=1;
}
	public void createOutlinedTextSprite(GameView view,int id, String text, int size, int color, int shadow, int x, int y, int gravity, int outline) {
		if(sprites[id].anchorRef!=null)
    	{ release(id); }
		view.graphics.setTextSize(size, 1.0f);
		
    	int textWidth = (int) view.graphics.paint.measureText(text);
		int textHeight = (int) (view.graphics.paint.descent() - view.graphics.paint.ascent());
		LayoutSlot sprite = sprites[id];
		sprite.leftRef=sprite.parentRef=sprite.anchorRef=null;
		
		BitmapTile spritedata=view.graphics.createTile(textWidth, textHeight);
		int imageHeight=spritedata.bitmap.getHeight();
		view.graphics.getCanvas().setBitmap(spritedata.bitmap);
		view.graphics.canvas.drawColor(0x00000000);
		view.graphics.setColor(shadow);
		int offset=(int) (view.graphics.paint.descent())/2;
		// outline: the text drawn at the four diagonal one-pixel offsets
		if(outline==1){
			view.graphics.drawText(text, textWidth/2 - 1, imageHeight/2 - 1-offset, 5);
			view.graphics.drawText(text, textWidth/2 + 1, imageHeight/2 - 1-offset, 5);
			view.graphics.drawText(text, textWidth/2 - 1, imageHeight/2 + 1-offset, 5);
			view.graphics.drawText(text, textWidth/2 + 1, imageHeight/2 + 1-offset, 5);
		}
		view.graphics.drawText(text, textWidth/2 + 2, imageHeight/2 + 4-offset, 5);
		view.graphics.setColor(color);
		view.graphics.drawText(text, textWidth/2, imageHeight/2-offset, 5);
		// The overlay tile is 5 pixels taller and every draw into it is moved down 5, so its copy
		// sits lower than the base tile's.
		BitmapTile overlayData=view.graphics.createTile(textWidth, imageHeight+5);
		view.graphics.getCanvas().setBitmap(overlayData.bitmap);
		view.graphics.canvas.drawColor(0x00000000);
		view.graphics.setColor(shadow);
		if(outline==1){
			view.graphics.drawText(text, textWidth/2 - 1, imageHeight/2 - 1-offset+5, 5);
			view.graphics.drawText(text, textWidth/2 + 1, imageHeight/2 - 1-offset+5, 5);
			view.graphics.drawText(text, textWidth/2 - 1, imageHeight/2 + 1-offset+5, 5);
			view.graphics.drawText(text, textWidth/2 + 1, imageHeight/2 + 1-offset+5, 5);
		}
		view.graphics.drawText(text, textWidth/2 + 2, imageHeight/2 + 4-offset+5, 5);
		view.graphics.setColor(color);
		view.graphics.drawText(text, textWidth/2, imageHeight/2-offset+5, 5);
		view.graphics.getCanvas().setBitmap(view.graphics.bitmap);
		release(id);
		// overlayData is stored as leftRef, which makes draw skip the alpha ramp for this slot.
		spawnWithOverlay(id, x, y, 0, 0, gravity, spritedata,overlayData);
		sprites[id].slotId=id;
		sprites[id].alpha=1;
	}
}
