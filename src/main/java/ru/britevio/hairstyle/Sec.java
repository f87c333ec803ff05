/*
 * Runs the hairstyle try-on screen. A photo comes from the launching intent, the camera or the
 * gallery, is cropped, and is shown under a style image picked from a five-category grid; the
 * result can then be zoomed, rotated, flipped, desaturated or given an effect, and saved or shared
 * as a JPEG. A style click goes through styleClickListener, which asks FileChecker whether the png
 * must be fetched and, if so, runs DownloadFile against one of two hosts; it ends in returnResult,
 * which loads the png into the shared Draw2d and starts FaceFinder to place it on a detected face.
 * The Draw2d view, the photo URI and the last style number and category are static, so they
 * survive activity recreation; onStart attaches the view to this activity's layout and onStop
 * detaches it. Screens are pages of a LioneViewFlipper, and the back key maps each page id to the
 * step that leads back.
 */
package ru.britevio.hairstyle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eu.janmuller.android.simplecropimage.CropImage;

import interfaces.ICommandDoneCallback;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lazy.LazyAdapter;

import tools.GAnalyticsHelper;
import tools.StreamCopier;

import ui.LioneViewFlipper;

import com.viewpagerindicator.TitlePageIndicator;

/**
 * Receives the media scanner callbacks that register each saved JPEG with the gallery. The parent
 * class supplies the isAdsRemoved flag and the updateOwned hook overridden at the end.
 */
public class Sec extends BillingV3Activity implements MediaScannerConnection.MediaScannerConnectionClient {

	/**
	 * One Draw2d for the whole process. onCreate builds it only while it is null, so a recreated
	 * activity reuses the same view with whatever photo, style and angle it holds. Because it
	 * outlives each activity, it is attached in onStart and removed in onStop.
	 */
	public static Draw2d mImageView;
	public static Bitmap bmpForDraw;
	/**
	 * Tab titles, written by onCreate in the same order as the five pager pages: mens, blonde,
	 * brunette, red, black.
	 */
	public static final String[] CONTENT = new String[5];
	/**
	 * Request codes for startActivityForResult. onActivityResult sends both the camera and the
	 * gallery results on to the crop step, and the crop itself comes back as 100.
	 */
	private static final int PICK_FROM_CAMERA = 1;

	  private static final int PICK_FROM_FILE = 3;
	/**
	 * A new connection is created for each save. The path in fileToAddGal is read by
	 * onMediaScannerConnected, which runs only after connect() completes, and it is cleared once
	 * the scan is requested.
	 */
	private MediaScannerConnection conn;
	private String fileToAddGal = null;
	private LioneViewFlipper flipper;
	private Dialog paletteDialog = null;
	private Dialog effectsDialog = null;
	private Dialog helpDialog = null;
	private AlertDialog exitDialog = null;
	/**
	 * Views of the saturation dialog, replaced each time that dialog opens. They stay null until
	 * it has been opened once, which is why colorSeekListner checks seekSaturation and ivNew
	 * before using them.
	 */
	private SeekBar seekSaturation = null;
	private ImageView ivNew = null;
	/**
	 * Drawable and bitmap of the style preview asset. The seek listener filters the drawable and
	 * redraws it onto fresh copies of the bitmap.
	 */
	private BitmapDrawable hsv_preview = null;
	private Bitmap hsv_preview_bmp = null;

	private Intent getContentIntent = null;

	/**
	 * URI of the current photo, taken from the launch intent's EXTRA_STREAM or from a crop result.
	 * returnResult decodes a photo and runs face detection only when this is non-null.
	 */
	public static Uri mImageCaptureUri = null;

	private AdView rootAdView = null;

	/**
	 * Created only when ads are not removed, so chooseFrame checks it for null before use. It
	 * reloads after each close, so the next style change can show it again.
	 */
	private InterstitialAd interstitial;
	// Кнопка переключения на меню выбора картинок
	private Button next;
	private Button effectsBtn;
	private Button autoBtn;

	private Button back;
	// Кнопка выбора фрейма

	private Button chooseFrame;

	private Button saveBtn;
	private Button sendBtn;
	private Button quitBntn;

	private Button zoomIn;
	private Button zoomOut;

	private Button rateBtn;

	// Анимация для flipper-а
	private Animation flip_in_from_left;
	private Animation flip_in_from_right;
	private Animation flip_out_to_left;
	private Animation flip_out_to_right;

	// Полоса прокрутки для FlipperView первого экрана
	private SeekBar seekBar;

	// 2 кнопки для добавления картинки, взятия из галереи и с камеры.
	private Button buttonCamera;
	private Button buttonGallery;

	private RelativeLayout mainLayout;

	/**
	 * Created in onCreate because the DownloadFile constructor attaches its cancel listener to it.
	 * onPostExecute only hides it so the same dialog is reused, and onDestroy dismisses it.
	 */
	private ProgressDialog mDownloadProgressDialog;
	/**
	 * Spinner shown during face detection, built lazily by FaceFinder.onPreExecute and reused
	 * afterwards.
	 */
	private ProgressDialog mFaceFinderProgressDialog;

	/**
	 * 1-based number (as in hfN.png) and category of the last style applied by returnResult. The
	 * saturation dialog uses them to open the matching preview asset, and being static they
	 * persist across activity instances.
	 */
	static private int curPicNum = 1;
	static private int curPicType = 1;

