/*
 * Runs a touch slicing round: spawnSlash splits an object bitmap into top and bottom pieces along
 * a random line and builds a Blade whose preview layer receives the player's stroke, and releasing
 * the finger scores the cut from blade.getPercent(). update() is a per-frame state machine over
 * GameState: SEL_LOADING shows animated bars, SEL_INIT sets up or fades in the round, SEL_TITLE is
 * play, S_TIMECLEAR and S_MUHANCLEAR slide in a result popup and then wait for a tap, and
 * SEL_PAUSE waits for the pause dialog's answer. The constructor runs init and then loadResources,
 * which loads assets, starts the music and leaves the scene in SEL_INIT. update and the inner
 * classes share blade, trail, scoreCounter, effects and the round counters. A successful cut only
 * sets blade.state to 1, and Blade.draw spawns the next object when that animation ends.
 * playerStats.mode picks the rules: 0 is a 30 s clock, 1 ends on the first failed cut and raises a
 * level, and 2 is a 10 s clock extended by quick cuts.
 */
package com.fenvelor.game;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Handler;
import android.util.Log;

import com.gh.kendo.R;

import java.util.ArrayList;
import java.util.ListIterator;

import data.Loader;
import app.client.BaseTile;
import app.client.BitmapTile;
import app.client.Graphics;
import app.client.LayoutSlot;
import app.client.Mask;
import app.client.Screen;
import engine.SpriteSheet;
import app.client.TileRenderer;
import app.client.TrigUtil;

public class BladeScene extends GameScene {

    /**
     * Running sum of every cut's value, kept beside scoreCounter.target; loadResources sets it to
     * 0.
     */
    int score;
    /**
     * Object images by size tier: index 0 for ordinary objects, 1 when comboCount is a multiple of
     * 10 and 2 when it is a multiple of 20. The tier is stored in blade.spawnType and scales both
     * the points and the pass threshold.
     */
    BitmapTile[] objectBitmaps = new BitmapTile[3];

    Blade blade;
    Trail trail;
    ArrayList < Effect > effects;
    BitmapTile cutCenterBitmap, pressTouchBitmap, popupBitmap;

    /**
     * State to return to when the pause dialog answers with code 1001; it is set just before
     * switching to SEL_PAUSE.
     */
    public GameState resumeState;
    /**
     * Only SEL_INIT, SEL_LOADING, SEL_TITLE, S_TIMECLEAR, S_MUHANCLEAR and SEL_PAUSE have cases in
     * update; any other value reaches the default case, which draws nothing and returns true.
     */
    public static enum GameState {
        APP_INIT,
        SEL_INIT,
        SEL_START,
        SEL_TITLE,
        SEL_MOVE,
        S_TIMECLEAR,
        S_MUHANCLEAR,
        SEL_CLEAR,
        SEL_PAUSE,
        SEL_LOADING,
        SEL_ERROR,
        SEL_END,
        SEL_MAX
    };

    public GameState state;

    /**
     * Translucent 400 by 100 tile that loadResources fills with wrapped info text; released with
     * the scene.
     */
    TileRenderer infoLayer;
    Loader loader;
    ScoreCounter scoreCounter;
    
    BitmapTile backgroundBitmap;
    SpriteSheet.Frame charSprite, numSprite, scoreSprite;
    
    /**
     * Milliseconds left on the clock in modes 0 and 2, lowered by the frame time on each SEL_TITLE
     * frame and raised by quick cuts in mode 2.
     */
    long timeLeft = 0;
    /**
     * Wall-clock milliseconds at which the current object appeared; mode 2 measures cut speed from
     * it.
     */
    long slashStartTime = 0;
    /**
     * Bonus milliseconds from the last mode 2 cut, or 0 when there was none; ScorePopup reads it
     * on every frame to show the bonus text.
     */
    int lastCutTime = 0;
    /**
     * Mode 1 level, starting at 1; it is also sent to the ranking as the mode 1 result.
     */
    int level;
    /**
     * Objects spawned this round: spawnSlash increments it, SEL_INIT forces it back to 1 after the
     * first spawn, and mode 1 clears it on each level-up.
     */
    int objectCount;
    /**
     * Successful cuts this round; it also picks the size tier of the next object.
     */
    int comboCount;
    int slashAngle = 0;

    /**
     * Persists settings to the database before tearing anything down, then drops every asset
     * reference and clears the shared stores, sprite pool and sound. blade and effects are used
     * without null checks, so loadResources and the first round setup must have run before this is
     * called.
     */
    @Override
    public void release() {
        game.database.open();
        game.database.save(game.settings);
        game.database.close();
        
        effects.clear();
        effects = null;
        
        cutCenterBitmap = null;
        objectBitmaps = null;
        if(loader != null) loader.release();
        loader = null;
        popupBitmap = null;
        pressTouchBitmap = null;
        backgroundBitmap = null;
        if(infoLayer != null) infoLayer.release();
        infoLayer = null;
        actionListener = null;
        charSprite = null;
        numSprite = null;
        scoreSprite = null;
        game.rawStore.clear();
        game.drawableStore.clear();
        
        game.spritePool.releaseAll();
        
        game.soundPlayer.stopAllPlayback();
        if(trail != null) trail.release();
        trail = null;
        canvas.release();
        map.release();
        blade.release();
        blade = null;
        
        scoreCounter = null;
        
        Log.d("logo", "end");
    }

    /**
     * Pauses the music and stops effect tracks; resume brings back only the music.
     */
    @Override
    public void pause() {
        game.soundPlayer.pauseMusic();
        game.soundPlayer.stopTracks();
    }

    @Override
    public void resume() {
        game.soundPlayer.resumeMusic();
    }

    /**
     * init receives the game view and handler first; loadResources then reads game and canvas,
     * loads every asset and leaves the scene in SEL_INIT.
     */
    public BladeScene(GameView game, Handler handler) {
        super();
        init(game, handler);
        loadResources();
    }

    /**
     * Listener that rewrites state and frameCount; the next update frame acts on the new state.
     */
    BaseTile actionListener = new BaseTile() {

        @Override
        public void onEvent(int action) {

            // Action 1 restarts the round setup and action 2 stops the music and goes to
            // SEL_MOVE. Any other action returns early, before frameCount is reset.
            if (action == 1) {

                // With active still true, SEL_INIT runs its setup branch; with active false, which
                // update leaves after a result popup, it runs the fade-in instead.
                state = GameState.SEL_INIT;

            } else if (action == 2) {

                game.soundPlayer.stopMusic();
                state = GameState.SEL_MOVE;
                // SEL_MOVE has no case in update, so frames spent in it fall to the default case.
                active = true;

            } else {
                return;
            }
            frameCount = 0;

        }
    };

