/*
 * Start screen that lets the user pick a photo from the gallery or take one with the camera, then
 * sends it through CropImage and on to the Sec activity. Gallery picks are first copied into a
 * timestamped file under the app folder; camera shots are written to a fixed tmpImg.jpg and
 * cropped from there. onActivityResult chains the steps by request code: 33 and 77 lead to 100
 * (crop), 100 leads to 55 (Sec), and 55 closes this screen when Sec returns 66. After a version
 * change it shows a What's New dialog followed by an advert dialog, and it hides the remove-ads
 * button once ads are removed.
 */
package ru.britevio.hairstyle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eu.janmuller.android.simplecropimage.CropImage;

import interfaces.ICommandDoneCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tools.GAnalyticsHelper;
import tools.StreamCopier;

public class StartScreen extends BillingV3Activity {
    /**
     * Chooser intent for the gallery pick, rebuilt on each tap of the start button.
     */
    private Intent getContentIntent = null;
    /**
     * File URI of the last cropped image, handed to Sec in the EXTRA_STREAM extra.
     */
    private Uri mImageCaptureUri = null;
    /**
     * What's New dialog, kept as a field so onDestroy can dismiss it.
     */
    private Dialog dialog = null;
    /**
     * Advert dialog, kept as a field so its button listeners can hide it and onDestroy can dismiss
     * it.
     */
    private AlertDialog advDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is set, so this must
        // precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setContentView(R.layout.start_screen);

        super.onCreate(savedInstanceState);

        Tracker t = GAnalyticsHelper.getInstance(this).getTracker();
        t.setScreenName(getClass().getName());
        t.send(new HitBuilders.AppViewBuilder().build());

