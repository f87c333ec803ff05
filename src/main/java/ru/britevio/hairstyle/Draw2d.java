/*
 * A view that composites a frame image, a user photo placed behind it and freehand strokes into
 * one frame-sized bitmap, then draws that bitmap scaled down to fit and centered on screen. The
 * photo's placement is held in two values: photoPos, whose negation is the photo's top-left in
 * frame pixels, and photoScale, which divides the photo's size. Pinch, zoom buttons, drags and
 * face-based placement all edit only these two values. SetFrame must come before SetFace and
 * SetBitmap, because SetBitmap ignores a photo while no frame is set and SetFrame clears the face.
 * In draw mode, touches go to CurvesDrawer, which SetFrame and onMeasure keep fed with the frame's
 * scale and offset.
 */
package ru.britevio.hairstyle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class Draw2d extends View {
	private BitmapDrawable photo = null;
	private BitmapDrawable frame = null;
	private Bitmap frameToRender = null;
	private FaceDetector.Face face = null;
	/**
	 * Top-left of the fitted frame in view pixels; onDraw draws there, and it is passed to
	 * CurvesDrawer.
	 */
	private PointF frameOffset=new PointF(0, 0);
	
	/**
	 * View pixels per frame pixel; the fit never goes above 1, so the frame is shrunk but never
	 * enlarged.
	 */
	private float frameScale=1;
	private float saturation=1.0f;
	/**
	 * Last touch point, used to turn each move into a drag delta.
	 */
	private int stX = 0;
	private int stY = 0;
	/**
	 * Frame alpha for the on-screen pass; render raises it to 255 on export passes, and a touch up
	 * or another unhandled action sets it back to 200.
	 */
	private int alpha = 200;
		
	private Point photoPos = new Point(0,0);	
	private float photoAngle = 0;
	/**
	 * The photo is drawn photoWidth/photoScale wide, so a larger value shows a smaller photo.
	 */
	private float photoScale = 5;
	/**
	 * SetBitmap sets both to 0.2x and 5x of the starting scale; they stay 1 until then.
	 */
	private float minZoom=1;
	private float maxZoom=1;
	private int	backClr=0;
	/**
	 * Starting at 1 keeps the zoom divisions off zero before any bitmap is set.
	 */
	private int photoWidth=1;
	private int photoHeight=1;
	private int frameWidth=1;
	private int frameHeight=1;
	
	private boolean bDrawMode=false;
	private ScaleGestureDetector mScaleDetector;

	Paint paint1 = new Paint();
	Paint paint2 = new Paint();
	Paint paint3 = new Paint();
	Rect rect1 = new Rect();
	Rect rect2 = new Rect();
	
	/**
	 * Pinch zoom that keeps the photo point under the frame center fixed; ZoomIn and ZoomOut do
	 * the same with a fixed step.
	 */
	private class ScaleListener  extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {        
    		if (frame!=null)
			{            	
				float frW = frameWidth; 
				float phW = photoWidth;
				float dx=frW/2+photoPos.x;
				// Fraction of the displayed photo width that sits at the frame center: frame 400
				// wide, photo 1000 wide at scale 2 (500 shown), pos.x 50, gives 250/500 = 0.5.
				float x = dx/(phW/photoScale);

				float frH = frameHeight; 
				float phH = photoHeight;
				float dy=frH/2+photoPos.y;
				float y = dy/(phH/photoScale);
				

				// Dividing by the factor means spreading the fingers (factor above 1) lowers
				// photoScale and enlarges the photo.
				photoScale /= detector.getScaleFactor();
				if (photoScale>maxZoom) photoScale=maxZoom;
				if (photoScale<minZoom) photoScale=minZoom;
				
				
				// Puts the same fraction back at the center: factor 1.25 gives scale 1.6 and 625
				// shown, so pos.x = 312 - 200 = 112.
				photoPos.x=(int)((phW/photoScale)*x-frW/2);
				photoPos.y=(int)((phH/photoScale)*y-frH/2);

				invalidate();
			}
			return true;
        }
    }
	
	public Draw2d(Context context) {
		super(context);
		paint1.setStyle(Paint.Style.FILL);
		paint2.setColor(0x80000000);
		paint3.setStyle(Paint.Style.FILL);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	public void BrushUndo() {
		CurvesDrawer.Undo();
		invalidate();
	}
	
	public void SetDrawingMode(Boolean bDrawing) {
		bDrawMode=bDrawing;
	}

	/**
	 * Each effect sets the same filter on both photo and frame, replacing any filter set by
	 * setSatur; 0 and unknown codes clear it.
	 */
	public void ApplyEffect(int eff) {
		
		if (photo!=null) {			 
			switch(eff) 
			{
			case 0:
				photo.clearColorFilter();
				frame.clearColorFilter();
				break;
			case 1:
			{
				float sf=1f;
                ColorMatrix cm = new ColorMatrix();
                cm.setScale(sf+0.25f, sf+0.4f, sf+0.2f, 1.0f);
                ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
				photo.setColorFilter(colorFilter);
				frame.setColorFilter(colorFilter);
				
			}
			break;
			case 2:
			{
				float sf=1f;
				 ColorMatrix cm = new ColorMatrix();
	             cm.setScale(sf-0.2f, sf+0.0f, sf-0.1f, 1.0f);
	             ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
				photo.setColorFilter(colorFilter);
				frame.setColorFilter(colorFilter);
			}
			break;
			case 3:
                ColorMatrix cm1 = new ColorMatrix();
                cm1.setSaturation(0f);
                ColorMatrix cm2 = new ColorMatrix();
                cm2.setScale(1f, 0.95f, 0.82f, 1f);
                // setConcat applies cm1 first, so pixels are turned grey and then scaled to green
                // 0.95 and blue 0.82.
                cm2.setConcat(cm2, cm1);
                ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm2);
				photo.setColorFilter(colorFilter);
				frame.setColorFilter(colorFilter);
				break;
			case 4:
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0f);
                ColorMatrixColorFilter colorFilter1 = new ColorMatrixColorFilter(cm);
				photo.setColorFilter(colorFilter1);
				frame.setColorFilter(colorFilter1);
				break;
			case 5:
                // Each color row subtracts its channel and adds alpha plus 1, so an opaque red of
                // 55 becomes 201; the alpha row keeps alpha.
                float[] mx = new float[] {-1,0,0,1,1, 0,-1,0,1,1, 0,0,-1,1,1, 0,0,0,1,0};
                ColorMatrix cme = new ColorMatrix(mx);
                ColorMatrixColorFilter colorFilter11 = new ColorMatrixColorFilter(cme);
				photo.setColorFilter(colorFilter11);
				frame.setColorFilter(colorFilter11);
				break;
			default:
				photo.clearColorFilter();
				frame.clearColorFilter();
				break;
			}
			invalidate();
		}
	}
	public int GetBackColor()
	{
		return backClr;
	}
	public void SetBackColor(int iColor)
	{
		backClr=iColor;
		invalidate();
	}
	
	public void SetFace(FaceDetector.Face f)
	{
		face=f;
	}
	
	public void SetFrame(Bitmap b)
	{
		if (b!=null)
		{
			
    		if (frame!=null)
			{
    				frame=null;
    				System.gc();
			}
			frame = new BitmapDrawable(b);
			face=null;
			frameWidth=b.getWidth();
			frameHeight=b.getHeight();
			int _w = getMeasuredWidth();
			int _h = getMeasuredHeight();
			// Width as the smaller side, a square included, fits by width first; otherwise it fits
			// by height first.
			boolean bPort=false;
			if (Math.min(b.getWidth(),b.getHeight())==b.getWidth())
				bPort=true;
			if (bPort)
			{
				// Fit example: frame 800x1200 in a 720x800 view gives 0.9 by width, 1080 exceeds
				// 800, so the scale is 800/1200 and offset x = (720-533)/2 = 93.
				if (frameWidth<_w) 		
					frameScale=1;
				else
					frameScale=(float)_w/(float)frameWidth;
				if (frameScale*frameHeight>_h)
					frameScale=(float)_h/(float)frameHeight;
			
			} else
			{
				if (frameHeight<_h) 		
					frameScale=1;
				else
					frameScale=(float)_h/(float)frameHeight;
				if (frameScale*frameWidth>_w)
					frameScale=(float)_w/(float)frameWidth;
			}
			frameOffset.x=(_w-frameWidth*frameScale)/2;
			frameOffset.y=(_h-frameHeight*frameScale)/2;

			// CurvesDrawer gets the inverse scale and the same offset that onDraw uses to place
			// the frame.
			CurvesDrawer.SetScale(1.0f/frameScale);
			CurvesDrawer.SetOffs(frameOffset);
			
			// Frame-sized buffer that render erases and redraws on every call.
			frameToRender = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
			invalidate();
		}
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (frame!=null) 
		{						
			// Repeats the fit from SetFrame with the size offered by layout, so the frame stays
			// centered after size changes.
			int _w = MeasureSpec.getSize(widthMeasureSpec);
			int _h = MeasureSpec.getSize(heightMeasureSpec);
			boolean bPort=false;
			if (Math.min(frameWidth,frameHeight)==frameWidth)
				bPort=true;
			if (bPort)
			{
				if (frameWidth<_w) 		
					frameScale=1;
				else
					frameScale=(float)_w/(float)frameWidth;
				if (frameScale*frameHeight>_h)
					frameScale=(float)_h/(float)frameHeight;
			
			} else
			{
				if (frameHeight<_h) 		
					frameScale=1;
				else
					frameScale=(float)_h/(float)frameHeight;
				if (frameScale*frameWidth>_w)
					frameScale=(float)_w/(float)frameWidth;
			}
			frameOffset.x=(_w-frameWidth*frameScale)/2;
			frameOffset.y=(_h-frameHeight*frameScale)/2;
			CurvesDrawer.SetScale(1.0f/frameScale);
			CurvesDrawer.SetOffs(frameOffset);
			invalidate();
		}
	}
	
    public void SetBitmap(Bitmap b) {
    	if (b!=null)
    	{
    		if(frame!=null)
    		{
    			// Without a frame the new photo is ignored, because placement is measured against
    			// frame size.
    			photoPos=new Point(0, 0);
    			if (photo!=null) {
    				photo=null;
    				System.gc();
    			}
    			photo = new BitmapDrawable(b);
    			photoWidth=b.getWidth();
    			photoHeight=b.getHeight();
    			photoScale=1;
    			// Centers the unscaled photo: a photo 1000 wide and a frame 400 wide give 300, so
    			// bounds start at -300.
    			photoPos.x=(b.getWidth()-frameWidth)/2;
    			photoPos.y=(b.getHeight()-frameHeight)/2;
    			
    			if (face!=null)
	            {
    				float es = face.eyesDistance();
	            	// The scale is chosen so the eye distance becomes 75 frame pixels: eyes 150
	            	// apart give 0.5, showing the photo at double size.
	            	float sc = 75.0f/es;
	            	photoScale = sc;
	            	
	            	PointF fp = new PointF();
	            	face.getMidPoint(fp);
	            	photoPos.x=(int)(-fp.x+photoWidth/2.0f/sc);
	            	photoPos.y=(int)(-fp.y+180.0f/sc);
	            } 
    			// Pinch and buttons may then enlarge or shrink the photo at most fivefold from
    			// where it started.
    			minZoom=photoScale*0.2f;
    			maxZoom=photoScale*5f;
    			// Strokes are cleared whenever a new photo is placed.
    			CurvesDrawer.Clear();
    			invalidate();
	        }
    	}
    }
    
    /**
     * Repeats the face placement from SetBitmap but leaves the zoom bounds as they are.
     */
    public void AutoPos()
    {
    	if (face!=null)
        {
			float es = face.eyesDistance();
        	float sc = 75.0f/es;
        	photoScale = sc;
        	
        	PointF fp = new PointF();
        	face.getMidPoint(fp);
        	photoPos.x=(int)(-fp.x+photoWidth/2.0f/sc);
        	photoPos.y=(int)(-fp.y+180.0f/sc);
    		invalidate();
        } 
    }
    
    public void ZoomIn()
    {
		if (frame!=null)
		{            	
			float frW = frameWidth; 
			float phW = photoWidth;
			float dx=frW/2+photoPos.x;
			float x = dx/(phW/photoScale);

			float frH = frameHeight; 
			float phH = photoHeight;
			float dy=frH/2+photoPos.y;
			float y = dy/(phH/photoScale);
			

			// Dividing enlarges the photo: scale 1.2 becomes 1.0, and the center point is kept as
			// in onScale.
			photoScale /= 1.2;
			if (photoScale>maxZoom) photoScale=maxZoom;
			if (photoScale<minZoom) photoScale=minZoom;
			
			photoPos.x=(int)((phW/photoScale)*x-frW/2);
			photoPos.y=(int)((phH/photoScale)*y-frH/2);

			invalidate();
		}
    }

    public void ZoomOut()
    {
		if (frame!=null)
		{            	
			float frW = frameWidth; 
			float phW = photoWidth;
			float dx=frW/2+photoPos.x;
			float x = dx/(phW/photoScale);

			float frH = frameHeight; 
			float phH = photoHeight;
			float dy=frH/2+photoPos.y;
			float y = dy/(phH/photoScale);
			

			// Multiplying shrinks the photo, clamped to maxZoom.
			photoScale *= 1.2;
			if (photoScale>maxZoom) photoScale=maxZoom;
			if (photoScale<minZoom) photoScale=minZoom;
			
			photoPos.x=(int)((phW/photoScale)*x-frW/2);
			photoPos.y=(int)((phH/photoScale)*y-frH/2);

			invalidate();
		}
    }
	public void Clear() {
		if (photo!=null) 
			photo=null;
		if (frame!=null) 
			frame=null;
		System.gc();
	}
	
	/**
	 * Does nothing.
	 */
	public void ClearFrame() {
	}

	/**
	 * Takes effect on the next redraw, which this call does not request.
	 */
	public void SetFrameOpa(int iOpa) {
		alpha=iOpa;
	}

	/**
	 * Only the photo gets this filter, replacing one set by ApplyEffect; the view is not
	 * invalidated.
	 */
	public void setSatur(float f) {
		saturation=f;
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(f);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
		if (photo!=null) 
			photo.setColorFilter(colorFilter);

	}
		
	/**
	 * Pass 0 is the on-screen preview; above 0 the frame is fully opaque, and at 2 or more strokes
	 * are left out. The same buffer is returned each time and is overwritten by the next call.
	 */
	protected Bitmap render(int pass) {
		if (frame!=null && frameToRender!=null)
		{
					
			frameToRender.eraseColor(backClr);

			Canvas c = new Canvas(frameToRender);
			
			if (frame!=null)
			{	
				if (pass>0)alpha=255;
				frame.setAlpha(alpha);
				frame.setBounds(new Rect(0, 0, frameWidth, frameHeight));
				frame.draw(c);
			}
			
			// Rotation about frame point (250,250) applies only to the photo; it is undone before
			// strokes are drawn.
			c.rotate(photoAngle, 250, 250);
			if (photo!=null)
			{
				// Photo 1000 wide at scale 2 with pos.x 300 spans frame x -300 to 200.
				photo.setBounds(new Rect(-photoPos.x, -photoPos.y, 
						-photoPos.x+(int)(photoWidth/photoScale),
						-photoPos.y+(int)(photoHeight/photoScale)));
				
				photo.draw(c);
			}
			c.rotate(-photoAngle, 250, 250);
			if (pass<2)CurvesDrawer.Render(c);
			
		}
		return frameToRender;
	}
	
	/**
	 * The mirrored copy is a new drawable, so any filter from ApplyEffect is not carried over; the
	 * size is unchanged.
	 */
	void flip()
	{
		if (frame!=null)
		{
			Matrix matrix = new Matrix();
	        matrix.preScale(-1.0f, 1.0f);
	        // Create a horizontally mirrored copy of the frame bitmap
	        Bitmap flip = frame.getBitmap();
	        Bitmap bm2 = Bitmap.createBitmap(flip, 0, 0, flip.getWidth(), flip.getHeight(), matrix, false);
	        bm2.setDensity(DisplayMetrics.DENSITY_DEFAULT);
	        frame = new BitmapDrawable(bm2);
	      
	        invalidate();
		}
	}
	
	void flipVertical()
	{		
		if (frame!=null)
		{
			Matrix matrix = new Matrix();
	        matrix.preScale(1.0f, -1.0f);
	        // Create a vertically mirrored copy of the frame bitmap
	        Bitmap flip = frame.getBitmap();
	        Bitmap bm2 = Bitmap.createBitmap(flip, 0, 0, flip.getWidth(), flip.getHeight(), matrix, false);
	        bm2.setDensity(DisplayMetrics.DENSITY_DEFAULT);
	        frame = new BitmapDrawable(bm2);
	      
	        invalidate();
		}
	}
	
	public int GetAngle() 	{
		return (int) photoAngle;
	}
	
	/**
	 * Sets an absolute angle in degrees; GetAngle truncates it back to an int.
	 */
	public void Rotate(int a)
	{
		photoAngle=a;
		invalidate();
	}
	
	private Point Rotate(int x, int y, float a)
	{
		Point p = new Point();
		// The vector is rotated by -a degrees.
		p.x=(int) (x*Math.cos(Math.toRadians(a))+y*Math.sin(Math.toRadians(a)));
		p.y=(int) (y*Math.cos(Math.toRadians(a))-x*Math.sin(Math.toRadians(a)));
		return p;
	}
	    	
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		if (!bDrawMode)
		{
			// Every event goes to the pinch detector first; a two-finger pinch in progress is not
			// used for dragging.
			mScaleDetector.onTouchEvent(event);
			if (mScaleDetector.isInProgress() && event.getPointerCount()==2)
			    return false;
			
			// getAction is compared unmasked, so extra-pointer down and up events reach the
			// default branch.
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN: // нажатие
				stX = (int) event.getX();
				stY = (int) event.getY();
	            break;
			case MotionEvent.ACTION_UP: // отпускание
				alpha=200;
				stX = (int) event.getX();
				stY = (int) event.getY();
	            return false;
			case MotionEvent.ACTION_MOVE: // движение
	            break;
	        default:
			alpha=200;
			    return false;
			}// switch

			if (!mScaleDetector.isInProgress() )
			{
				int dx = (int) (event.getX() - stX);
				int dy = (int) (event.getY() - stY);
				
				// drag in the photo's rotated coordinate system
				Point p2 = Rotate(dx, dy, photoAngle);
				// Subtracting moves the photo with the finger: dx 10 at angle 0 lowers pos.x by
				// 10, so the photo's left edge shifts right by 10 frame pixels, shown as
				// 10*frameScale on screen.
				photoPos.x = photoPos.x - p2.x;
				photoPos.y = photoPos.y - p2.y;
				stX = (int) event.getX();
				stY = (int) event.getY();
				invalidate();
			}
			else
			{
				// During a pinch only the anchor moves, so the first drag after it does not jump.
				stX = (int) event.getX();
				stY = (int) event.getY();
				
			}
			return true;
		}else //draw mode
		{
			
	        // Raw view coordinates are passed to CurvesDrawer, which already holds the frame scale
	        // and offset.
	        float x = event.getX();
	        float y = event.getY();

	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	CurvesDrawer.touch_start(x, y);
	                invalidate();
	                break;
	            case MotionEvent.ACTION_MOVE:
	            	CurvesDrawer.touch_move(x, y);
	                invalidate();
	                break;
	            case MotionEvent.ACTION_UP:
	            	CurvesDrawer.touch_up();
	                invalidate();
	                break;
	        }
	        return true;			
		}
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		Bitmap pp=render(0);
		if (pp!=null && frame!=null)
		{
			rect1.set(0, 0, pp.getWidth(), pp.getHeight());
			// Stretches the whole buffer into the fitted rectangle, using the same scale and
			// offset given to CurvesDrawer.
			rect2.set((int)frameOffset.x, (int)frameOffset.y, (int)frameOffset.x+(int)(frameWidth*frameScale), (int)frameOffset.y+(int)(frameHeight*frameScale));
			c.drawBitmap(pp, rect1, rect2, paint1);
		}
	}
}
