/*
 * Places a rectangle for one slot around an anchor point, using gravity bits for alignment. It
 * stores the resulting edges, size, centre and start position, and marks the slot as needing
 * layout. If an anchor tile is given, its size is added to the child's before alignment. place
 * also resets the draw state: frame, blend mode and padding.
 */
package app.client;

import android.graphics.PorterDuffXfermode;

public class LayoutSlot {
    public boolean placed;
    public int slotId;
    public boolean locked=false;
    public int left, top, width, height, right, bottom;
    int padX, padY;
    public int stage;
    /**
     * Set to the computed top-left corner, not the raw anchor.
     */
    public int startX,startY; //placed starting
    public int anchorX,anchorY;
    int insetX,insetY;
    public int gravity;
    public int[] padding= new int[4];
    public int contentX, contentY;
    public BitmapTile parentRef,topRef, leftRef,anchorRef;
    public int frame,alpha;
    public PorterDuffXfermode blendMode;

    /**
     * Bits 0-1 of gravity choose horizontal alignment and bits 2-3 vertical alignment: 0 is start,
     * 1 is centre, 2 is end, and 3 is ignored. For example, anchorX 100, width 40 and horizontal
     * centre give insetX 20, left 80, right 120 and contentX 100.
     */
    public void place(int slotIdx,int anchorX,int anchorY,int childWidth,int childHeight,int gravity, BitmapTile anchorRef) {
        this.slotId=slotIdx;
        this.placed=true;
        this.anchorRef=anchorRef;

        if (anchorRef!=null) {
            childWidth += anchorRef.width;
            childHeight += anchorRef.height;
        }
        this.anchorX=anchorX; //pivot position
        this.anchorY=anchorY;

        //note: inset used on offset position:
        insetX=0;
        insetY=0; //기본값 초기화
        switch (gravity & 3) {
            case 0: //left
                break;
            case 1: //center
                // The local anchorX moves left by half the width. this.anchorX gets the inset
                // added back, so it still holds the pivot.
                anchorX -= insetX= childWidth / 2;
                this.anchorX =anchorX + insetX;
                break;
            case 2: //right
                anchorX -= insetX= childWidth;
                break;
            default://base 외 무시
                break;
        }
        switch ((gravity>>2) & 3) {
            case 0: //top
                break;
            case 1: //center
                // For example, anchorY 50, height 30 and gravity 4 give insetY 15, top 35 and
                // bottom 65.
                anchorY -= insetY= childHeight / 2;
                break;
            case 2: //bottom
                anchorY -= insetY= childHeight;
                break;
            default://base 외 무시
                break;
        }
        padX = childWidth / 2;
        padY = childHeight / 2;

        this.gravity= gravity; //for layout update

        this.left=anchorX;
        this.top=anchorY;
        this.width= childWidth;
        this.height= childHeight;
        this.right=anchorX+childWidth;
        this.bottom=anchorY+childHeight;

        this.contentX=anchorX+padX;
        this.contentY=anchorY+padY;
        // 1 marks that this new placement has not yet been applied to the layout.
        stage=1; //layout 반영 필요
        this.parentRef=anchorRef;
        this.startX=anchorX;
        this.startY=anchorY;
        this.topRef=null;
        this.leftRef=null;
        frame=0;
        blendMode=Graphics.defaultXfermode;
        padding[0]= padding[1]= padding[2]= padding[3]= 0;
    }
}