    /**
     * Base for timed overlays kept in effects: SEL_TITLE calls update once per frame, which draws
     * the overlay, and removes it from the list as soon as update returns true.
     */
    public abstract class Effect {
        public float x;
        public float y;
        public int age;
        public int layer;
        int delay = 0;
        public int scale = 1;
        public abstract boolean update(Graphics gfx);
    }
    
    /**
     * Finger stroke kept as one Path: moveTo starts it at touch-down, lineTo extends it while the
     * finger moves, and update hands the same path to blade.drawStroke to paint the object's mask.
     * fresh stays true until a touch point falls where blade.isMasked returns false; after that no
     * more points are added until moveTo or reset sets it again.
     */
    public class Trail {

        float lastX, lastY;
        Path path;

        Paint paint;
        int pointCount = 0;
        int strokeWidth, halfWidth, lifetime;
        int originWidth;
        boolean fresh;

        public Trail(int width, int color) {
            super();
            strokeWidth = width;
            // halfWidth sets the floor for the mode 1 narrowing: with the width of 50 used by
            // loadResources it is 25, and the decrement in Blade.draw stops once strokeWidth has
            // fallen to 24.
            halfWidth = width / 2;
            originWidth = 0;
            lifetime = 1000;

            paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // A corner radius of 10, together with round joins and caps, smooths the joints
            // between stroke segments.
            paint.setPathEffect(new CornerPathEffect(10));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokeWidth);

            path = new Path();
            fresh = true;
        }

        /**
         * Changing strokeWidth alone does not change the drawing; this copies the value into the
         * paint.
         */
        void updateWidth() {
            paint.setStrokeWidth(strokeWidth);
        }

        public void release() {
            path = null;
            paint = null;
        }

        public void draw(Graphics canvas) {
            canvas.canvas.drawPath(path, paint);
        }

        /**
         * Repeated samples at the same point are ignored. Each segment is followed by a moveTo at
         * its end, so the path is a chain of separate two-point contours that the round caps make
         * look continuous, and pointCount counts those segments.
         */
        public void lineTo(float x, float y) {

            if (lastX == x && lastY == y)
                return;

            path.lineTo(x, y);
            path.moveTo(x, y);
            pointCount++;

            
            lastX = x;
            lastY = y;
        }

        /**
         * Clears the stroke but keeps lastX and lastY, so a following lineTo to exactly that point
         * is still ignored; fresh is set again so the next stroke is accepted.
         */
        public void reset() {

            path.reset();
            pointCount = 0;
            lastX = lastX;
            lastY = lastY;
            fresh = true;
        }

        /**
         * Starts a new stroke at the touch-down point; recording lastX and lastY here makes an
         * immediate lineTo to the same point do nothing.
         */
        public void moveTo(float x, float y) {
            path.reset();
            path.moveTo(x, y);
            pointCount = 0;
            lastX = x;
            lastY = y;
            fresh = true;
        }

