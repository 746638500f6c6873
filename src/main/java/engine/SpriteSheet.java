/*
 * Parses a line-based sprite description into frame rectangles and animations, then plays an
 * animation for each drawn instance by elapsed milliseconds. The constructor fills frames and
 * animations once, in file order. Each Frame points at a sheet and calls advance on every draw,
 * carrying leftover milliseconds so that a long gap can step several frames at once.
 */
package engine;

import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.client.BitmapTile;

/**
 * Frame rectangles and animations of one sprite image, read from a raw text resource:
 * <pre>
 * # a comment; blank lines are skipped
 * f X Y W H        a frame: its rectangle in the image, numbered 0,1,2,... in file order
 * a MS F0 F1 ...   an animation: ms each frame shows, then frame numbers, numbered 0,1,...
 * </pre>
 */
public class SpriteSheet {
	public ArrayList<Rect> frames=new ArrayList<Rect>();
	public ArrayList<int[]> animations=new ArrayList<int[]>();

	public SpriteSheet(InputStream in) throws IOException
	{
		BufferedReader reader=new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while((line=reader.readLine())!=null)
		{
			line=line.trim();
			if(line.length()==0||line.startsWith("#"))continue;
			String[] parts=line.split("\\s+");
			int[] values=new int[parts.length-1];
			for(int i=1;i<parts.length;i++)values[i-1]=Integer.parseInt(parts[i]);
			// Width and height become the right and bottom edges: "f 10 0 10 20" gives Rect(10, 0,
			// 20, 20).
			if(parts[0].equals("f"))
				frames.add(new Rect(values[0], values[1], values[0]+values[2], values[1]+values[3]));
			else if(parts[0].equals("a"))
				animations.add(values);
			else throw new IOException("unknown line: "+line);
		}
		reader.close();
	}

	/**
	 * One drawn instance: which animation runs, its current frame and the loops left (-1 loops
	 * forever; after the last loop the last frame stays).
	 */
	public static class Frame {
		public SpriteSheet sprite;
		public BitmapTile image;
		public int animation, frame, loops, elapsed;
		public long lastTime;

		/** Advances by the time since the last call and returns the frame number to show. */
		public int advance(long now)
		{
			if(animation>=sprite.animations.size())return frame;
			int[] anim=sprite.animations.get(animation);
			// A lastTime of 0 marks the first call, which only records the time.
			if(lastTime!=0)elapsed+=(int)(now-lastTime);
			lastTime=now;
			int count=anim.length-1;
			// A duration of 0 or less never steps, which also keeps this loop from running
			// forever.
			while(anim[0]>0&&elapsed>=anim[0])
			{
				elapsed-=anim[0];
				// At 100 ms per frame, calls at 1000, 1100, 1250 and 1300 give frames 0, 1, then 2
				// with 50 ms carried, then 0 again when looping.
				if(frame<count-1)frame++;
				else if(loops<0||loops>1)
				{
					if(loops>1)loops--;
					frame=0;
				}
			}
			// Returns the frame number stored in the animation, not the position within it.
			return anim[1+frame];
		}
	}
}