        //check for upgrade
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            int versionNumber = pinfo.versionCode;
            // Missing key reads as 0, so on a fresh install any positive versionCode counts as an
            // upgrade. Example: stored 3, versionCode 5 gives 5 stored and the dialog shown; on
            // the next launch 5 < 5 is false and nothing is shown.
            int ver = mPrefs.getInt("ver", 0);
            if (ver < versionNumber) {
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putInt("ver", versionNumber);
                // The new version is saved before the dialog opens, so the dialog appears at most
                // once per version even if the user leaves without closing it.
                ed.commit();
                // Version code 1 gets no What's New dialog, so a first install of that version
                // stays silent.
                if (versionNumber != 1) {
                    ShowWhatsNew();
                }
            }

        } catch (NameNotFoundException e1) {
            e1.printStackTrace();
        }

        //re-init folders and storage stuff
        FileChecker.Init(this);

        final Button remAds = (Button) findViewById(R.id.remove_ads_btn);
        // isAdsRemoved comes from BillingV3Activity; when set, the button is removed from the
        // layout and never gets a listener.
        if (isAdsRemoved) {
            remAds.setVisibility(View.GONE);
        } else {
            remAds.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Tracker t = GAnalyticsHelper.getInstance(StartScreen.this).getTracker();
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
                            .setAction(getResources().getString(R.string.ga_event_action_click_ads))
                            .setLabel(getResources().getString(R.string.ga_event_label_remova))
                            .build());
                    purchareItem();
                }
            });
        }
        Button startbtn = (Button) findViewById(R.id.start_btn);

        startbtn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                Tracker t = GAnalyticsHelper.getInstance(StartScreen.this).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
                        .setAction(getResources().getString(R.string.ga_event_action_click_ads))
                        .setLabel(getResources().getString(R.string.ga_event_label_start_gallery))
                        .build());
                getContentIntent = new Intent();

                getContentIntent.setType("image/*");
                getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 33 is handled in onActivityResult, which copies the chosen image
                // before cropping.
                startActivityForResult(Intent.createChooser(getContentIntent, getString(R.string.choose_gal)), 33);

            }
        });

        Button camBtn = (Button) findViewById(R.id.cam_btn);
        camBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                PackageManager pm = getPackageManager();
                Tracker t = GAnalyticsHelper.getInstance(StartScreen.this).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
                        .setAction(getResources().getString(R.string.ga_event_action_click_ads))
                        .setLabel(getResources().getString(R.string.ga_event_label_start_camera))
                        .build());

                if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    // This path must match the one built for request code 77 in onActivityResult,
                    // because the camera writes there and the cropper reads from there.
                    final String SD_CARD_TEMP_DIR = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folder_name) + File.separator + "tmpImg.jpg";

                    try {
                        // Creates the app folder so the camera app can write the output file; the
                        // mkdirs result is not checked.
                        new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folder_name)).mkdirs();

                        Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SD_CARD_TEMP_DIR)));
                        // Any exception here, such as no activity able to handle
                        // ACTION_IMAGE_CAPTURE, falls to the same toast as a device without a
                        // camera.
                        startActivityForResult(takePictureFromCameraIntent, 77);

                    } catch (Exception e) {
                        Toast tt = Toast.makeText(getApplicationContext(), R.string.toast_no_camera, Toast.LENGTH_SHORT);
                        tt.show();
                    }

                } else {
                    Toast tt = Toast.makeText(getApplicationContext(), R.string.toast_no_camera, Toast.LENGTH_SHORT);
                    tt.show();
                }
            }
        });

    }

    /**
     * Builds the What's New dialog titled with the version name; if the package lookup fails, the
     * title gets an empty suffix.
     */
    private void ShowWhatsNew() {
        String ver = "";
        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            ver = pinfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        dialog = new Dialog(StartScreen.this);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setTitle(getString(R.string.whats_new_title) + ver);
        dialog.setCancelable(true);
        //set up text
        TextView text = (TextView) dialog.findViewById(R.id.TextView01);
        text.setText(R.string.whats_new_text);
        //set up button
        Button button = (Button) dialog.findViewById(R.id.Button01);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this dialog is the only route to the advert dialog, so the advert shows
                // only after a What's New dialog.
                dialog.hide();
                ShowAdv();
            }
        });
        dialog.show();
    }

    /**
     * Advert dialog with install and cancel buttons; each button hides it and logs its own
     * analytics label.
     */
    private void ShowAdv() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View diaView = inflater.inflate(R.layout.adv_new_app_dialog, null);
        TextView text0 = (TextView) diaView.findViewById(R.id.textView2);
        text0.setText(getString(R.string.deluxe_title));
        TextView text = (TextView) diaView.findViewById(R.id.TextView01);
        text.setText(getString(R.string.deluxe_desc));
        builder.setView(diaView).setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // advDialog is assigned before show, so it is set by the time either button can be
                // pressed.
                advDialog.hide();
                Tracker t = GAnalyticsHelper.getInstance(StartScreen.this).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
                        .setAction("new_app_adv_click")
                        .setLabel("new_app_adv_click_install")
                        .build());

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.url_deluxe)));
                // Opens the url_deluxe string with ACTION_VIEW, leaving it to the system to pick
                // the app that handles it.
                startActivity(intent);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                advDialog.hide();
                Tracker t = GAnalyticsHelper.getInstance(StartScreen.this).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getResources().getString(R.string.ga_event_category_user_behavior))
                        .setAction("new_app_adv_click")
                        .setLabel("new_app_adv_click_no")
                        .build());
            }
        }).setTitle(getString(R.string.advtitle)).setCancelable(false);
        advDialog = builder.create();
        advDialog.show();
    }

    /**
     * Path of the copy made from the gallery pick; the copy callback reads it when it fires.
     */
    public String newAvaPath;

    /**
     * Returns a new file named hair_ plus the current time in milliseconds with a .jpg ending,
     * under Downloads/Cache in the app folder, or null if that folder still does not exist after
     * mkdirs.
     */
    private File getNextFileName() {
        File dstFolder = new File(Environment.getExternalStorageDirectory() + File.separator + this.getResources().getString(R.string.folder_name) + File.separator + "Downloads" + File.separator + "Cache" + File.separator);

        dstFolder.mkdirs();
        File mediaFile = null;
        if (dstFolder != null && dstFolder.exists()) {
            mediaFile = new File(dstFolder, "hair_" + System.currentTimeMillis() + ".jpg");
        }
        return mediaFile;
    }


    public LocationManager locMgr;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 33:

                if (resultCode == RESULT_OK) {
                    if (data != null) {

                        // getTempUri is null when external storage is not mounted, and out is null
                        // when the cache folder can't be made, so this branch is the storage check.
                        Uri tempUri = getTempUri();
                        File out = getNextFileName();
                        if (tempUri != null && out != null) {
                            // Stored before the copy starts so the callback opens the cropper on
                            // this exact file.
                            newAvaPath = out.getPath();
                            InputStream inputStream = null;
                            try {
                                inputStream = getContentResolver().openInputStream(data.getData());

                                FileOutputStream fileOutputStream = new FileOutputStream(out);

                                // copy the picked image, then open the cropper on the copy
                                StreamCopier copier = new StreamCopier(this, inputStream, fileOutputStream, new ICommandDoneCallback() {
                                    @Override
                                    public void onCommandDone() {
                                        final Intent intent = new Intent(StartScreen.this, CropImage.class);
                                        intent.putExtra("image-path", newAvaPath);

                                        //cut by frame size
                                        intent.putExtra("scale", true);
                                        intent.putExtra("aspectX", 0);
                                        intent.putExtra("aspectY", 0);
                                        // Request code 100 routes the cropped result to the Sec
                                        // step below.
                                        startActivityForResult(intent, 100);
                                    }
                                });

                                copier.execute(new String[]{""});

                            } catch (FileNotFoundException e) {
                                // Covers a picked URI that cannot be opened and an output file
                                // that cannot be created; the input stream, if opened, is closed
                                // here because the copier never received it.
                                e.printStackTrace();
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                                Toast.makeText(this, R.string.toast_save_fail, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.toast_save_fail, Toast.LENGTH_LONG).show();
                        }
                    }

                }

                break;
            case 55:
                // Result code 66 from Sec closes this screen as well; any other result returns the
                // user here.
                if (resultCode == 66) this.finish();
                break;
            case 100:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String filePath = data.getStringExtra("image-path");
                        if (filePath != null) {
                            // The cropper returns the path of its output; it is turned into a file
                            // URI for Sec, and nothing happens if the path extra is missing.
                            mImageCaptureUri = Uri.fromFile(new File(filePath));
                            Intent editorIntent = new Intent(this, Sec.class);
                            editorIntent.putExtra(Intent.EXTRA_STREAM, mImageCaptureUri);
                            startActivityForResult(editorIntent, 55);
                        }
                    }
                }
                break;
            case 77:
                // The camera wrote to tmpImg.jpg through EXTRA_OUTPUT, so the result intent is not
                // read and the same fixed path is passed to the cropper.
                if (resultCode == RESULT_OK) {
                    final String SD_CARD_TEMP_DIR = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folder_name) + File.separator + "tmpImg.jpg";
                    final Intent intent = new Intent(this, CropImage.class);

                    intent.putExtra("image-path", SD_CARD_TEMP_DIR);
                    intent.putExtra("scale", true);
                    intent.putExtra("aspectX", 0);
                    intent.putExtra("aspectY", 0);

                    startActivityForResult(intent, 100);
                }

                break;
        }
    }


    /**
     * Gets the temporary filename
     *
     * @return the absolute temporary filename
     */
    private String getTempFileName() {
        final String SD_CARD_TEMP_DIR = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folder_name) + File.separator + "tmpImg.jpg";
        return SD_CARD_TEMP_DIR;
    }

    /**
     * Returns null only when external storage is not mounted, since getTempFile returns a File
     * object in every other case.
     */
    private Uri getTempUri() {
        File tempFile = getTempFile();
        if (tempFile != null) {
            return Uri.fromFile(getTempFile());
        } else {
            return null;
        }
    }

    /**
     * Creates the app folder and an empty tmpImg.jpg in it; if creation fails a toast is shown but
     * the File object is still returned.
     */
    private File getTempFile() {
        File f = null;
        if (isSDCARDMounted()) {
            f = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folder_name), "tmpImg.jpg");
            try {
                new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folder_name)).mkdirs();
                f.createNewFile();
            } catch (IOException e) {
                Toast.makeText(this, "Temp file error", Toast.LENGTH_LONG).show();
            }
        }
        return f;
    }

    /**
     * Checks the SDcard status
     *
     * @return true if SDCard is mounted
     */
    private boolean isSDCARDMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED))
            return true;
        return false;
    }

    @Override
    protected void onDestroy() {
        // Dismissing rather than hiding removes the dialogs from the window, since hide leaves
        // them attached to an activity that is being destroyed.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (advDialog != null) {
            advDialog.dismiss();
            advDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected boolean updateOwned() {
        final Button remAds = (Button) this.findViewById(R.id.remove_ads_btn);
        if (isAdsRemoved) {
            remAds.setVisibility(View.GONE);
        }
        return true;
    }
}
