package lazy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.britevio.hairstyle.OverlayImageView;

/**
 * Decodes asset thumbnails off the UI thread. The view is told which asset it now shows before
 * the decode starts, so a thumbnail that arrives for a row the view no longer holds is dropped.
 */
public class ImageLoader {
	private Context context;
	private ExecutorService executorService = Executors.newFixedThreadPool(5);

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void DisplayImage(final String asset, final Activity activity,
			final OverlayImageView imageView) {
		final Uri uri = Uri.parse("file:///android_asset/" + asset);
		imageView.setImgUri(uri);
		imageView.setImageBitmap(null);
		executorService.submit(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream is = context.getAssets().open(asset);
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
				}
				final Bitmap result = bitmap;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						imageView.setImage(uri, result);
					}
				});
			}
		});
	}
}