        /**
         * Blade.draw fades the trail with this during the cut animation and then restores 153, the
         * 0x99 alpha of the colour that loadResources gives the trail.
         */
        void setAlpha(int value) {
            paint.setAlpha(value);
        }

    }
    
    /**
     * One sliceable object: frames[0] is the piece above the cut line and frames[1] the piece
     * below, and the preview tile built by spawnSlash is handed to the Mask base. state 0 waits
     * for the player's cut and 1 plays the cut animation. -1 marks an instance whose animation has
     * finished; by then spawnSlash has already replaced blade with a new instance.
     */
    class Blade extends Mask {
        /**
         * elapsed and duration are the cut animation's milliseconds; growth is an extra downward
         * offset that multiplies on every frame.
         */
        int elapsed, duration, height;
        float growth, startX, startY, dx, dy;
        int drawX, drawY;
        int spawnType = 0;
        int angle = 0;
        float speed = 0;
        int state = 0;
        public BitmapTile[] frames = new BitmapTile[2];

        public Blade(Graphics g, TileRenderer preview) {
            super(g, preview);
        }

        /**
         * Derives the fly-off offset: a distance of 1.5 times the top piece's width, split into dx
         * with sinDeg and dy with cosDeg of the angle. frames[0] must already be set, which
         * spawnSlash does through setTopPiece before calling this.
         */
        private void setAngle(int angle) {
            this.angle = angle;

            dx = TrigUtil.sinDeg(angle) * (frames[0].width * 1.5f);
            dy = TrigUtil.cosDeg(this.angle) * (frames[0].width * 1.5f);
        }

        @Override
        public void release() {
            // Recycles both piece bitmaps, after which this instance cannot be drawn.
            super.release();

            frames[0].recycle();
            frames[1].recycle();
            frames = null;
        }

        /**
         * Called once per SEL_TITLE frame. In state 1 the top piece moves from (startX, startY)
         * along the eased (dx, dy) offset while growth pulls it down. growth starts at 1.0 and is
         * multiplied by 1.18 per frame, reaching about 5.2 after ten frames and 27.4 after twenty,
         * so the fall speeds up.
         */
        void draw(Graphics canvas) {

            if (state == 1) {

                drawX = (int) (startX + game.easing.cosStep(elapsed, duration, (int) dx));
                drawY = (int) (startY - game.easing.cosStep(elapsed, duration, (int) dy) + growth);
                growth *= 1.18;

                // The bottom piece stays in place; only the top piece moves.
                canvas.drawTile(frames[1], offsetX, Screen.height, 8);

                // Past 500 ms of the animation, the top piece's alpha is lowered with
                // game.easing.linear over a further 500 ms window; the alpha returns to 255 after
                // drawing so later draws are unaffected.
                if(elapsed >= 500)
                    canvas.setAlpha(255 - game.easing.linear(elapsed - 500, 500, 255));
                canvas.drawTile(frames[0], drawX, drawY, 0);
                canvas.setAlpha(255);

                // The trail fades from 153 across the animation's duration.
                trail.setAlpha(153 - game.easing.linear(elapsed, duration, 153));

                // Once elapsed passes duration, the next object is spawned right here. spawnSlash
                // releases this instance and assigns a new blade, so the spawnType assignments
                // that follow set the tier of the new object, not this one.
                if ((elapsed += GameThread.frameTime) > duration) {
                    reset();
                    state = -1;

                    // every 20th and 10th object uses a bigger bitmap
                    if(comboCount % 20 == 0) {
                        // comboCount was raised by the successful cut before this animation began,
                        // so it is at least 1 here: 20 and 40 give tier 2, 10 and 30 give tier 1.
                        // from and to fall between 50 and height minus 51, so each object image
                        // must be more than 100 px tall or nextInt throws.
                        spawnSlash(objectBitmaps[2], Screen.random.nextInt(objectBitmaps[2].height - 100) + 50, Screen.random.nextInt(objectBitmaps[2].height - 100) + 50);
                        blade.spawnType = 2;
                    } else if(comboCount % 10 == 0) {
                        spawnSlash(objectBitmaps[1], Screen.random.nextInt(objectBitmaps[1].height - 100) + 50, Screen.random.nextInt(objectBitmaps[1].height - 100) + 50);
                        blade.spawnType = 1;
                    } else {
                        spawnSlash(objectBitmaps[0], Screen.random.nextInt(objectBitmaps[0].height - 100) + 50, Screen.random.nextInt(objectBitmaps[0].height - 100) + 50);
                        blade.spawnType = 0;
                    }
                    // The new object starts with an empty stroke at full trail alpha.
                    trail.reset();
                    trail.setAlpha(153);

                    // Undoes the configure(charSprite, 1, 1) applied when the cut succeeded, going
                    // back to the setting loadResources uses.
                    Graphics.configure(charSprite, 0, -1);
                    
                    // Mode 1 level-up: SEL_INIT leaves objectCount at 1 for the first object, and
                    // spawnSlash above raises it on every spawn. The eleventh spawn makes it 11,
                    // which raises level and restarts the count at 0; the trail then narrows by
                    // one pixel per level down to its floor.
                    if(game.playerStats.mode == 1 && objectCount > 10)
                    {
                        level ++;
                        objectCount = 0;
                        
                        if(trail.strokeWidth >= trail.halfWidth) trail.strokeWidth--;
                        trail.updateWidth();
                    }
                }

            } else {
                // At rest, both pieces are drawn in place and the layer from getDrawLayer is laid
                // over them at (offsetX, offsetY), so the line and the stroke appear on the
                // object.
                canvas.drawTile(frames[1], offsetX, Screen.height, 8);
                canvas.drawTile(frames[0], startX, startY, 0);

                canvas.drawTile(getDrawLayer().getTile(), offsetX, offsetY, 0);
            }
        }

        public void reset() {
            elapsed = 0;
            growth = 1.0f;
        }

        void setSpeed(float speed) {
            growth = 1.0f;
            this.speed = speed;
        }

        void setBottomPiece(BitmapTile tile) {
            frames[1] = tile;
        }

        void setTopPiece(BitmapTile tile) {
            frames[0] = tile;
        }

        /**
         * Places the object so that its bottom sits on the screen's bottom edge; startX copies
         * offsetX, so offsetX must be set first, as spawnSlash does.
         */
        void setHeight(int height) {
            this.height = height;
            startX = offsetX;
            startY = Screen.height - height;
        }

        /**
         * Also restarts elapsed, so a new duration always starts the animation from its beginning.
         */
        public void setDuration(int duration) {
            elapsed = 0;
            this.duration = duration;
        }

    }
    
    /**
     * Floating score text drawn with glyphs from scoreSprite: the constructor maps each character
     * of value to a glyph index, digits to 0 through 9 and 'x' to 10. glyphIndices has seven
     * slots, so value must be at most seven characters.
     */
    class ScorePopup extends Effect
    {
        int charCount = 0;
        int[] glyphIndices = new int[]{0,0,0,0,0,0,0};
        int delayLeft, duration;
        int direction = 0;
        
        public ScorePopup(String value, int x, int y, int delay, int duration, int layer)
        {
            this.duration = duration;
            this.delayLeft = delay;
            this.age = 0;
            charCount = value.length();
            
            this.x = x;
            this.y = y;
            this.layer = layer;
            
            for(int i = 0; i < charCount; i++)
            {
                int c = value.charAt(i);
                if(c == 'x')
                {
                    glyphIndices[i] = 10;
                }
                else
                {
                    glyphIndices[i] = c - '0';
                }
            }
            
            // digits run to the left when they would leave the screen
            direction = 19;
            // right is x plus 19 px per glyph. On a 720 px wide screen, a three-digit popup at x
            // 700 gives 757, so direction becomes -19 and the glyphs go at 700, 681 and 662.
            int right = (int)(this.x);
            for(int i = 0; i < charCount; i++)
            {
                right += 19;
            }
            
            if(right > Screen.width) direction = -19;
        }
        
        /**
         * While delayLeft is positive, only the countdown advances and nothing is drawn, so age
         * and the fade wait for the delay. Returns true once age reaches duration, which makes
         * SEL_TITLE drop the popup.
         */
        @Override
        public boolean update(Graphics canvas) {
        		if(delayLeft > 0)
        		{
        			delayLeft -= GameView.gameThread.frameTime;
        			return false;
        		}
        		
        		int glyphX = (int)(x);
            
            // Layer 2 slides the digits left with sineStepScaled; other layers fade with sineStep
            // and are lifted by game.easing.linear(age, 500, 10).
            if(layer == 2)
            {
                glyphX = (int)(x - game.easing.sineStepScaled(age, duration, 180, Screen.width));
                
                for(int i = 0; i < charCount; i ++)
                {
                    canvas.drawGlyph(scoreSprite, layer, glyphIndices[i], glyphX, (int)y);
                    glyphX += direction;
                }
            }
            else
            {
                // In mode 2, a non-zero lastCutTime adds a red bonus text near the top centre; it
                // is read fresh on every frame, so it tracks the latest cut.
                if(game.playerStats.mode == 2 && lastCutTime != 0)
                {
                    canvas.setArgb(255 - game.easing.sineStep(age, duration, 255), 255, 0, 0);
                    canvas.drawText("+" + lastCutTime, Screen.centerX + game.easing.linear(age, 500, 40), 30, 1);
                }
                canvas.setAlpha(255 - game.easing.sineStep(age, duration, 255));
                for(int i = 0; i < charCount; i ++)
                {
                    canvas.drawGlyph(scoreSprite, layer, glyphIndices[i], glyphX, (int)y - game.easing.linear(age, 500, 10));
                    glyphX += direction;
                }
                canvas.setAlpha(255);
            }
            
            age += GameView.gameThread.frameTime;
            return age >= duration;
        }
    }
    
    /**
     * Right-aligned score readout that counts up toward target. add changes target and arms a 1000
     * ms speedCount; draw steps displayed toward target on each frame and rebuilds digits, least
     * significant first, from displayed.
     */
    class ScoreCounter
    {
        int originX, originY;
        int[] digits = new int[]{0,0,0,0,0,0,0};
        int digitCount = 0;
        int remaining = 0;
        int displayed = 0;
        int target = 0;
        int place = 0;
        int speedCount = 0;
        
        public ScoreCounter(int x, int y)
        {
            originX = x;
            originY = y;
        }
        
        void draw(Graphics canvas)
        {
            // While displayed is more than 500 below target it rises by the frame time; after that
            // it rises by a fifteenth of it. speedCount ends the count-up after about a second.
            // With an integer frame time of 16 ms and add(120) from 0, the step is 1, and on the
            // 63rd frame speedCount drops below 1 and the display jumps from 63 to 120.
            if(target != displayed)
            {
                // counts up to the target score
                if(displayed < target - 500)
                    displayed += GameView.gameThread.frameTime;
                else
                    displayed += GameView.gameThread.frameTime / 15;
                speedCount -= GameView.gameThread.frameTime;
                if(displayed >= target || speedCount < 1) {
                    speedCount = 0;
                    displayed = target;
                }

                // The while loop counts digits and leaves place at the highest power of ten; the
                // for loop then peels digits from the top into digits[digitCount-1] down to
                // digits[0]. For 305 this gives digitCount 3, place 100, digits[2]=3, digits[1]=0
                // and digits[0]=5. For 0 the loop is skipped and a single 0 remains. Seven slots
                // cap the readout at 9,999,999.
                digitCount = 1;
                place = 1;
                remaining = displayed;
                while(remaining > 0)
                {
                    remaining = remaining / 10;
                    if(remaining  < 1) break;
                    digitCount ++;
                    place *= 10;
                }
                remaining = displayed;
                for(int i = digitCount - 1; i >= 0; i--)
                {
                    digits[i] = remaining / place;
                    remaining = remaining % place;
                    place = place / 10;
                }
            }
            
            int x = originX;
            // digits[0], the ones digit, is drawn at originX, and each higher digit sits 36 px
            // further left, so the number grows leftward from a fixed right edge.
            for(int i = 0; i < digitCount; i ++)
            {
                canvas.drawGlyph(numSprite, 0, digits[i], x, originY);
                x -= 36;
            }
        }
        
        /**
         * Returns the readout to a single 0 with no count-up pending.
         */
        void reset()
        {
            speedCount = 0;
            digitCount = place = 0;
            target = displayed = 0;
            digits[0] = 0;
            remaining = 0;
            // add(0) also sends 0 to playerStats.addScore.
            add(0);
        }
        
        /**
         * Digits are rebuilt from displayed, not target, so the readout keeps showing the old
         * value and draw counts up from it. speedCount is 1000 only when there is a gap to close,
         * so add(0) arms nothing.
         */
        void add(int amount)
        {
            target += amount;
            game.playerStats.addScore(amount);
            speedCount = target != displayed? 1000 : 0;
            
            digitCount = 1;
            place = 1;
            remaining = displayed;
            while(remaining > 0)
            {
                remaining = remaining / 10;
                if(remaining  < 1) break;
                digitCount ++;
                place *= 10;
            }
            remaining = displayed;
            for(int i = digitCount - 1; i >= 0; i--)
            {
                digits[i] = remaining / place;
                remaining = remaining % place;
                place = place / 10;
            }
        }
    }
    
    /**
     * Draws one frame for the current state and handles its input; it returns false only after the
     * sound toggle and true otherwise.
     */
    @Override
    public boolean update() {
        Graphics g = canvas;

        switch (state) {
            case SEL_INIT: {

                // In update, active is cleared only after a result popup has slid in. This branch
                // fades a black overlay over the background for 1000 ms of frame time and then
                // enters SEL_TITLE directly, without running the setup branch below.
                if (active == false) {

                    g.setColor(0xFFFFFFFF);
                    g.fillRect(0, 0, Screen.width, Screen.height);
                    g.drawTile(backgroundBitmap, 0, 0, 0);

                    game.spritePool.draw(g, 0);
                    game.spritePool.draw(g, 1);

                    g.setArgb(game.easing.sineStep(frameCount, 1000, 255), 0, 0, 0);
                    g.fillRect(0, 0, Screen.width, Screen.height);

                    frameCount += GameThread.frameTime;
                    if(frameCount > 1000)
                    {
                        active = true;
                        frameCount = 0;
                        state = GameState.SEL_TITLE;
                    }
                    
                }
                else
                {

                    // Round setup: spawnSlash raises objectCount, so it is forced back to 1
                    // afterwards. Mode 1 keeps whatever timeLeft held, because only modes 0 and 2
                    // read it.
                    BitmapTile tile = objectBitmaps[0];
                    spawnSlash(tile, Screen.random.nextInt(tile.height - 100) + 50, Screen.random.nextInt(objectBitmaps[0].height - 100) + 50);
                    blade.spawnType = 0;
                    level = 1;
                    objectCount = 1;
                    comboCount = 0;
                    active = true;
                    frameCount = 0;
                    
                    // modes 0 and 2 play against the clock
                    if(game.playerStats.mode == 0)
                    {
                        timeLeft = 30000;
                    }
                    else if(game.playerStats.mode == 2)
                    {
                        timeLeft = 10000;
                    }
                    
                    state = GameState.SEL_TITLE;
                    slashStartTime = System.currentTimeMillis();
                    g.setAlpha(255);
                
                }
                
                g.setAlpha(255);
                
                return true;
            }
            case SEL_LOADING: {
                // map is drawn as the backdrop under the animated loading bars.
                g.drawRegion(map, 0, 0, Screen.width, Screen.height);
                drawLoading();

                return true;
            }
            case SEL_TITLE:{
                
                // Draw order matters: background, character, the object with its preview layer,
                // the translucent top bar, the score, the stroke, then pool sprites and HUD text,
                // so later items cover earlier ones.
                g.drawTile(backgroundBitmap, 0, 0, 0);
                g.drawFrame(charSprite, Screen.centerX, Screen.height - 50);
                blade.draw(g);
                
                g.setColor(0xAAFFFFFF);
                g.drawRoundRect(0, 0, Screen.width, 55, 12, 12, Paint.Style.FILL);
                g.setAlpha(255);
                scoreCounter.draw(g);
                
                trail.draw(g);
                
                game.spritePool.draw(g, 0);
                game.spritePool.draw(g, 20);
                
                g.setColor(0xFF000000);
                g.setTextSize(25, 1);
                g.drawText(game.context.getString(R.string.fenvelor_next), Screen.centerX + 120, 2, 1);
                
                if(game.playerStats.mode == 0)
                {
                    g.drawText(game.context.getString(R.string.fenvelor_time), Screen.centerX, 2, 1);
                    g.drawText("" + (objectCount), Screen.centerX + 120, 30, 1);
                    
                    // timeLeft / 1000 shows whole seconds rounded down, so 2999 ms reads 2. At 0
                    // or below the round ends in S_TIMECLEAR with active still true, which starts
                    // the popup slide.
                    if(timeLeft <= 0)
                    {
                        g.drawText("" + (0), Screen.centerX, 30, 1);
                        
                        state = GameState.S_TIMECLEAR;
                        finished = true;
                    }
                    else
                    {
                        g.drawText("" + (timeLeft / 1000), Screen.centerX, 30, 1);
                        timeLeft -= GameView.gameThread.frameTime;
                    }
                }
                else if(game.playerStats.mode == 1)
                {
                    g.drawText(game.context.getString(R.string.fenvelor_level), Screen.width - 50, 2, 1);
                    g.drawText(objectCount + "/10", Screen.centerX + 120, 30, 1);
                    g.drawText("" + (level), Screen.width - 50, 30, 1);
                }
                else if(game.playerStats.mode == 2)
                {
                    g.drawText(game.context.getString(R.string.fenvelor_time), Screen.centerX - 50, 2, 1);
                    g.drawText("" + (objectCount), Screen.centerX + 120, 30, 1);
                    
                    if(timeLeft <= 0)
                    {
                        g.drawText("" + (0), Screen.centerX, 30, 1);
                        
                        state = GameState.S_TIMECLEAR;
                        finished = true;
                    }
                    else
                    {
                        g.drawText("" + (timeLeft / 1000), Screen.centerX - 50, 30, 1);
                        timeLeft -= GameView.gameThread.frameTime;
                    }
                }
                
                // Iterating with a ListIterator lets finished effects be removed in the same pass
                // without a ConcurrentModificationException.
                ListIterator< Effect > effectI = effects.listIterator();
                while(effectI.hasNext())
                {
                    Effect effect = effectI.next();
                    if(effect.update(g))
                    {
                        effectI.remove();
                    }
                }
                
                // A slot tap recorded by onSlotTapped, whose code is the tapped slot's id. Both
                // the tap and any pending finger release are cleared so that neither is handled
                // again.
                if(game.input.buttons[5].pressed)
                {
                    game.soundPlayer.playEffect(R.raw.common_ok);
                    
                    game.spritePool.active = false;
                    game.input.buttons[5].pressed = false;
                    game.input.buttons[2].pressed = false;
                    switch(game.input.buttons[5].code)
                    {
                        case 0: 
                        {
                            // map.drawRegion is called with this frame's graphics before pausing;
                            // SEL_PAUSE then draws map on each frame.
                            map.drawRegion(g, 0, 0, Screen.width, Screen.height);
                            // showDialog is posted to the UI thread through runOnUiThread rather
                            // than called from update.
                            game.mainGame.runOnUiThread(new Runnable(){
                    		    public void run()
                    		    {
                    		    		game.mainGame.showDialog(0);
                    		    }
                    		});                    		
                        	// state is SEL_TITLE at this point, so an answer of 1001 returns to
                        	// play.
                        	resumeState = state;
                        	state = GameState.SEL_PAUSE;
                        	break;
                        }
                        case 20:
                        {
                            // Sound toggle: flips enabled, stops or starts the music and swaps the
                            // icon bitmap in both anchorRef and parentRef of sprite 20. Returning
                            // false skips the cut input for this frame.
                            if(game.soundPlayer.enabled) {
                                game.soundPlayer.stopMusic();
                                game.soundPlayer.enabled = false;
                                game.spritePool.sprites[20].anchorRef = g.loadBitmap(R.drawable.sound_off, game.drawableStore);
                            }
                            else {
                                game.soundPlayer.enabled = true;
                                game.soundPlayer.playMusic(true);
                                game.spritePool.sprites[20].anchorRef = g.loadBitmap(R.drawable.sound_on, game.drawableStore);
                            }
                            game.spritePool.sprites[20].parentRef = game.spritePool.sprites[20].anchorRef;
                            return false;
                        }
                    }
                }
                
                // Cut input is read only while spritePool.active is false and the blade is at
                // rest, so touches during the cut animation are ignored.
                if(game.spritePool.active == false && blade.state == 0)
                {
                    if(game.input.buttons[0].pressed)
                    {
                        // Touch-down starts a fresh stroke.
                        trail.moveTo(game.input.buttons[0].x,  game.input.buttons[0].y);
                    }
                    else if(game.input.buttons[2].pressed)
                    {
                        int y = game.input.buttons[2].y;

                        blade.refreshCount();

                        // The percentage from blade.getPercent() sets both the points and the pass
                        // test: tier 0 needs 70, tier 1 doubles the whole-number value and needs
                        // 80, and tier 2 triples it and needs 90. For 85.6 on tier 1 the player
                        // gets 170 and passes; on tier 2 it is 255 points but a fail. Points are
                        // added either way.
                        float weight = blade.getPercent();
                        int value = (int)weight;
                        int threshold = 70;
                        if(blade.spawnType == 1) {
                            value *= 2;
                            threshold = 80;
                        } else if(blade.spawnType == 2) {
                            value *= 3;
                            threshold = 90;
                        }

                        score += value;
                        scoreCounter.add(value);
                        // The popup starts at the release height, with no delay and a 1500 ms
                        // life.
                        effects.add(new ScorePopup("" + value, Screen.centerX, y, 0, 1500, 0));
                        
                        // Failed cut: modes 0 and 2 bring in a new ordinary object at once, while
                        // mode 1 ends the round.
                        if(weight < threshold)
                        {
                            lastCutTime = 0;
                            game.soundPlayer.playEffect(R.raw.fenvelor_cut1);
                            
                            if(game.playerStats.mode == 0)
                            {
                                BitmapTile tile = objectBitmaps[0];
                                spawnSlash(tile, Screen.random.nextInt(tile.height - 100) + 50, Screen.random.nextInt(objectBitmaps[0].height - 100) + 50);
                                blade.spawnType = 0;
                                trail.reset();
                            }
                            else if(game.playerStats.mode == 1)
                            {
                                state = GameState.S_MUHANCLEAR;
                                finished = true;
                            }
                            else if(game.playerStats.mode == 2)
                            {
                                BitmapTile tile = objectBitmaps[0];
                                spawnSlash(tile, Screen.random.nextInt(tile.height - 100) + 50, Screen.random.nextInt(objectBitmaps[0].height - 100) + 50);
                                blade.spawnType = 0;
                                trail.reset();
                            }
                            
                        }
                        else
                        {
                            // a quick cut earns extra time
                            if(game.playerStats.mode == 2)
                            {
                                // Cut time counts from the object's spawn. Under 1000 ms the
                                // remainder becomes a bonus, so a 400 ms cut adds 600 ms to
                                // timeLeft and the popup shows +600; slower cuts leave lastCutTime
                                // at 0, which hides the bonus text.
                                lastCutTime = (int)(System.currentTimeMillis() - slashStartTime);
                                Log.d("cuttime", "cuttime=" + lastCutTime);
                                if(lastCutTime < 1000)
                                {
                                    int t = 1000 - lastCutTime;
                                    lastCutTime = t;
                                    timeLeft += t;
                                }
                                else
                                {
                                    lastCutTime = 0;
                                }
                            }
                            
                            // Success only starts the animation. Blade.draw spawns the next object
                            // when it ends, and comboCount is raised now so that spawn picks its
                            // tier from the new count.
                            Graphics.configure(charSprite, 1, 1);
                            game.soundPlayer.playEffect(R.raw.fenvelor_cut0);
                            blade.state = 1;
                            comboCount++;
                        }
                        // Clears the release and any slot tap so this cut is scored only once.
                        game.spritePool.active = false;
                        game.input.buttons[5].pressed = false;
                        game.input.buttons[2].pressed = false;
                    }
                    else if(game.input.touching)
                    {
                        // While fresh, each move sample is appended and the whole path is stroked
                        // onto the blade's mask. The first sample for which isMasked returns false
                        // is still added, and then fresh turns off.
                        if(trail.fresh)
                        {
                            int mx = game.input.buttons[1].x;
                            int my = game.input.buttons[1].y;
                            if(blade.isMasked(mx, my) == false) {
                                trail.fresh = false;
                            }
                            trail.lineTo(mx, my);
                            blade.drawStroke(trail.path, trail.strokeWidth, 0xFF00FFFF, 0xFFFFFF00);
                        }
                    }
                }

                return true;
            }
            
            case S_TIMECLEAR: 
            {
                // Result screen for the timed modes. With active true, the popup bitmap slides in
                // from the right over 1000 ms, and break leaves the switch for the shared finish
                // after it.
                g.drawRegion(map, 0, 0, Screen.width, Screen.height);
                scoreCounter.draw(g);
                
                if(active)
                {
                    g.drawTile(popupBitmap, Screen.centerX + (Screen.width - game.easing.linear(frameCount, 1000, Screen.width)), Screen.centerY, 5);
                    frameCount += GameView.gameThread.frameTime;
                    if(frameCount > 1000)
                    {
                        break;
                    }
                }
                else
                {
                    
                    g.setColor(0xFF000000);
                    g.setTextSize(50, 1);
                    g.drawText("SCORE RESULT", Screen.centerX, Screen.centerY - 50, 5);
                    
                    g.setTextSize(30, 1);
                    g.drawText((comboCount) + " / " + objectCount, Screen.centerX, Screen.centerY + 20, 5);
                    
                    g.drawText(game.context.getString(R.string.fenvelor_score) + "  " + scoreCounter.target, Screen.centerX, Screen.centerY + 60, 5);
                    
                    
                    // Within each 500 ms cycle of frameCount, the press-touch hint shows for the
                    // first 250 ms, which makes it blink.
                    if(frameCount < 250)
                    {
                        g.drawTile(pressTouchBitmap, Screen.centerX, Screen.height - 10, 9);
                    }
                    
                    frameCount += GameView.gameThread.frameTime;
                    if(frameCount > 500)
                    {
                        frameCount = 0;
                    }
                    
                    // A tap opens the ranking with comboCount against objectCount, records the
                    // result through saveResult(0, ...), and returns to the logo scene with
                    // startState 3.
                    if(game.input.buttons[0].pressed)
                    {
                        game.mainGame.openRanking(game.dbName, game.version, 0, game.settings.selected, game.settings.note, scoreCounter.target, comboCount, comboCount + " / " + objectCount, "BGID", String.valueOf(R.drawable.fenvelor_rankbg));
                        game.settings.saveResult(0, game.playerStats.getScore(), (comboCount) + " / " + objectCount);
                        
                        GameView.gameThread.startState = 3;
                        GameView.gameThread.switchEvent(GameThread.SceneEvent.EVT_LOGO);
                    }
                    
                }
                
                return true;
            }
            
            case S_MUHANCLEAR: 
            {
                // Mode 1 result screen: the same popup slide and blinking hint as S_TIMECLEAR, but
                // it reports total successes and sends level to the ranking.
                g.drawRegion(map, 0, 0, Screen.width, Screen.height);
                scoreCounter.draw(g);
                
                if(active)
                {
                    g.drawTile(popupBitmap, Screen.centerX + (Screen.width - game.easing.linear(frameCount, 1000, Screen.width)), Screen.centerY, 5);
                    frameCount += GameView.gameThread.frameTime;
                    if(frameCount > 1000)
                    {
                        break;
                    }
                }
                else
                {
                    
                    g.setColor(0xFF000000);
                    g.setTextSize(50, 1);
                    g.drawText("SCORE RESULT", Screen.centerX, Screen.centerY - 50, 5);
                    
                    g.setTextSize(30, 1);
                    g.drawText(" TOTAL SUCCESS " + (comboCount), Screen.centerX, Screen.centerY + 20, 5);
                    
                    g.drawText(game.context.getString(R.string.fenvelor_score) + "  " + scoreCounter.target, Screen.centerX, Screen.centerY + 60, 5);
                    
                    
                    if(frameCount < 250)
                    {
                        g.drawTile(pressTouchBitmap, Screen.centerX, Screen.height - 10, 9);
                    }
                    
                    frameCount += GameView.gameThread.frameTime;
                    if(frameCount > 500)
                    {
                        frameCount = 0;
                    }
                    
                    if(game.input.buttons[0].pressed)
                    {
                        // Here saveResult runs before the ranking opens, and it is given the key
                        // 1.
                        game.settings.saveResult(1, game.playerStats.getScore(), "" + comboCount);
                        game.mainGame.openRanking(game.dbName, game.version, 1, game.settings.selected, game.settings.note, scoreCounter.target, level, "LV " + level + " / " + comboCount, "BGID", String.valueOf(R.drawable.fenvelor_rankbg));
                        
                        GameView.gameThread.startState = 3;
                        GameView.gameThread.switchEvent(GameThread.SceneEvent.EVT_LOGO);
                    }
                    
                }
                
                return true;
            }
            
            case SEL_PAUSE:
            {
                // Pause: map is redrawn until buttons[5] reports a press. Code 1001 restores
                // resumeState and 1000 leaves for the logo scene; any code, listed or not, plays
                // the OK sound and closes dialog 0.
                g.drawRegion(map, 0, 0, Screen.width, Screen.height);
                if(game.input.buttons[5].pressed) {
                    
                    switch(game.input.buttons[5].code)
                    {
                        case 1001:
                        {
                        	state = resumeState;
                        }
                        break;
                            
                        case 1000:
                        {
                            GameView.gameThread.startState = 3;
                            GameView.gameThread.switchEvent(GameThread.SceneEvent.EVT_LOGO);
                        }
                        break;
                    }
                    game.soundPlayer.playEffect(R.raw.common_ok);
                    game.mainGame.removeDialog(0);
                    
                    game.input.buttons[5].pressed = false;
                    game.spritePool.active = false;
                }
                
                return true;
            }

            default:
                return true;
        }

        // the result popup has slid in
        map.drawRegion(g, 0, 0, Screen.width, Screen.height);

        // Only a break from a result state reaches here. Clearing active moves that state to its
        // text branch on the next frame, frameCount restarts for the hint's blink cycle, and
        // onResultShown is called once.
        active = false;
        frameCount = 0;
        
        game.mainGame.onResultShown();
        
        return true;
    }

    @Override
    public void onSlotTapped(LayoutSlot slot) {
        // The slot id becomes the code that update switches on: 0 opens the pause dialog and 20
        // toggles sound.
        int slotIndex = slot.slotId;

        // Only the first tap is kept until update consumes it. buttons[0] is cleared so the same
        // tap does not also start a trail.
        if (game.input.buttons[5].pressed == false) {

            slot.blendMode = Graphics.defaultXfermode;

            game.input.buttons[0].pressed = false;
            game.input.buttons[5].pressed = true;
            game.input.buttons[5].code = slotIndex;
        }
        
    }

    /**
     * Called from the constructor: it enters SEL_LOADING, loads every bitmap and sprite into the
     * shared stores, and builds the trail, score counter, info layer and pool sprites. It then
     * starts the music and switches to SEL_INIT with active true, so the first SEL_INIT frame runs
     * the round setup.
     */
    public void loadResources() {
        loader = game.playerStats.loader;
        
        state = GameState.SEL_LOADING;
        active = true;
        
        effects = new ArrayList< Effect >();
        
        game.playerStats.setProgress(0.0f);
        
        backgroundBitmap = canvas.loadBitmap(R.drawable.fenvelor_mainbg, game.drawableStore);
        pressTouchBitmap = canvas.loadBitmap(R.drawable.fenvelor_presstouch, game.drawableStore);
        popupBitmap = canvas.loadBitmap(R.drawable.fenvelor_ui_popup_mid, game.drawableStore);
        
        charSprite = canvas.createFrame();
        charSprite.sprite = canvas.loadSprite(R.raw.fenvelor_char_spr, game.rawStore);
        charSprite.image = canvas.loadBitmap(R.drawable.fenvelor_char_spr, game.drawableStore);
        // configure(charSprite, 0, -1) is the setting that Blade.draw restores after each
        // successful cut.
        Graphics.configure(charSprite, 0, -1);
        
        numSprite = canvas.createFrame();
        numSprite.sprite = canvas.loadSprite(R.raw.fenvelor_num0, game.rawStore);
        numSprite.image = canvas.loadBitmap(R.drawable.fenvelor_num0, game.drawableStore);
        
        scoreSprite = canvas.createFrame();
        scoreSprite.sprite = canvas.loadSprite(R.raw.fenvelor_score, game.rawStore);
        scoreSprite.image = canvas.loadBitmap(R.drawable.fenvelor_score, game.drawableStore);
        
        cutCenterBitmap = canvas.loadBitmap(R.drawable.fenvelor_cut_center, game.drawableStore);
        
        objectBitmaps[0] = canvas.loadBitmap(R.drawable.fenvelor_obj_0, game.drawableStore);
        objectBitmaps[1] = canvas.loadBitmap(R.drawable.fenvelor_obj_1, game.drawableStore);
        objectBitmaps[2] = canvas.loadBitmap(R.drawable.fenvelor_obj_2, game.drawableStore);
        
        // The stroke is 50 px wide in 0x990000FF; the 0x99 alpha is the 153 that Blade.draw fades
        // from and restores.
        trail = new Trail(50, 0x990000FF);
        
        // The ones digit sits 50 px in from the right and bottom edges, and more digits extend to
        // the left.
        scoreCounter = new ScoreCounter(Screen.width - 50, Screen.height - 50);
        
        infoLayer = new TileRenderer(canvas, canvas.createTile(400, 100, "i_txt", game.drawableStore));
        infoLayer.canvas.drawColor(0xAAFFFFFF);
        infoLayer.drawWrappedText(game.context.getString(R.string.fenvelor_game_info), 20, 0, infoLayer.width - 40, 0xFF000000, 25);

        // Pool sprites 0 to 2 are text buttons; update treats tap code 0 as pause and 20, the
        // sound icon spawned below, as the sound toggle.
        game.spritePool.createOutlinedTextSprite(game, 0, "EXIT", 40, 0xFFE8E803, 0xFF5B5B52, 2, 2, 0, 1);
        game.spritePool.createOutlinedTextSprite(game, 1, game.context.getString(R.string.fenvelor_result), 40, 0xFFE8E803, 0xFF5B5B52, Screen.width - 5, 10, 2, 1);
        game.spritePool.createOutlinedTextSprite(game, 2, game.context.getString(R.string.fenvelor_cancel), 40, 0xFFE8E803, 0xFF5B5B52, Screen.width - 5, 10, 2, 1);

        if(game.soundPlayer.enabled)
            game.spritePool.spawn(20, 5, Screen.height - 5, 0, 0, 8, canvas.loadBitmap(R.drawable.sound_on, game.drawableStore));
        else
            game.spritePool.spawn(20, 5, Screen.height - 5, 0, 0, 8, canvas.loadBitmap(R.drawable.sound_off, game.drawableStore));

        frameCount = 0;
        // frameTime is the shared static that every timer in this scene adds; it is zeroed before
        // play begins.
        GameThread.frameTime = 0;
        game.soundPlayer.loadMusic(R.raw.fenvelor_bgm);
        game.soundPlayer.playMusic(true);
        state = GameState.SEL_INIT;
        frameCount = 0;
        score = 0;
        
        scoreCounter.reset();

        // onSceneReady is called last, once every asset and the initial state are in place.
        game.mainGame.onSceneReady();
    }
    
    /**
     * Builds the next object from slash: from and to are the rows where the cut line meets the
     * bitmap's left and right edges. It makes a preview tile covering the band between them with
     * the line drawn in, replaces blade with a new Blade over that tile, and cuts the bitmap into
     * its two pieces with clip paths.
     */
    void spawnSlash(BitmapTile slash, int from, int to)
    {
        objectCount++;
        // Nearly flat lines are spread so the band is at least 20 px tall: from = to = 100 becomes
        // 90 and 110, and from 103 with to 100 becomes 113 and 90.
        if(Math.abs(from - to) < 5)
        {
            if(from == to || from < to)
            {
                from -= 10;
                to += 10;
            }
            else if(from > to)
            {
                from += 10;
                to -= 10;
            }
        }

        // The preview band spans object rows offy to offy + h, so the segment is drawn relative to
        // offy.
        int w = slash.width;
        int h = Math.abs(from - to);
        int offy = Math.min(from, to);
        TileRenderer pv = new TileRenderer(canvas, canvas.createTile(w, h));
        pv.setColor(0xFF00FF33);
        pv.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        pv.paint.setPathEffect(new CornerPathEffect(10));
        pv.paint.setStrokeJoin(Paint.Join.ROUND);
        pv.paint.setStrokeCap(Paint.Cap.ROUND);
        pv.paint.setStrokeWidth(10);

         pv.drawSegment(0, from - offy, pv.width, to - offy, 0xAAFFFF11, 0xFF0000AA, 10, 5);

        // The old Blade's piece bitmaps are recycled before the new one takes over.
        if(blade != null) blade.release();
        blade = new Blade(canvas, pv);
        // Centres the object horizontally with its bottom on the screen's bottom edge; offsetY
        // adds offy so the preview band lines up with the cut line on screen.
        blade.offsetX = Screen.centerX - slash.width / 2;
        blade.offsetY = Screen.height - slash.height + offy;
        
        // split the object bitmap along the line from (0, from) to (w, to)
        Path path = new Path();
        path.reset();
        // This local Canvas shadows the scene's canvas field, which is why the field is reached
        // through this.canvas below.
        Canvas canvas = new Canvas();

        // Top piece: a tile as tall as the lower end of the line, clipped to the quadrilateral
        // above the line, with the bitmap drawn unshifted.
        h = Math.max(from, to);
        blade.setTopPiece(this.canvas.createTile(w, h));
        canvas.setBitmap(blade.frames[0].bitmap);
        canvas.save();
        path.moveTo(0,0);
        path.lineTo(w, 0);
        path.lineTo(w, to);
        path.lineTo(0, from);
        canvas.clipPath(path, Region.Op.INTERSECT);
        canvas.drawBitmap(slash.bitmap, 0, 0, this.canvas.paint);
        canvas.restore();
        path.reset();
        
        // Bottom piece: it begins at object row offy, so the clip path is shifted up by offy and
        // the bitmap is drawn at -offy; its height runs to the object's bottom edge.
        h = slash.height - Math.min(from, to);
        blade.setBottomPiece(this.canvas.createTile(w, h));
        canvas.setBitmap(blade.frames[1].bitmap);
        canvas.save();
        path.moveTo(0, from - offy);
        path.lineTo(w, to - offy);
        path.lineTo(w, h);
        path.lineTo(0, h);
        canvas.clipPath(path, Region.Op.INTERSECT);
        canvas.drawBitmap(slash.bitmap, 0, -offy, this.canvas.paint);
        canvas.restore();

        // vectorAngle of the line's run and rise sets the fly-off direction, and results under 90
        // degrees are turned by 180.
        int angle = TrigUtil.vectorAngle(w, to - from);
        if(angle < 90) angle += 180;
        slashAngle = angle;

        // setHeight reads offsetX and setAngle reads frames[0], so both must follow the
        // assignments above.
        blade.setHeight(slash.height);
        blade.setAngle(slashAngle);
        blade.setDuration(1000);
        blade.setSpeed(20);
        
        // Cut timing for mode 2 starts when the object appears.
        slashStartTime = System.currentTimeMillis();
    }

    /**
     * Animated loading screen: frameCount steps from 0 to 19 once per call, and half = |perc - 10|
     * bounces between 10 and 0, so the two groups of ten bars shift and resize in a wave. It
     * counts calls rather than milliseconds and reuses frameCount, which loadResources resets.
     */
    void drawLoading() {
        Graphics g = canvas;
        int perc = (frameCount = (frameCount + 1) % 20);

        int half = Math.abs(perc - 10);

        g.setColor(0x88000000);
        g.fillRect(0, 0, Screen.width, Screen.height);

        for (int i = 0; i < 10; i++) {
            g.setArgb(0xFF, (10 - i) * 12, 255 - (10 - i) * 12, (10 - i) * 10);
            g.fillRect(Screen.centerX - 211 + (20 * i), Screen.centerY - 115 - (10 * (i - half)), 18, (20 * (i - half)) + 30);

            g.setArgb(0xFF, (i) * 12, 255 - (i) * 12, (i) * 10);
            g.fillRect(Screen.centerX - 11 + (20 * i), Screen.centerY - 115 - (10 * ((10 - i) - half)), 18, (20 * ((10 - i) - half)) + 30);
        }

        g.setColor(0xFFFFFFFF);
        g.setTextSize(30, 1);
        g.drawText(game.context.getString(R.string.fenvelor_loading), Screen.centerX, Screen.centerY + 300, 5);

        g.setArgb(0xFF, 255 - half * 12, half * 12, half * 10);
    }

}
