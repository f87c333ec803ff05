/*
 * Image tile that paints a dark gray background behind its bitmap and can overlay two shared badge
 * bitmaps: a download mark when checked, and a scaled new mark in the top-right corner. A bitmap
 * is accepted only for the URI last set with setImgUri.
 */
package ru.britevio.hairstyle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OverlayImageView extends ImageView{
	private Uri _imgUri;
	/**
	 * Shared by every instance and decoded once by Init; onDraw skips a badge that is still null.
	 */
	private static Bitmap downloadBadge=null;
	private static Bitmap newBadge=null;
	private boolean _onflag=false;
	private boolean _new=false;
	private int sizeq=100;
	

	public OverlayImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public static void Init(Context _con)
	{
		if(downloadBadge==null)
		downloadBadge=BitmapFactory.decodeResource(_con.getResources(), R.drawable.download);
		
		if(newBadge==null)
		newBadge=BitmapFactory.decodeResource(_con.getResources(), R.drawable.new1);
		
	}
	
	public void setImgUri(Uri imgUri)
	{
		_imgUri=imgUri;
	}
	
	public void setImage(Uri imgUri,Bitmap bm){
		// A bitmap for any other URI is dropped, so a load that finishes after setImgUri switched
		// to another URI does not overwrite the tile.
		if (imgUri.equals(_imgUri)){
			super.setImageBitmap(bm);
		}
	}
	public void setCheckedFlag(boolean checked){
		_onflag=checked;
		invalidate();
	}
	
	public void setNewFlag(boolean _new_){
		_new=_new_;
		invalidate();
	}

	public void setRate(int _rate_){
	}
	
	public boolean isChecked() {
		return _onflag;
	}
	
	public void setSize(int nWhide)
	{
		sizeq=nWhide;
	}
	
	@Override 
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(30, 30, 30));
		// The new badge is scaled into a square one fifth of sizeq wide: with the default 100 it
		// fills (80,0) to (100,20).
		int size=sizeq/5;
		super.onDraw(canvas);
		if (_onflag && downloadBadge!=null){
			canvas.drawBitmap(downloadBadge,10,10, null);
		}
		if(_new && newBadge!=null)
		{
			Rect rt=new Rect(sizeq-size,0,sizeq,size);
			canvas.drawBitmap(newBadge,null,rt,null);
		}
	}

}
