/*
 * Builds a trail as one android.graphics.Path drawn with a single rounded, filled-and-stroked
 * Paint. addPoint starts the path on the first point, then adds a segment for each new point, and
 * draw paints the whole path; release drops path and paint, after which draw, addPoint and reset
 * can no longer be used.
 */
package com.fenvelor.game;

import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import app.client.Graphics;

public class StrokeTrail {
	Paint paint;
	int halfWidth;
	int pointCount = 0;
	int strokeWidth;
	Path path;
	float lastX,lastY;
	int age;
	int maxAge;
	boolean drawing;
	public StrokeTrail(int strokeWidth, int color) {
		this.strokeWidth=strokeWidth;
		halfWidth = strokeWidth/2;
		age=0;
		maxAge=1000;
		
		paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setPathEffect(new CornerPathEffect(10));
	    paint.setStrokeJoin(Paint.Join.ROUND);   
	    paint.setStrokeCap(Paint.Cap.ROUND);
	    paint.setStrokeWidth(strokeWidth);
	    path=new Path();
	    drawing=true;
	}
	public void release(){
	
		path=null;
		paint=null;
	
	}
	
	public void draw (Graphics  g){
		
		g.canvas.drawPath(path, paint);
	}
	public void addPoint(float x, float y) {
		if(pointCount==0){
			start(x, y);
			pointCount++;
		}
		else if(lastX!=x||lastY!=y) {
			// moveTo after each lineTo makes every segment its own contour, so CornerPathEffect
			// finds no corners to round; the ROUND caps round each segment's ends, and a repeated
			// point adds nothing.
			path.lineTo(x, y);
			  path.moveTo(x, y);
			pointCount++;
			lastX=x;lastY=y;
		}
		
	}
	public void reset(){
		
		path.reset();
		pointCount=0;
		lastX=lastX;lastY=lastY;
		drawing=true;
		
	}
	public void start(float x, float y) {
		path.reset();
		pointCount=0;
		path.moveTo(x, y);
		lastX=x;lastY=y;
		drawing=true;
	}

}
