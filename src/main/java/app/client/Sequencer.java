/*
 * Each advance call draws one frame of a tinted full-screen overlay whose alpha depends on elapsed
 * time, then adds the tick. When elapsed reaches duration, it moves to the next mode in steps or
 * drops to MODE_NONE and calls back. Nothing draws until start sets a mode.
 */
package app.client;

/**
 * Runs full-screen fade steps on a graphics layer and notifies a callback when they end.
 */
public class Sequencer {
    public static int MODE_NONE=0;
    public static int MODE_FADE_IN=1;
    public static int MODE_FADE_OUT=2;
    
    int []steps;
    int elapsed=0;
    int stepIndex=0;
    int duration=1000,mode=MODE_NONE;
    int tint=~0;
    Graphics layer;
    BaseTile callback;
    public Sequencer(Graphics gx){layer=gx;}
    public void clearCallback(){callback=null;}
    /**
     * Integer ramp: elapsed 500 of 1000 gives 255*500/1000 = 127, and fadeOutAlpha gives 128.
     */
    public int fadeInAlpha(){ return (255)*elapsed/duration; }
    public int fadeOutAlpha(){ return (255)-(255)*elapsed/duration; }
    public int getStepIndex(){  return stepIndex; }
    
    public boolean advance(int tick)
    {
       if(mode==MODE_NONE)return false;
       if(mode==MODE_FADE_IN)
       {
        layer.setColor(tint);
        layer.setAlpha(this.fadeInAlpha());
        layer.fillRect(0, 0,Screen.width,Screen.height);
        }
        else
        if(mode==MODE_FADE_OUT)
        {
        layer.setColor(tint);
        layer.setAlpha(this.fadeOutAlpha());
        layer.fillRect(0, 0,Screen.width,Screen.height);
        }
       // Restores full alpha so later drawing on the shared layer is not faded.
       layer.setAlpha(255);
       // The frame above used the pre-tick alpha, so the first frame after start is drawn at
       // elapsed 0.
       elapsed+=tick; 
       if(elapsed>=duration)
       {
           if(steps!=null)
           {
               stepIndex++;
               if(stepIndex==steps.length)
               {
                   steps=null;
                   elapsed=duration;
                   mode=MODE_NONE;
                   // The callback always receives MODE_NONE, since mode is cleared first.
                   if(callback!=null)callback.onFinished(mode);
                   return true;
               }
               // Carries the overshoot into the next step: elapsed 1030 with duration 1000 starts
               // it at 30.
               elapsed=elapsed%duration;
               mode=steps[stepIndex];
           }
           else 
           {
               elapsed=duration;
               mode=MODE_NONE;
               if(callback!=null)callback.onFinished(mode);
           }
       }
       return true;
    }
    public void setTint(int rgb){tint=rgb;}
    public void setStepIndex(int v){stepIndex=v;}
    public void setCallback(BaseTile callback){this.callback=callback;}
    public void start(int newMode,BaseTile callback)
    {
        stepIndex=0;
        steps=null;
        mode=newMode;
        elapsed=0;
        setCallback(callback);
    }
    public void setDuration(int len){ duration=len;}
    public boolean isActive(){return mode!=MODE_NONE;}
}
