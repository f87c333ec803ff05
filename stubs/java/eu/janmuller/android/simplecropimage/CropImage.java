/*
 * onCreate decodes the picture into bitmap and lays CropView above the OK and Cancel buttons;
 * CropView keeps crop in picture pixels, and save cuts exactly that Rect out of bitmap and
 * overwrites the same file with it.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Working replacement (stubs/) for the image-cropping library's activity, which no registry
 * serves. It shows the picture at "image-path"; the user drags out the crop rectangle on it, free
 * in shape (the callers ask for aspectX and aspectY 0). OK writes exactly those pixels back to
 * "image-path", as PNG so that none change, and returns RESULT_OK with "image-path"; Cancel or
 * Back returns RESULT_CANCELED.
 */
public class CropImage extends Activity {
	public static final String IMAGE_PATH = "image-path";

	private String path;
	private Bitmap bitmap;
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		path = getIntent().getStringExtra(IMAGE_PATH);
		bitmap = BitmapFactory.decodeFile(path);
		// A file that cannot be decoded finishes with no result set, which the caller receives as
		// RESULT_CANCELED; a failed write in save ends the same way.
		if (bitmap == null) {
			finish();
			return;
		}
		cropView = new CropView(this);

		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons);
		setContentView(root);
	}

	private void save() {
		Rect crop = cropView.crop;
		Bitmap cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
		try {
			FileOutputStream out = new FileOutputStream(path);
			cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			finish();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
		finish();
	}

	/**
	 * Shows the picture fitted and centred, and the crop rectangle, in picture pixels, over it. A
	 * drag spans the rectangle from where it starts to where it is.
	 */
	private class CropView extends View {
		private Rect crop = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		private float startX, startY;
		private Paint border = new Paint();
		private Paint shade = new Paint();

		CropView(Context context) {
			super(context);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(3);
			border.setColor(Color.YELLOW);
			shade.setColor(0x99000000);
		}

		private float scale() {
			return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
		}

		private float left() {
			return (getWidth() - bitmap.getWidth() * scale()) / 2;
		}

		private float top() {
			return (getHeight() - bitmap.getHeight() * scale()) / 2;
		}

		private float toPictureX(float x) {
			return Math.max(0, Math.min(bitmap.getWidth(), (x - left()) / scale()));
		}

		private float toPictureY(float y) {
			return Math.max(0, Math.min(bitmap.getHeight(), (y - top()) / scale()));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = toPictureX(event.getX());
			float y = toPictureY(event.getY());
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startX = x;
				startY = y;
			} else {
				Rect r = new Rect(Math.round(Math.min(startX, x)), Math.round(Math.min(startY, y)),
						Math.round(Math.max(startX, x)), Math.round(Math.max(startY, y)));
				if (!r.isEmpty()) {
					crop = r;
					invalidate();
				}
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float s = scale();
			float l = left();
			float t = top();
			canvas.drawBitmap(bitmap, null, new RectF(l, t, l + bitmap.getWidth() * s, t + bitmap.getHeight() * s), null);
			RectF c = new RectF(l + crop.left * s, t + crop.top * s, l + crop.right * s, t + crop.bottom * s);
			canvas.drawRect(0, 0, getWidth(), c.top, shade);
			canvas.drawRect(0, c.bottom, getWidth(), getHeight(), shade);
			canvas.drawRect(0, c.top, c.left, c.bottom, shade);
			canvas.drawRect(c.right, c.top, getWidth(), c.bottom, shade);
			canvas.drawRect(c, border);
		}
	}
}
