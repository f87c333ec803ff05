/*
 * A single static drawing state for freehand strokes. Each stroke runs touch_start, then
 * touch_move repeatedly, then touch_up, and becomes a DrawLayer in _layers. Render draws the
 * finished layers oldest first, then the live stroke and a circle cursor on top. Touch points are
 * mapped into canvas space using the offset and scale. SetScale must run before a stroke is
 * rendered, because it creates the cursor paint.
 */
package ru.britevio.hairstyle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

public class CurvesDrawer{     
	    /*
	     * ====================================================================
	     * 		Interface
	     * ====================================================================
	     */    
	    public static ArrayList<DrawLayer> GetLayers()
	    {
	    	return _layers;
	    }
		public static void SetLayers(ArrayList<DrawLayer> _layers_)
		{
			// Keeps the given list itself, so Clear, Undo and touch_up change the caller's list
			// too.
			_layers=_layers_;
		}
	    public static int getColor()
		{
			return color;
			
		}
		
	    public static void SetScale(float scale_)
		{
	    	scale=scale_;
	    	
	    			
			// Grey 2-pixel outline used for the brush cursor circle.
			mKoPaint = new Paint();
		    mKoPaint.setAntiAlias(true);
		    mKoPaint.setDither(true);
		    mKoPaint.setColor(0xFF888888);
		    mKoPaint.setStyle(Paint.Style.STROKE);
		    mKoPaint.setStrokeJoin(Paint.Join.ROUND);
		    mKoPaint.setStrokeCap(Paint.Cap.ROUND);
		    mKoPaint.setStrokeWidth(2);
		}
	    public static void SetOffs(PointF off)
		{
	    	_offs=off;
		}

	    public static void SetBrush(int color_, float size_)
		{
	    	// Affects only strokes started afterwards, because touch_start copies color and size
	    	// into a new Paint.
	    	color = color_;
	    	size = size_;
		}
	    
	    public static void SetBrushColor(int color_)
		{
	    	color = color_;			
		}
	    
	    public static void SetBrushSize(float size_)
		{
	    	size = size_;
		}
	    
	    public static void Render(Canvas canvas)
		{
	    	for (int i=0; i<_layers.size(); i++) {
	    		canvas.drawPath(_layers.get(i)._path, _layers.get(i)._paint);
	    	}
	    	if (mPath!= null) {
	    		canvas.drawPath(mPath, mPaint);
	    		// The cursor circle's diameter matches the stroke width, centred on the last
	    		// accepted point.
	    		canvas.drawCircle(mX, mY, size/2, mKoPaint);
	    	}
		}
	    
	    public static void Clear()
		{
			_layers.clear();
		}
	    
	    public static void Undo()
		{
			// Removes the newest stroke, and does nothing when the list is empty.
			if (_layers.size() > 0)
			{
				_layers.remove(_layers.size() - 1);
			}
		}
	    
	    public static void touch_start(float x, float y) 
	    {
	    	mPaint = new Paint();
	    	mPaint.setAntiAlias(true);
		    mPaint.setDither(true);
		    mPaint.setColor(color);
		    mPaint.setStyle(Paint.Style.STROKE);
		    mPaint.setStrokeJoin(Paint.Join.ROUND);
		    mPaint.setStrokeCap(Paint.Cap.ROUND);
		    mPaint.setStrokeWidth(size);
	    	
		    mPath = new Path(); 
		    
		    
		    // Screen-to-canvas mapping removes the offset, then scales. For example, x=100,
		    // offset 50 and scale 2 give 100.
		    float locX =(x - _offs.x) * scale;
			float locY =(y - _offs.y) * scale;
			
			
		    mPath.moveTo(locX, locY);
		    mX = locX;
		    mY = locY;
	    }
	    
	    public static void touch_move(float x, float y) 
	    {
	    	float locX =(x - _offs.x) * scale;
			float locY =(y - _offs.y) * scale;
			
			float dx = Math.abs(locX - mX);
		    float dy = Math.abs(locY - mY);
		    // Moves under 4 units on both axes are dropped. From (10,10), a point at (20,10)
		    // passes because dx is 10.
		    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
		    	// Curves through the previous point to the midpoint, giving (15,10) in that
		    	// example.
		    	mPath.quadTo(mX, mY, (locX + mX)/2, (locY + mY)/2);
		        mX = locX;
		        mY = locY;
		    }
	    }
	    
	    public static void touch_up() 
	    {
	    	 // Extends the stroke to the last accepted point, which otherwise stops at a midpoint.
	    	 mPath.lineTo(mX, mY);
	    	 _layers.add(new DrawLayer(mPaint, mPath));
	    	 
	         // Clearing mPath stops Render from drawing a live stroke or the cursor.
	         mPath = null;
	    }
	    
	    /**
	     * Pairs a finished path with the paint it was drawn with, so later brush changes do not
	     * alter it.
	     */
	    public static class DrawLayer{	    	
	        public Path _path;
	        public Paint _paint;
	        
	        DrawLayer(Paint paint_, Path path_)
	        {
	        	_paint = paint_;
	        	_path = path_;
	        }
	    	
	    }
	    
	    
	    /*
	     * ====================================================================
	     * 		Data
	     * ====================================================================
	     */
	    private static Path mPath;    
	    private static Paint mPaint;
	    /**
	     * Last accepted point, in canvas coordinates.
	     */
	    private static float mX, mY;  
	    private static Paint mKoPaint;
	    private static float scale=1;
	    private static PointF _offs = new PointF(0,0);
	    private static int color = Color.WHITE;    
	    private static float size = 5;
	    private static ArrayList<DrawLayer> _layers = new ArrayList<DrawLayer>();
	    
	    private static final float TOUCH_TOLERANCE = 4;
}