	/**
	 * Обработчик перехода к экрану просмотра результата
	 */
	View.OnClickListener showPreviewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Logs the preview event, then moves one page on. flipNext re-renders the preview
			// image.
			Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory(getResources().getString(
							R.string.ga_event_category_user_behavior))
					.setAction(
							getResources().getString(
									R.string.ga_event_action_click_ads))
					.setLabel(
							getResources().getString(
									R.string.ga_event_label_go_preview))
					.build());

			flipNext();
		}

	};

	/**
	 * Обработчик возврата к предыдущему экрану
	 */
	View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			flipPrevious();
		}

	};

	/************************************************************************************/
	/***************************** Листенер для flipper-а ******************************/
	/***********************************************************************************/
	public void flipNext() {
		// Advances the flipper with the right-to-left animation pair. When the layout contains
		// previewImgView, it gets a fresh render of the composed image, so the preview matches the
		// current frame, style and adjustments.
		flipper.setInAnimation(flip_in_from_right);
		flipper.setOutAnimation(flip_out_to_left);
		flipper.showNext();
		ImageViewTouch iv = (ImageViewTouch) findViewById(R.id.previewImgView);
		if (iv != null) {
			iv.setImageBitmap(mImageView.render(1));
		}
	}

	public void flipPrevious() {
		// Reverse of flipNext, using the left-to-right pair. The back key also calls it on
		// layout_4.
		flipper.setInAnimation(flip_in_from_left);
		flipper.setOutAnimation(flip_out_to_right);
		flipper.showPrevious();
		mImageView.SetFrameOpa(200);

	}

	/************************************************************************************/
	/*********************** Листенер для GridView, выбор причёски ***********************/
	/************************************************************************************/

	/**
	 * Номер выбраного фрейма, хранятся фреймы с нуля
	 */
	private int selected = 1;
	/*
	 * Тип фрейма (категория причёски)
	 */
	private int type = 1;
	/**
	 * Turns a grid click into a style file. The item id is read as the category, which picks the
	 * subfolder and the style count, and the position counts down from the highest file number. A
	 * file already on storage goes straight to returnResult; otherwise DownloadFile fetches it
	 * first.
	 */
	AdapterView.OnItemClickListener styleClickListener = new AdapterView.OnItemClickListener() {

		/*
		 * Обработчик нажатия: проверка кэша и загрузка выбранного стиля
		 */
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			int max_nu = 0;
			// Writes the shared type field that returnResult and the DownloadFile path depend on.
			// Ids outside 1..5 fall into the Blonde default.
			type = (int) id;
			String subDir;
			switch (type) {
			case 1:
				subDir = "Black";
				// Style counts come from integer resources, the same ones onCreate passes to each
				// LazyAdapter.
				max_nu = getResources().getInteger(R.integer.new_black_max);
				break;
			case 2:
				subDir = "Blonde";
				max_nu = getResources().getInteger(R.integer.new_blonde_max);
				break;
			case 3:
				subDir = "Brunette";
				max_nu = getResources()
						.getInteger(R.integer.new_brunette_max);
				break;
			case 4:
				subDir = "Red";
				max_nu = getResources().getInteger(R.integer.new_red_max);
				break;
			case 5:
				subDir = "Mens";
				max_nu = getResources().getInteger(R.integer.new_mens_max);
				break;

			default:
				subDir = "Blonde";
				max_nu = getResources().getInteger(R.integer.new_blonde_max);
				break;
			}

			// The grid order is reversed. With max_nu 20, position 0 gives hf20.png and selected
			// 19, and position 19 gives hf1.png and selected 0; returnResult rebuilds the name as
			// selected + 1.
			selected = max_nu - position - 1;

			File styleFile = new File(Environment.getExternalStorageDirectory()
					+ File.separator + getString(R.string.folder_name)
					+ File.separator + "Downloads" + File.separator + subDir
					+ File.separator, "hf" + (max_nu - position) + ".png");
			// A true result means the file has to be fetched. False reuses the copy already in the
			// category folder.
			boolean mustDownload = FileChecker.CheckFile(type, styleFile);

			if (mustDownload) {
				DownloadFile downloadFile = new DownloadFile(type);
				// The same file name is appended to the server path of the category chosen in the
				// DownloadFile constructor.
				downloadFile.execute(new String[] { "hf"
						+ (max_nu - position) + ".png" });
			} else {
				returnResult();
			}
		}

	};

	public boolean isOnline() {
		// getActiveNetworkInfo returns null when no network is active, which counts as offline
		// here.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected())
			return true;
		else
			return false;
	}

	/**
	 * Загрузка файла стиля с сервера
	 */
	public class DownloadFile extends AsyncTask<String, Integer, String> {

		/**
		 * Two hosts read from resources. doInBackground removes a host after it fails, so later
		 * tries pick only among those left.
		 */
		private List<String> hosts = new ArrayList<String>();
		/**
		 * Cleared on the UI thread by onCancelled or by the dialog's cancel listener, and read by
		 * the copy loop on the worker thread, hence volatile.
		 */
		private volatile boolean running = true;
		private String path = null;
		/**
		 * Index of the host picked by the latest TryDownload, kept so a failure can remove exactly
		 * that host.
		 */
		private int lastServ;
		@Override
		protected void onCancelled() {
			running = false;
		}

		/**
		 * Also writes the outer type field, so returnResult reads the category of this download.
		 * The server path defaults to the blonde path for ids outside 1..5.
		 */
		public DownloadFile(int ty) {
			type = ty;

			hosts.add(getString(R.string.host_1));
			hosts.add(getString(R.string.host_2));

			path = getString(R.string.blonde_download_path);

			switch (ty) {
			case 1:
				path = getString(R.string.black_download_path);
				break;
			case 2:
				path = getString(R.string.blonde_download_path);
				break;
			case 3:
				path = getString(R.string.brunette_download_path);
				break;
			case 4:
				path = getString(R.string.red_download_path);
				break;
			case 5:
				path = getString(R.string.mens_download_path);
				break;
			default:
				break;
			}

			// Registered on the shared dialog made in onCreate, so that dialog must exist before
			// any task is built. Each new task replaces the listener, so a cancel reaches the
			// latest task.
			mDownloadProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							DownloadFile.this.cancel(true);
							running = false;
						}
					});

		}
		
		private boolean TryDownload(String name) throws Exception {
			// Random host index: with two hosts, Math.random()*2 truncates to 0 or 1. With one
			// host it is 0, and with none, hosts.get throws, which doInBackground turns into a
			// failure.
			lastServ = (int) (Math.random()*hosts.size());
			URL url1 = new URL(hosts.get(lastServ) + path + name);

			Log.d("DOWNLOADING", hosts.get(lastServ) + path + name);
			URLConnection conexion;

			// This first connection only supplies the content length; openStream below opens a
			// second one for the body. Any network or file error propagates to doInBackground,
			// which then tries another host.
			conexion = url1.openConnection();
			conexion.connect();

			// getContentLength returns -1 when the server sends no length. onProgressUpdate then
			// computes a max of 0.
			int lenghtOfFile = conexion.getContentLength();
			InputStream input = new BufferedInputStream(url1.openStream());
			OutputStream output = null;
			File file;
			try {

				String subDir;
				switch (type) {
				case 1:
					subDir = "Black";
					break;
				case 2:
					subDir = "Blonde";
					break;
				case 3:
					subDir = "Brunette";
					break;
				case 4:
					subDir = "Red";
					break;
				case 5:
					subDir = "Mens";
					break;

				default:
					subDir = "Blonde";
					break;
				}

				File path = new File(Environment.getExternalStorageDirectory()
						+ File.separator + getString(R.string.folder_name)
						+ File.separator + "Downloads" + File.separator + subDir
						+ File.separator);
				// Creates the category folder and a .nomedia marker, so the media scanner leaves
				// the style images out of the gallery.
				path.mkdirs();

				File nomedia = new File(path, ".nomedia");
				if (!nomedia.exists()) {
					nomedia.createNewFile();
				}

				file = new File(path, name);

				output = new FileOutputStream(file);

				byte data[] = new byte[1024];
				long total = 0;
				int count;
				// running is checked after each read of up to 1024 bytes, so a cancel stops the
				// copy before the next write.
				while ((count = input.read(data)) != -1) {
					if (!running) {
						break;
					}
					total += count;
					// Reports the bytes received so far and the total length. onProgressUpdate
					// converts both to kilobytes.
					publishProgress((int) total, lenghtOfFile);
					output.write(data, 0, count);
				}
				output.flush();
			} finally {
				// Closed on a failed read or write too, so each retry starts with no stream left open.
				if (output != null) {
					output.close();
				}
				input.close();
			}

			// A cancelled download deletes its partial png instead of leaving it in the category
			// folder.
			if (!running && file.exists()) {
				file.delete();
			}

			// True means the whole body was written; false means the copy stopped on cancel.
			return running;

		}

		@Override
		protected String doInBackground(String... names) {
			Log.d("DOWNLOADING", "START");
			boolean ok = false;

			String name = names[0];
			if (isOnline()) {
				// Retries until one host works, and each exception removes the host just used.
				// After two failures the list is empty, the next TryDownload throws from
				// hosts.get, and that catch returns fail.
				while (true) {
					try {
						ok = TryDownload(name);
						break;
					}
					catch (Exception e) {
						if(hosts.size()>0) {
							hosts.remove(lastServ);
							continue;
						}
						else {
							return "fail";
						}
					}
				}
				
			} else {
				return "fail";
			}			

			// Reached only after TryDownload returned, so ok tells a finished file apart from a
			// stopped one.
			return (ok ? null : "cancel");
		}

		@Override
		protected void onPreExecute() {

			if (mDownloadProgressDialog != null) {
				mDownloadProgressDialog.show();
				mDownloadProgressDialog.setProgress(0);

			} else {
				mDownloadProgressDialog = new ProgressDialog(Sec.this);
				mDownloadProgressDialog.setMessage(getString(R.string.downloading));
				mDownloadProgressDialog.setIndeterminate(false);
				mDownloadProgressDialog.setMax(100);
				mDownloadProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mDownloadProgressDialog.setCancelable(true);
				mDownloadProgressDialog.show();
				mDownloadProgressDialog.setProgress(0);
			}

			Log.d("DOWNLOADING", "PREEXEC");
		}

		@Override
		protected void onProgressUpdate(Integer... args) {

			if (mDownloadProgressDialog == null) {

				mDownloadProgressDialog = new ProgressDialog(Sec.this);
				mDownloadProgressDialog.setMessage(getString(R.string.downloading));
				mDownloadProgressDialog.setIndeterminate(false);
				mDownloadProgressDialog.setMax(100);
				mDownloadProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mDownloadProgressDialog.setCancelable(true);

			}

			if (!mDownloadProgressDialog.isShowing()) {
				mDownloadProgressDialog.show();
			}

			if (mDownloadProgressDialog != null) {
				mDownloadProgressDialog.setMax((int) (args[1] / 1024f));
				mDownloadProgressDialog.setProgress((int) (args[0] / 1024f));
			}
		}

		@Override
		protected void onPostExecute(String res) {

			if (mDownloadProgressDialog != null) {
				mDownloadProgressDialog.hide();
			}

			if (res == null) {
				returnResult();
			} else if (res == "fail") {
				Toast.makeText(getApplicationContext(),
						getString(R.string.net_error), Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	/**
	 * Live preview for the saturation dialog, using saturation = level * 2 / 100. The 50 set when
	 * the dialog opens gives 1.0, the unchanged image; 0 gives a grey image, and each step adds
	 * 0.02.
	 */
	SeekBar.OnSeekBarChangeListener colorSeekListner = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			if (seekSaturation != null && ivNew != null) {
				int level = seekSaturation.getProgress();
				hsv_preview.clearColorFilter();
				ColorMatrix scaleMatrix = new ColorMatrix();

				scaleMatrix.setSaturation(level * 2.f / 100.f);

				ColorMatrixColorFilter filterLo = new ColorMatrixColorFilter(
						scaleMatrix);

				hsv_preview.setColorFilter(filterLo);

				// Draws onto a mutable copy, so hsv_preview_bmp stays unfiltered for the next
				// change. The drawable is scaled into a 200 by 200 area at the copy's top-left.
				Bitmap bm = hsv_preview_bmp.copy(Bitmap.Config.ARGB_8888, true);
				Canvas c = new Canvas(bm);
				hsv_preview.setBounds(new Rect(0, 0, 200, 200));
				hsv_preview.draw(c);
				ivNew.setImageBitmap(bm);

			}

		}

	};

	/**
	 * Завершаем действие
	 */
	private void returnResult() {
		// Moves to the editing page and applies the style chosen in styleClickListener, rebuilding
		// its path from type and selected; for example, type 4 with selected 6 gives Red/hf7.png.
		// inScaled false keeps the png at its stored pixel size.
		flipper.setInAnimation(flip_in_from_right);
		flipper.setOutAnimation(flip_out_to_left);
		flipper.showNext();

		int id = selected;

		String subDir;
		switch (type) {
		case 1:
			subDir = "Black";
			break;
		case 2:
			subDir = "Blonde";
			break;
		case 3:
			subDir = "Brunette";
			break;
		case 4:
			subDir = "Red";
			break;
		case 5:
			subDir = "Mens";
			break;

		default:
			subDir = "Blonde";
			break;
		}

		BitmapFactory.Options opp = new BitmapFactory.Options();
		opp.inScaled = false;
		String path = Environment.getExternalStorageDirectory()
				+ File.separator + getString(R.string.folder_name)
				+ File.separator + "Downloads" + File.separator + subDir
				+ File.separator + "hf" + (id + 1) + ".png";

		// Hands the category and path of the style being applied to FileChecker, the same helper
		// styleClickListener asks before downloading.
		FileChecker.PushFile(type, path);

		// When a photo is present, it is decoded again at reduced size and set as the frame.
		// FaceFinder then searches it for a face off the UI thread and reapplies the style when
		// done.
		if (mImageCaptureUri != null) {
			Bitmap photo = decodeFile(mImageCaptureUri);

			mImageView.SetFrame(photo);

			FaceFinder ff = new FaceFinder(photo,
					BitmapFactory.decodeFile(path, opp));
			ff.execute(new String[] { "" });

		}

		// Sets the style right away, so it shows while face detection is still running and also
		// when there is no photo.
		mImageView.SetBitmap(BitmapFactory.decodeFile(path, opp));

		// Stored for the saturation preview and for the analytics label; for example, type 2 with
		// number 7 gives the label 2_7.
		curPicNum = id + 1;
		curPicType = type;
		Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
		t.send(new HitBuilders.EventBuilder()
				.setCategory(
						Sec.this.getResources().getString(
								R.string.ga_event_category_systemr))
				.setAction(
						Sec.this.getResources().getString(
								R.string.ga_event_action_choose_style))
				.setLabel(""+curPicType+"_"+curPicNum)
				.build());
		
	}

	private void openMarketLink(String url) {
		Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browseIntent);
	}

	/**
	 * Shows the tips dialog once. The first call finds help at 0, stores 1 and carries on; each
	 * later call returns early. FaceFinder.onPostExecute calls it, so the tips appear after the
	 * first style has been placed.
	 */
	public void ShowHelp() {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		int help = mPrefs.getInt("help", 0); // 0 is the default value
		if (help == 0) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putInt("help", 1);
			ed.commit();
		} else {
			return;
		}

		helpDialog = new Dialog(this);
		helpDialog.setContentView(R.layout.help_layout);
		helpDialog.setCancelable(true);
		helpDialog.setTitle(R.string.tips);

		Button okBtn = (Button) helpDialog.findViewById(R.id.button1);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				helpDialog.hide();
			}
		});

		helpDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or the window feature request
		// fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.work_layout_container);

		super.onCreate(savedInstanceState);

		Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();

		t.setScreenName(Sec.this.getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());

		LayoutInflater inflater = LayoutInflater.from(this);

		rootAdView = (AdView) findViewById(R.id.rootAdView);

		// The banner is hidden when ads were removed, and updateOwned repeats this check later.
		if (isAdsRemoved) {
			rootAdView.setVisibility(View.GONE);
		} else {
			AdRequest adRequest = new AdRequest.Builder().build();
			rootAdView.loadAd(adRequest);
		}
		
		if (!isAdsRemoved) {
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(getResources().getString(
					R.string.intersitial_unit_id));

			AdRequest adRequest = new AdRequest.Builder().build();

			interstitial.loadAd(adRequest);

			interstitial.setAdListener(new AdListener() {

				// Loads a fresh ad after each close, so chooseFrame can show another one later.
				@Override
				public void onAdClosed() {
					AdRequest adRequest = new AdRequest.Builder().build();
					interstitial.loadAd(adRequest);

				}
			});
		}

		CONTENT[0] = getString(R.string.mens_tab);
		CONTENT[1] = getString(R.string.blonde_tab);
		CONTENT[2] = getString(R.string.brunette_tab);
		CONTENT[3] = getString(R.string.red_tab);
		CONTENT[4] = getString(R.string.black_tab);

		mDownloadProgressDialog = new ProgressDialog(Sec.this);
		mDownloadProgressDialog.setMessage(getString(R.string.downloading));
		mDownloadProgressDialog.setIndeterminate(false);
		mDownloadProgressDialog.setMax(100);
		mDownloadProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDownloadProgressDialog.setCancelable(true);

		// A photo shared into the app arrives as EXTRA_STREAM and becomes the current photo before
		// any style is picked.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mImageCaptureUri = (Uri) extras.get(Intent.EXTRA_STREAM);
		}

		flipper = (LioneViewFlipper) findViewById(R.id.viewFlipper1);

		List<View> pages = new ArrayList<View>();

		// Five grid pages, each with a LazyAdapter given a category id and that category's style
		// count. The page order mens, blonde, brunette, red, black matches CONTENT, and the ids
		// passed are 5, 2, 3, 4, 1, the same numbering that styleClickListener and DownloadFile
		// switch on.
		View page = inflater.inflate(R.layout.choose_frame, null);
		GridView gridview = (GridView) page.findViewById(R.id.gridview);
		gridview.setAdapter(new LazyAdapter(this, this, 5, getResources()
				.getInteger(R.integer.new_mens_max)));
		
		gridview.setOnItemClickListener(styleClickListener);
		pages.add(page);

		page = inflater.inflate(R.layout.choose_frame, null);
		gridview = (GridView) page.findViewById(R.id.gridview);
		gridview.setAdapter(new LazyAdapter(this, this, 2, getResources()
				.getInteger(R.integer.new_blonde_max)));
		gridview.setOnItemClickListener(styleClickListener);
		pages.add(page);

		page = inflater.inflate(R.layout.choose_frame, null);
		gridview = (GridView) page.findViewById(R.id.gridview);
		gridview.setAdapter(new LazyAdapter(this, this, 3, getResources()
				.getInteger(R.integer.new_brunette_max)));
		gridview.setOnItemClickListener(styleClickListener);
		pages.add(page);

		page = inflater.inflate(R.layout.choose_frame, null);
		gridview = (GridView) page.findViewById(R.id.gridview);
		gridview.setAdapter(new LazyAdapter(this, this, 4, getResources()
				.getInteger(R.integer.new_red_max)));
		gridview.setOnItemClickListener(styleClickListener);
		pages.add(page);

		page = inflater.inflate(R.layout.choose_frame, null);
		gridview = (GridView) page.findViewById(R.id.gridview);
		gridview.setAdapter(new LazyAdapter(this, this, 1, getResources()
				.getInteger(R.integer.new_black_max)));
		gridview.setOnItemClickListener(styleClickListener);
		pages.add(page);

		SamplePagerAdapter pagerAdapter = new SamplePagerAdapter(pages);
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);

		// Bind the viewPager to the TitlePageIndicator.
		viewPager.setCurrentItem(1);

		TitlePageIndicator mTitleIndicator;
		mTitleIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		// The indicator and the pager both start on index 1, the blonde page.
		mTitleIndicator.setViewPager(viewPager);
		mTitleIndicator.setCurrentItem(1);

		// Инициализация кнопок, обработчиков, анимации flipper-а.
		// Основная кнопка переключения фрег менто внутри текущей
		// активности
		next = (Button) findViewById(R.id.show_preview_btn);
		back = (Button) findViewById(R.id.back_btn);

		// Назначение обработчиков кнопкам
		next.setOnClickListener(showPreviewListener);
		back.setOnClickListener(backListener);

		// Загрузка анимации для flipper-а
		flip_in_from_left = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.push_in_from_left);
		flip_in_from_right = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.push_in_from_right);
		flip_out_to_left = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.push_out_to_left);
		flip_out_to_right = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.push_out_to_right);

		// Инициализация 2 кнопок для добавления картинки на первом экране
		buttonCamera = (Button) findViewById(R.id.take_photo_btn);
		buttonGallery = (Button) findViewById(R.id.open_gallery_btn);

		// Кнопка выбора стикера
		chooseFrame = (Button) findViewById(R.id.select_frame_btn);

		// Инициализация кнопки сохранения и отправки
		saveBtn = (Button) findViewById(R.id.save_btn);
		sendBtn = (Button) findViewById(R.id.send_btn);
		quitBntn = (Button) findViewById(R.id.quit_btn);

		/************************************************************************************/
		/***************************** Обработчики для SeekBar ******************************/
		/***********************************************************************************/

		/**
		 * Если SeekBar не нашелся в разметке, то это приведет к java.lang.NullPointerException
		 * этого допустить нельзя
		 */
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		if (seekBar != null) {
			// Range 0..360 with 180 as the midpoint. The listener rotates by progress - 180, so
			// 270 turns the style by 90 and 0 turns it by -180.
			seekBar.setMax(360);
			seekBar.setProgress(180);

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				int angle = 0;

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					angle = progress;

					mImageView.Rotate(angle - 180);
				}

			});
		}

		/************************************************************************************/
		/***************************** Работа с изображениями ******************************/
		/***********************************************************************************/

		// Контейнер для pattern и анализируемой картинки
		mainLayout = (RelativeLayout) findViewById(R.id.linearLayout99);
		// Сам pattern
		if (mImageView == null) {
			mImageView = new Draw2d(this);
		}

		// Ставим кнопкам назначение
		zoomIn = (Button) findViewById(R.id.zplus);

		zoomIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mImageView.ZoomIn();
			}
		});

		zoomOut = (Button) findViewById(R.id.zmin);

		zoomOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				mImageView.ZoomOut();
			}
		});

		Button rLeft = (Button) findViewById(R.id.rot_left);
		// These rotation buttons may be missing from some layouts. They step the angle by 10 from
		// GetAngle but do not move seekBar1.
		if (rLeft != null) {
			rLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mImageView.Rotate(mImageView.GetAngle() - 10);
				}
			});
		}

		Button rRight = (Button) findViewById(R.id.rot_right);
		if (rRight != null) {

			rRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mImageView.Rotate(mImageView.GetAngle() + 10);
				}
			});
		}

		Button flipBtn = (Button) findViewById(R.id.flip);
		if (flipBtn != null) {

			flipBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mImageView.flip();
					
					Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
					t.send(new HitBuilders.EventBuilder()
							.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
							.setAction(getResources().getString(R.string.ga_event_action_click_ads))
							.setLabel(getResources().getString(R.string.ga_event_label_flip))
							.build());
				}
			});
		}

		// Despite its id, this button opens the saturation dialog, which previews the asset image
		// of the last applied style.
		Button colorBtn = (Button) findViewById(R.id.flip_vert);
		if (colorBtn != null) {

			colorBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
					t.send(new HitBuilders.EventBuilder()
							.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
							.setAction(getResources().getString(R.string.ga_event_action_click_ads))
							.setLabel(getResources().getString(R.string.ga_event_label_hsv))
							.build());
					
					
					// A new dialog and new views are built on every click, and the fields are
					// overwritten, so colorSeekListner and the ok button use the views of this
					// latest dialog.
					paletteDialog = new Dialog(Sec.this);

					paletteDialog.setContentView(R.layout.hsv_preview);
					paletteDialog.setTitle(getString(R.string.saturation));
					paletteDialog.setCancelable(true);

					ivNew = (ImageView) paletteDialog
							.findViewById(R.id.imageView1);
					seekSaturation = (SeekBar) paletteDialog
							.findViewById(R.id.seekBar1);
					// 50 maps to saturation 1.0, so the preview opens unchanged.
					seekSaturation.setProgress(50);

					seekSaturation.setOnSeekBarChangeListener(colorSeekListner);

					Button okBtn = (Button) paletteDialog
							.findViewById(R.id.okBtn);
					okBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Applies the same level * 2 / 100 mapping to the Draw2d and redraws
							// it.
							mImageView.setSatur(seekSaturation.getProgress() * 2.f
									/ 100.f);
							mImageView.invalidate();

							paletteDialog.hide();
						}
					});

					Button canBtn = (Button) paletteDialog
							.findViewById(R.id.canBtn);
					canBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							paletteDialog.hide();

						}
					});

					Bitmap b = null;

					String name;

					// Asset name from the last applied style; for example, type 3 with number 12
					// gives brunette/br12.jpg. Any other type falls back to the blonde folder.
					switch (curPicType) {
					case 1:
						name = "black/bk" + (curPicNum) + ".jpg";
						break;
					case 2:
						name = "blonde/bl" + (curPicNum) + ".jpg";
						break;
					case 3:
						name = "brunette/br" + (curPicNum) + ".jpg";
						break;
					case 4:
						name = "red/rd" + (curPicNum) + ".jpg";
						break;
					case 5:
						name = "mens/mn" + (curPicNum) + ".jpg";
						break;

					default:
						name = "blonde/bl" + (curPicNum) + ".jpg";
						break;
					}

					// On any failure b stays null and the dialog still opens.
					try {
						InputStream is2 = getAssets().open(name);
						b = BitmapFactory.decodeStream(is2);
						is2.close();
					} catch (Exception e) {
					}

					hsv_preview = new BitmapDrawable(b);
					hsv_preview_bmp = b;
					// The dialog opens showing the unfiltered asset; the first slider move
					// replaces it with a filtered copy.
					ivNew.setImageBitmap(b);

					paletteDialog.show();

				}

			});
		}

		// Эффекты
		effectsBtn = (Button) findViewById(R.id.effects);

		effectsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
						.setAction(getResources().getString(R.string.ga_event_action_click_ads))
						.setLabel(getResources().getString(R.string.ga_event_label_effects))
						.build());
				
				effectsDialog = new Dialog(Sec.this);

				effectsDialog.setContentView(R.layout.effects_dialog);
				effectsDialog.setTitle(getString(R.string.eff_title));
				effectsDialog.setCancelable(true);

				// Keys shared by each effect entry and by the SimpleAdapter mapping below.
				final String NAME_KEY = "name";
				final String IMG_KEY = "img";
				final String ID_KEY = "id";

				final ListView list = (ListView) effectsDialog
						.findViewById(R.id.listView1);
				// ID_KEY is stored but never read. ApplyEffect receives the list position, so the
				// order of the entries below (clear, lomo, polar, sepia, grayscale, negative)
				// defines effect indexes 0..5.
				ArrayList<HashMap<String, Object>> effectItems = new ArrayList<HashMap<String, Object>>();

				HashMap<String, Object> hm;

				hm = new HashMap<String, Object>();

				hm.put(NAME_KEY, getString(R.string.eff_clear));
				hm.put(ID_KEY, 0);
				hm.put(IMG_KEY, R.drawable.clear);

				effectItems.add(hm);

				hm = new HashMap<String, Object>();

				hm.put(NAME_KEY, getString(R.string.eff_lomo));
				hm.put(ID_KEY, 4);
				hm.put(IMG_KEY, R.drawable.lomo);

				effectItems.add(hm);

				hm = new HashMap<String, Object>();

				hm.put(NAME_KEY, getString(R.string.eff_polar));
				hm.put(ID_KEY, 5);
				hm.put(IMG_KEY, R.drawable.polar);

				effectItems.add(hm);

				hm = new HashMap<String, Object>();

				hm.put(NAME_KEY, getString(R.string.eff_sepia));
				hm.put(ID_KEY, 1);
				hm.put(IMG_KEY, R.drawable.sepia);

				effectItems.add(hm);

				hm = new HashMap<String, Object>();

				hm.put(NAME_KEY, getString(R.string.eff_gary));
				hm.put(ID_KEY, 2);
				hm.put(IMG_KEY, R.drawable.grayscale);

				effectItems.add(hm);

				hm = new HashMap<String, Object>();

				hm.put(NAME_KEY, getString(R.string.eff_neg));
				hm.put(ID_KEY, 3);
				hm.put(IMG_KEY, R.drawable.negative);

				effectItems.add(hm);

				// Maps the name key to text1 and the drawable id to img in each list_pred row.
				SimpleAdapter adapter = new SimpleAdapter(
						getApplicationContext(), effectItems,
						R.layout.list_pred, new String[] { NAME_KEY, IMG_KEY },
						new int[] { R.id.text1, R.id.img });

				list.setAdapter(adapter);

				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> a, View v,
							int position, long id) {
						mImageView.ApplyEffect(position);
						effectsDialog.hide();
					}
				});

				effectsDialog.show();

			}

		});

		// Автоматическое позиционирование
		autoBtn = (Button) findViewById(R.id.auto);

		autoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mImageView.AutoPos();
				
				Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
						.setAction(getResources().getString(R.string.ga_event_action_click_ads))
						.setLabel(getResources().getString(R.string.ga_event_label_autopos))
						.build());
			}

		});

		// Кнопка rate
		rateBtn = (Button) findViewById(R.id.rate_btn);

		rateBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
						.setAction(getResources().getString(R.string.ga_event_action_click_ads))
						.setLabel(getResources().getString(R.string.ga_event_label_rate))
						.build());
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.url_hair)));
				startActivity(intent);
			}

		});

		// Кнопка выхода с диалогом сохранения и отправки
		quitBntn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
						.setAction(getResources().getString(R.string.ga_event_action_click_ads))
						.setLabel(getResources().getString(R.string.ga_event_label_quite))
						.build());
				
				// Exit dialog: the positive button finishes with result code 66, while cancel and
				// back only close it. The exit_menu view set below adds save and share buttons.
				exitDialog = new AlertDialog.Builder(Sec.this)
						.setPositiveButton(R.string.exit,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										setResult(66);
										finish();
									}
								}).setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface paramDialogInterface) {
							}
						}).create();

				View view = LayoutInflater.from(Sec.this).inflate(
						R.layout.exit_menu, null);

				Button svBtn = (Button) view.findViewById(R.id.button1);
				if (svBtn != null) {
					svBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							
							Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
							t.send(new HitBuilders.EventBuilder()
									.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
									.setAction(getResources().getString(R.string.ga_event_action_click_ads))
									.setLabel(getResources().getString(R.string.ga_event_label_save_exit))
									.build());
							
							// Hides the dialog first, then renders the composed image with
							// render(1). It writes the image as a JPEG at quality 98 to the app
							// folder on external storage, named by the current time in
							// milliseconds.
							exitDialog.hide();

							try {
								// Создаём файл для сохраняемого изображения
								Bitmap bmp = mImageView.render(1);

								File wallpaperDirectory = new File(
										Environment
												.getExternalStorageDirectory()
												+ File.separator
												+ getString(R.string.folder_name)
												+ File.separator);
								wallpaperDirectory.mkdirs();

								File outputFile = new File(wallpaperDirectory,
										String.format("%d.jpg",
												System.currentTimeMillis()));
								FileOutputStream out = new FileOutputStream(
										outputFile);
								bmp.compress(Bitmap.CompressFormat.JPEG, 98,
										out);
								out.close();

								// Set before connect(), because onMediaScannerConnected reads it
								// once the connection is up. The toast shows the saved path.
								fileToAddGal = outputFile.getPath();
								conn = new MediaScannerConnection(
										getApplicationContext(), Sec.this);
								conn.connect();

								String txt = String.format("%s %s",
										getString(R.string.toast_save_ok),
										outputFile.getPath());

								Toast tt = Toast.makeText(
										getApplicationContext(), txt,
										Toast.LENGTH_SHORT);
								tt.show();

							} catch (Exception e) {
								Toast tt = Toast.makeText(
										getApplicationContext(),
										R.string.toast_save_fail,
										Toast.LENGTH_SHORT);
								tt.show();
							}
						}
					});
				}

				Button shrBtn = (Button) view.findViewById(R.id.button2);
				if (shrBtn != null) {
					shrBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							
							Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
							t.send(new HitBuilders.EventBuilder()
									.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
									.setAction(getResources().getString(R.string.ga_event_action_click_ads))
									.setLabel(getResources().getString(R.string.ga_event_label_share_exit))
									.build());
							
							exitDialog.hide();
							try {
								// Создаём файл для сохраняемого изображения
								Bitmap bmp = mImageView.render(1);

								File wallpaperDirectory = new File(
										Environment
												.getExternalStorageDirectory()
												+ File.separator
												+ getString(R.string.folder_name)
												+ File.separator);
								wallpaperDirectory.mkdirs();

								File outputFile = new File(wallpaperDirectory,
										String.format("%d.jpg",
												System.currentTimeMillis()));
								FileOutputStream out = new FileOutputStream(
										outputFile);
								bmp.compress(Bitmap.CompressFormat.JPEG, 98,
										out);
								out.close();

								Uri screenshotUri = Uri.parse("file://"
										+ outputFile.getPath());

								Intent emailIntent = new Intent(
										Intent.ACTION_SEND);
								emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								emailIntent.putExtra(Intent.EXTRA_STREAM,
										screenshotUri);
								emailIntent.putExtra(Intent.EXTRA_TEXT,
										getString(R.string.bemyval));
								emailIntent.setType("image/jpeg");
								Intent i = Intent.createChooser(emailIntent,
										getString(R.string.send_title));

								if (!i.getClass().equals(Sec.class)) {
									startActivity(i);
								}

							} catch (Exception e) {
								Toast tt = Toast.makeText(
										getApplicationContext(),
										R.string.toast_send_fail,
										Toast.LENGTH_SHORT);
								tt.show();
							}
						}
					});
				}

				exitDialog.setView(view, 0, 0, 0, 0);

				exitDialog.show();
			}

		});

		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
						.setAction(getResources().getString(R.string.ga_event_action_click_ads))
						.setLabel(getResources().getString(R.string.ga_event_label_save))
						.build());
				
				
				// Same render-and-write steps as the exit dialog's save button, with a shorter
				// toast that leaves out the path.
				try {
					// Создаём файл для сохраняемого изображения
					Bitmap bmp = mImageView.render(1);

					File wallpaperDirectory = new File(Environment
							.getExternalStorageDirectory()
							+ File.separator
							+ getString(R.string.folder_name)
							+ File.separator);
					wallpaperDirectory.mkdirs();

					File outputFile = new File(wallpaperDirectory,
							String.format("%d.jpg",
									System.currentTimeMillis()));
					FileOutputStream out = new FileOutputStream(outputFile);
					bmp.compress(Bitmap.CompressFormat.JPEG, 98, out);
					out.close();

					fileToAddGal = outputFile.getPath();
					conn = new MediaScannerConnection(getApplicationContext(),
							Sec.this);
					conn.connect();

					Toast tt = Toast.makeText(getApplicationContext(),
							getString(R.string.toast_save_ok),
							Toast.LENGTH_SHORT);
					tt.show();

				} catch (Exception e) {
					Toast tt = Toast.makeText(getApplicationContext(),
							R.string.toast_save_fail, Toast.LENGTH_SHORT);
					tt.show();
				}
			}
		});

		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
						.setAction(getResources().getString(R.string.ga_event_action_click_ads))
						.setLabel(getResources().getString(R.string.ga_event_label_share))
						.build());
				
				// Same steps as the exit dialog's share button.
				try {
					// Создаём файл для сохраняемого изображения
					Bitmap bmp = mImageView.render(1);
					File wallpaperDirectory = new File(Environment
							.getExternalStorageDirectory()
							+ File.separator
							+ getString(R.string.folder_name)
							+ File.separator);
					wallpaperDirectory.mkdirs();
					File outputFile = new File(wallpaperDirectory,
							String.format("%d.jpg",
									System.currentTimeMillis()));
					FileOutputStream out = new FileOutputStream(outputFile);
					bmp.compress(Bitmap.CompressFormat.JPEG, 98, out);
					out.close();
					Uri screenshotUri = Uri
							.parse("file://" + outputFile.getPath());

					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					emailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
					emailIntent.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.bemyval));
					emailIntent.setType("image/jpeg");
					Intent i = Intent.createChooser(emailIntent,
							getString(R.string.send_title));

					if (!i.getClass().equals(Sec.class)) {
						Sec.this.startActivity(i);
					}

				} catch (Exception e) {
					Toast tt = Toast.makeText(getApplicationContext(),
							R.string.toast_send_fail, Toast.LENGTH_SHORT);
					tt.show();
				}
			}
		});

		/************************************************************************************/
		/***************************** Обработчики clik событий *****************************/
		/***********************************************************************************/
		/*
		 * Добавлям обработчики на кнопки добавления изображения и выбора
		 * фрейма
		 */
		buttonCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
						.setAction(getResources().getString(R.string.ga_event_action_click_ads))
						.setLabel(getResources().getString(R.string.ga_event_label_new_camera))
						.build());
				
				// Needs the camera feature. The photo is written to temp/tmpImg.jpg through
				// EXTRA_OUTPUT, and the PICK_FROM_CAMERA result crops that same path. Any
				// exception while starting the camera, such as no app handling the intent, shows
				// the no-camera toast.
				if (getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA)) {

					final String SD_CARD_TEMP_DIR = Environment
							.getExternalStorageDirectory()
							+ File.separator
							+ getString(R.string.folder_name)
							+ File.separator + "temp" + File.separator
							+ "tmpImg.jpg";
					try {
						// The temp folder must exist before the camera app is asked to write into
						// it.
						new File(Environment.getExternalStorageDirectory()
								+ File.separator
								+ getString(R.string.folder_name)
								+ File.separator + "temp").mkdirs();

						Intent takePictureFromCameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						takePictureFromCameraIntent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(SD_CARD_TEMP_DIR)));
						startActivityForResult(takePictureFromCameraIntent,
								PICK_FROM_CAMERA);

					} catch (Exception e) {
						Toast tt = Toast.makeText(getApplicationContext(),
								R.string.toast_no_camera, Toast.LENGTH_SHORT);
						tt.show();
					}

				} else {
					Toast tt = Toast.makeText(getApplicationContext(),
							R.string.toast_no_camera, Toast.LENGTH_SHORT);
					tt.show();
				}
			}
		});

		chooseFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
						.setAction(getResources().getString(R.string.ga_event_action_click_ads))
						.setLabel(getResources().getString(R.string.ga_event_label_new_style))
						.build());
				
				// Goes back one page to the style grid. It then shows the interstitial only if one
				// has finished loading, and logs a separate event for it.
				flipper.setInAnimation(flip_in_from_left);
				flipper.setOutAnimation(flip_out_to_right);
				flipper.showPrevious();
				
				if (!isAdsRemoved && interstitial != null
						&& interstitial.isLoaded()) {
					t.send(new HitBuilders.EventBuilder()
					.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
					.setAction(getResources().getString(R.string.ga_event_action_click_ads))
					.setLabel(getResources().getString(R.string.ga_event_label_intersitial_newstyle_show))
					.build());
			interstitial.show();

				}
			}

		});

		buttonGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				/**********************************************************************************/
				/******************************** Событие открытия галереи **********************************/
				/*********************************************************************************/

				Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
						.setAction(getResources().getString(R.string.ga_event_action_click_ads))
						.setLabel(getResources().getString(R.string.ga_event_label_new_gallery))
						.build());
				
				getContentIntent = new Intent();

				getContentIntent.setType("image/*");
				getContentIntent.setAction(Intent.ACTION_GET_CONTENT);

				startActivityForResult(Intent.createChooser(getContentIntent,
						getString(R.string.choose_gal)), PICK_FROM_FILE);

			}

		});

	}

	@Override
	public void onMediaScannerConnected() {
		if (fileToAddGal != null) {

			try {
				conn.scanFile(fileToAddGal, null);
				fileToAddGal = null;
			} catch (Exception e) {
			}

		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		conn.disconnect();

	}

	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Cache file for gallery imports, named hair_ plus the current time in milliseconds. Returns
	 * null when the folder cannot be created, which onActivityResult treats as a failure.
	 */
	private File getNextFileName() {

		File dstFolder = new File(Environment.getExternalStorageDirectory()
				+ File.separator + getResources().getString(R.string.folder_name)
				+ File.separator + "Downloads" + File.separator + "Cache"
				+ File.separator);

		dstFolder.mkdirs();
		if (dstFolder != null && dstFolder.exists()) {
			return new File(dstFolder, "hair_" + System.currentTimeMillis()
					+ ".jpg");
		} else {
			return null;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 256 turns off drawing mode whatever its result code; with RESULT_OK it also
		// redraws below.
		if(requestCode == 256) {
			mImageView.SetDrawingMode(false);
		}
		
		// Any result other than RESULT_OK is ignored except for the drawing reset above.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case PICK_FROM_CAMERA:
				if (resultCode == RESULT_OK) {
					final String SD_CARD_TEMP_DIR = Environment
							.getExternalStorageDirectory()
							+ File.separator
							+ getString(R.string.folder_name)
							+ File.separator + "temp" + File.separator
							+ "tmpImg.jpg";

					// The crop reads the file the camera wrote. The scale and aspect values are
					// CropImage extras, passed as they are.
					Intent f = new Intent(this, CropImage.class);

					f.putExtra("image-path", SD_CARD_TEMP_DIR);
					f.putExtra("scale", true);
					f.putExtra("aspectX", 0);
					f.putExtra("aspectY", 0);
					startActivityForResult(f, 100);
				}

				break;

			case PICK_FROM_FILE:
				
				// Used here as a check that external storage is mounted, since it is null
				// otherwise. It also creates the empty tmpImg.jpg. out is null when the cache
				// folder can't be made.
				Uri tempUri = getTempUri();

				File out = getNextFileName();

				if (tempUri != null && out != null) {
					final String newAvaPath = out.getPath();
					InputStream inputStream = null;
					try {

						// The copy of the picked content into the cache file runs through
						// StreamCopier, and CropImage is started from its ICommandDoneCallback
						// with the cache file path.
						inputStream = getContentResolver()
								.openInputStream(data.getData());
						FileOutputStream fileOutputStream = new FileOutputStream(
								out);

						StreamCopier copier = new StreamCopier(this,
								inputStream, fileOutputStream,
								new ICommandDoneCallback() {
									@Override
									public void onCommandDone() {

										Intent f = new Intent(Sec.this,
												CropImage.class);

										f.putExtra("image-path", newAvaPath);
										f.putExtra("scale", true);
										f.putExtra("aspectX", 0);
										f.putExtra("aspectY", 0);
										startActivityForResult(f, 100);
									}
								});
						copier.execute("");

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException ignored) {
							}
						}
						Toast.makeText(this, getString(R.string.toast_save_fail),
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(this, getString(R.string.toast_save_fail),
							Toast.LENGTH_LONG).show();
				}

				break;

			case 100:

				// CropImage returns the saved path in image-path. It becomes the static photo URI
				// and is decoded and set as the frame. Face detection does not run here; it runs
				// in returnResult when a style is chosen.
				if (data != null && resultCode == RESULT_OK) {
					String path = data.getStringExtra("image-path");

					if (path != null) {
						mImageCaptureUri = Uri.fromFile(new File(path));

						Bitmap photo = decodeFile(mImageCaptureUri);
						mImageView.SetFrame(photo);
					}
				}

				break;
			
			case 256:
				mImageView.invalidate();
				break;
			}
		}
	}

	private String getTempFileName() {
		return Environment.getExternalStorageDirectory() + File.separator
				+ getString(R.string.folder_name) + File.separator + "tmpImg.jpg";
	}

	private Uri getTempUri() {
		File tempFile = getTempFile();
		return tempFile != null ? Uri.fromFile(tempFile) : null;
	}

	private File getTempFile() {
		// Creates an empty tmpImg.jpg in the app folder when storage is mounted. If createNewFile
		// fails, it shows a toast but still returns the File; it returns null only when storage is
		// not mounted.
		if (isSDCARDMounted()) {

			File f = new File(Environment.getExternalStorageDirectory()
					+ File.separator + getString(R.string.folder_name),
					"tmpImg.jpg");
			try {
				f.createNewFile();
			} catch (IOException e) {
				Toast.makeText(this, "Temp file error", Toast.LENGTH_LONG)
						.show();
			}
			return f;
		} else {
			return null;
		}
	}

	/**
	 * Checks if the SDCARD is mounted.
	 * 
	 * @return True if the SDCARD is mounted, otherwise false
	 */
	private boolean isSDCARDMounted() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the content twice: the first pass gets only the size, and the second decodes with a
	 * power-of-two inSampleSize. scale = 2^round(log2(longest side / 1050)), so a 4000 px side
	 * gives 4 and about 1000 px, 1500 gives 2 and 750, and 1200 stays at 1. RGB_565 is the format
	 * android.media.FaceDetector requires for FaceFinder. An IOException returns null.
	 */
	private Bitmap decodeFile(Uri uri) {

		Bitmap b = null;

		InputStream is;

		try {

			is = getContentResolver().openInputStream(uri);

			BitmapFactory.Options o;
			o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, o);
			is.close();

			int MAX_IMAGE_SIZE = 1050;
			int scale = 1;
			if (o.outHeight > MAX_IMAGE_SIZE || o.outWidth > MAX_IMAGE_SIZE) {
				scale = (int) Math
						.pow(2,
								(int) Math.round(Math.log(MAX_IMAGE_SIZE
										/ (double) Math.max(o.outHeight,
												o.outWidth))
										/ Math.log(0.5)));
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPreferredConfig = Bitmap.Config.RGB_565;
			is = getContentResolver().openInputStream(uri);
			b = BitmapFactory.decodeStream(is, null, o2);
			is.close();

		} catch (IOException e) {
		}

		return b;
	}

	private Bitmap decodeFile(File f) {

		// decode image size
		BitmapFactory.Options o;

		Bitmap b = null;
		try {
			// Decode image size
			o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();
			int MAX_IMAGE_SIZE = 1050;
			int scale = 1;
			if (o.outHeight > MAX_IMAGE_SIZE || o.outWidth > MAX_IMAGE_SIZE) {
				scale = (int) Math
						.pow(2,
								(int) Math.round(Math.log(MAX_IMAGE_SIZE
										/ (double) Math.max(o.outHeight,
												o.outWidth))
										/ Math.log(0.5)));
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (IOException e) {
		}

		return b;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.e("ZU", "ORIENTATION_LANDSCAPE");

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.e("ZU", "ORIENTATION_PORTRAIT");
		}

	}

	@Override
	protected void onStart() {

		if (mainLayout != null && mImageView != null) {
			mainLayout.addView(mImageView);
		}

		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Обработчик аппаратной кнопки назад
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			int w = flipper.getCurrentView().getId();

			switch (w) {
			case R.id.layout_2:
				setResult(RESULT_CANCELED);
				finish();
				// Завершение работы
				break;
			case R.id.layout_3:
				flipper.setInAnimation(flip_in_from_left);
				flipper.setOutAnimation(flip_out_to_right);
				flipper.showPrevious();
				// Шаг назад к выбору фрейма
				mImageView.ClearFrame();
				break;
			case R.id.layout_4:
				flipPrevious();
				// Шаг назад от положения фрейма к настройки
				// фрейма на паттерне
				break;
			}
			return true;

		}

		return false;
	}

	// при повороте экрана, уничтожается вызываемое activity
	// и создается заново, для его полноценного восста
	// новления можно использовать метод onSaveInstanceState
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Сохранение номера активного элемента из flipper!
		savedInstanceState.putInt("view_num", flipper.getDisplayedChild());

		// Saved along with the flipper page. onRestoreInstanceState sets seekBar1 to angle + 180
		// to match the slider's -180 offset; for example, -30 gives 150.
		savedInstanceState.putInt("angle", mImageView.GetAngle());

		// Сохранение глобальных переменных активити во временном бандле
		super.onSaveInstanceState(savedInstanceState);

	}

	// А следующем методе можно их восстановить
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the page and reapplies the saved angle to the shared Draw2d, then renders the
		// preview again for the restored page.
		super.onRestoreInstanceState(savedInstanceState);
		// Восстановление глобальных переменных Активити из временного бундла
		int myInt = savedInstanceState.getInt("view_num");
		flipper.setDisplayedChild(myInt);

		int angle = savedInstanceState.getInt("angle");

		mImageView.Rotate(angle);

		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar1);
		if (seekBar != null) {
			seekBar.setProgress(angle + 180);
		}

		ImageView iv = (ImageView) findViewById(R.id.previewImgView);
		if (iv != null) {
			iv.setImageBitmap(mImageView.render(1));
		}

	}

	/**
	 * Detects at most one face in the photo on a worker thread and passes it to Draw2d.SetFace.
	 * Then, on the UI thread, it reapplies the style, hides the spinner and calls ShowHelp. With a
	 * null photo no detection runs and only onPostExecute acts.
	 */
	public class FaceFinder extends AsyncTask<String, Integer, String> {

		private Bitmap photo;
		private Bitmap style;

		public FaceFinder(Bitmap photoBitmap, Bitmap styleBitmap) {

			photo = photoBitmap;
			style = styleBitmap;
		}

		@Override
		protected String doInBackground(String... url) {

			if (photo != null) {
				final int NUMBER_OF_FACE_DETECTED;
				final int NUMBER_OF_FACES = 1;

				FaceDetector.Face[] detectedFaces = new FaceDetector.Face[NUMBER_OF_FACES];

				FaceDetector faceDetector = new FaceDetector(photo.getWidth(),
						photo.getHeight(), NUMBER_OF_FACES);

				// findFaces fills detectedFaces and returns how many it found, here 0 or 1. Each
				// outcome is logged to analytics.
				NUMBER_OF_FACE_DETECTED = faceDetector.findFaces(photo,
						detectedFaces);

				if (NUMBER_OF_FACE_DETECTED > 0) {
					mImageView.SetFace(detectedFaces[0]);
					Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
					t.send(new HitBuilders.EventBuilder()
							.setCategory(getResources().getString(R.string.ga_event_category_systemr))
							.setAction(getResources().getString(R.string.ga_event_action_facedetector))
							.setLabel(getResources().getString(R.string.ga_event_label_face_found))
							.build());
				} else {
					Tracker t = GAnalyticsHelper.getInstance(Sec.this).getTracker();
					t.send(new HitBuilders.EventBuilder()
							.setCategory(getResources().getString(R.string.ga_event_category_systemr))
							.setAction(getResources().getString(R.string.ga_event_action_facedetector))
							.setLabel(getResources().getString(R.string.ga_event_label_face_not_found))
							.build());
				}

			}

			return "ok";
		}

		@Override
		protected void onPreExecute() {

			// The spinner cannot be cancelled, so it stays until onPostExecute hides it.
			if (mFaceFinderProgressDialog != null) {
				mFaceFinderProgressDialog.show();
			} else {
				mFaceFinderProgressDialog = new ProgressDialog(Sec.this);
				mFaceFinderProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mFaceFinderProgressDialog
						.setMessage(getString(R.string.processing));
				mFaceFinderProgressDialog.setCancelable(false);
				mFaceFinderProgressDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... args) {

		}

		@Override
		protected void onPostExecute(String res) {

			// The style is set again after SetFace; returnResult already set it once before
			// detection.
			if (style != null) {
				mImageView.SetBitmap(style);
			}

			if (mFaceFinderProgressDialog != null) {
				mFaceFinderProgressDialog.hide();
			}

			// Runs after every detection, but shows its dialog only the first time.
			ShowHelp();

		}
	}

	@Override
	protected void onPause() {
		if (rootAdView != null) {
			rootAdView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (rootAdView != null) {
			rootAdView.resume();
		}
	}

	@Override
	protected void onStop() {

		// Detaches the shared Draw2d, so the next onStart, here or in a new instance, can attach
		// it again.
		mainLayout.removeView(mImageView);

		setResult(RESULT_CANCELED);

		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Dismisses every dialog this activity may hold so none outlives its window. Nulling them
		// lets DownloadFile and FaceFinder build new ones if they are still running, and the
		// banner is destroyed last.
		setResult(RESULT_CANCELED);

		if (exitDialog != null) {
			exitDialog.dismiss();
			exitDialog = null;
		}

		if (effectsDialog != null) {
			effectsDialog.dismiss();
			effectsDialog = null;
		}

		if (helpDialog != null) {

			helpDialog.dismiss();
			helpDialog = null;

		}

		if (mDownloadProgressDialog != null) {
			mDownloadProgressDialog.dismiss();
			mDownloadProgressDialog = null;
		}

		if (paletteDialog != null) {
			paletteDialog.dismiss();
			paletteDialog = null;
		}

		if (mFaceFinderProgressDialog != null) {
			mFaceFinderProgressDialog.dismiss();
			mFaceFinderProgressDialog = null;
		}
		
		if(rootAdView!=null) {
			rootAdView.destroy();
		}

		super.onDestroy();
	}

	@Override
	protected boolean updateOwned() {
		if (rootAdView != null) {
			if (isAdsRemoved) {
				rootAdView.setVisibility(View.GONE);
			}
		}

		return true;
	}

}
