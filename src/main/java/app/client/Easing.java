/*
 * Eases a value from 0 to a given range over a number of steps, along a quarter sine, a quarter
 * cosine or a straight line, as float or truncated int results. A second, stateful part stores a
 * start and end point with a tick count through setRange or resetTo, and curveValue then reads a Y
 * position along a sine arc. The stateless helpers take all their inputs as arguments and use none
 * of the fields.
 */
package app.client;

public class Easing
{
    private int startX,startY,endX,endY;
    private int duration;
    private int elapsed;
    /**
     * dx and dy are always absolute distances, so curveValue can only add to startY.
     */
    int dx, dy = 0, step = 0;
    int sweepAngle,angleOffset;

    /**
     * Fast-start curve: the step maps to 0..90 degrees and the sine of that is scaled by range, so
     * step 5 of 10 with range 100 gives sin 45 times 100, about 70.71.
     */
    public float sineValue(int step, int duration, int range) {
        float result= 0f;
        if (step == 0) result= 0f;
        else if (step >= duration) result=range;
        else {
            float ang= (90f * (float)step / (float)duration);
            result= (float)(Math.sin(Math.toRadians(ang)) * range);
        }
        return result;
    }
    /**
     * Slow-start mirror of sineValue: range minus the cosine term, so step 5 of 10 with range 100
     * gives 100 minus 70.71, about 29.29.
     */
    public float cosValue(int step, int duration, int range) {
        float result= 0f;
        if (step == 0) result= 0f;
        else if (step >= duration) result=range;
        else {
            float ang= (90f * (float)step / (float)duration);
            result= (float)(range - (Math.cos(Math.toRadians(ang)) * range));
        }
        return result;
    }
    public int sineStep(int step, int duration, int range) {
        int result=0;
        if (step == 0) {
            result= 0;
        } else if (step >= duration) {
            result= range;
        } else {
            float ang= (90f * (float)step / (float)duration);
            // The int cast truncates, so step 5 of 10 with range 100 gives 70, not 71.
            result= (int)(Math.sin(Math.toRadians(ang)) * range);
        }
        return result;
    }
    /**
     * Here scale is the sweep in degrees in place of 90. Steps past duration are clamped, but the
     * end is not forced to range. With scale 180, the last step lands on sin 180, which truncates
     * to 0.
     */
    public int sineStepScaled(int step, int duration, int scale, int range) {
        int result= 0;
        if (step == 0) {
            result= 0;
        } else {
            int s= (step >= duration) ? duration:step;
            float ang= scale * (float)s / (float)duration;
            result= (int)(Math.sin(Math.toRadians(ang)) * range);
        }
        return result;
    }

    public int cosStep(int step, int duration, int range) {
        int result= 0;
        if (step == 0) result= 0;
        else if (step >= duration) result= range;
        else result=(int)(range - (Math.cos(Math.toRadians(90f * (float)step / (float)duration)) * range));
        return result;
    }
    /**
     * Straight-line easing: 0 at step 0, range at or past duration, else range*step/duration with
     * integer division. E.g. step 5 of 10 with range 255 gives 127.
     */
    public int linear(int step, int duration, int range) {
        int result= 0;
        if (step == 0) result= 0;
        else if (step >= duration) result= range;
        else result= range * step / duration;
        return result;
    }



    public void setRange(int x,int y,int cx,int cy,int ticks) {
        startX= x;
        startY= y;
        endX=cx;
        endY=cy;
        duration= ticks;
        elapsed=0;
        this.sweepAngle=90;
        this.angleOffset=0;

        this.dx=Math.abs(x-cx);
        this.dy=Math.abs(startY-endY);
    }
    /**
     * Returns startY plus dy times the sine of t times sweepAngle over duration. With startY 100,
     * endY 200 and duration 10, t 5 gives 45 degrees and about 170.7. Only t past duration returns
     * endY exactly.
     */
    public float curveValue(int t) {
        if (t == 0) return startY;
        if (t > duration) return endY;
        float ang= (float)t * (float)sweepAngle / (float)duration;
        double val= Math.sin(Math.toRadians(ang)) * dy;
        return (float)(startY + val);
    }

    /**
     * Zeroes all positions and sets the distances directly, for callers that need only offsets.
     */
    public void resetTo(int newdx,int newdy,int ticks) {
        startX=0;
        startY=0;
        endX=0;
        endY=0;
        duration= ticks;
        elapsed=0;
        this.sweepAngle=90;
        this.angleOffset=0;

        this.dx=newdx;
        this.dy=newdy;
    }
}
