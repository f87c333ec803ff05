/*
 * Each test starts from a fresh phone with the launcher activity already running, then presses a
 * start-screen button and plays the part of the other app it calls through Phone's helpers.
 * Request codes tie the steps together: 33 for the start screen's image chooser, 3 for the
 * editor's, 77 for the camera, 100 for the cropper and 55 for the editor, which ends with result
 * 66 on Exit. Robolectric only records activities started for a result, so each test pops them
 * with getNextStartedActivityForResult and hands back results with receiveResult. Toasts, dialogs
 * and stored preferences are then checked.
 */
package ru.britevio.hairstyle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import BillingUtils.IabHelper;
import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Photo in: gallery, camera, crop, what's new, remove ads, and Exit from the editor. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    /**
     * The launcher activity of the current test, made anew in setUp.
     */
    private StartScreen start;

    @Before
    public void setUp() throws Exception {
        // Must come before launch: the start screen reads storage state, the camera feature and
        // the network as it starts, and the editor's static fields are cleared here.
        Phone.setUp();
        start = (StartScreen) Phone.launch().get();
    }

    @Test
    public void galleryPickIsCopiedCroppedAndOpensTheEditorThatExitCloses() throws Exception {
        // The start button opens the image chooser with code 33; answerGallery then waits for the
        // cropper request, because the picked picture is copied before it is sent on.
        start.findViewById(R.id.start_btn).performClick();
        byte[] picked = Phone.png(Phone.pattern(60, 40));
        IntentForResult crop = Phone.answerGallery(start, 33, picked);
        // The cropper gets the copy's path, not the content Uri, so the copy must be in
        // Downloads/Cache under a hair_<digits>.jpg name and hold the picked bytes unchanged.
        File copy = new File(crop.intent.getStringExtra("image-path"));
        assertEquals(new File(Phone.appFolder(), "Downloads/Cache"), copy.getParentFile());
        assertTrue(copy.getName().matches("hair_\\d+\\.jpg"));
        assertArrayEquals(picked, Files.readAllBytes(copy.toPath()));
        // Pressing OK in a real cropper and feeding its result back makes the start screen open
        // the editor with code 55.
        Phone.cropAll(start, crop);

        IntentForResult editor = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(55, editor.requestCode);
        assertEquals(Sec.class.getName(), editor.intent.getComponent().getClassName());
        Sec sec = Phone.openEditor(editor.intent).get();
        // The Uri is static on Sec, so it reflects the latest editor in the process; Phone.setUp
        // resets it.
        assertEquals(Uri.fromFile(copy), Sec.mImageCaptureUri);

        // Exit in the editor's quit dialog ends it with 66, which closes the start screen too
        sec.findViewById(R.id.quit_btn).performClick();
        // The positive button of the quit dialog is Exit.
        Phone.clickDialogButton((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(sec.isFinishing());
        assertEquals(66, shadowOf(sec).getResultCode());
        // The editor's result does not reach the start screen on its own; only after receiveResult
        // delivers 66 does the start screen finish.
        assertFalse(start.isFinishing());
        shadowOf(start).receiveResult(editor.intent, 66, null);
        assertTrue(start.isFinishing());
    }

    @Test
    public void galleryPickWithoutWritableStorageShowsTheSaveFailToastOnBothScreens() throws Exception {
        // This starts its own start screen and editor; the pick below is then tried on both start
        // and sec.
        Sec sec = Phone.openEditorOnPhoto(Phone.pattern(40, 30)).get();
        // storage whose folder can't be made, first mounted, then removed
        File regularFile = new File(Phone.appFolder().getParentFile(), "card");
        // A plain file in place of a folder makes every mkdirs beneath it fail, so the app folder
        // cannot be made in either storage state.
        assertTrue(regularFile.createNewFile());
        ShadowEnvironment.setExternalStorageDirectory(regularFile.toPath().resolve("sdcard"));
        // Both the mounted-but-unwritable and the removed state must end in the same toast.
        for (String state : new String[] {Environment.MEDIA_MOUNTED, Environment.MEDIA_REMOVED}) {
            ShadowEnvironment.setExternalStorageState(state);
            pickWithoutStorage(start, R.id.start_btn, 33);
            pickWithoutStorage(sec, R.id.open_gallery_btn, 3);
        }
    }

    /**
     * One pick on a screen: the chooser request is consumed by pickInGallery, so a second null
     * request proves no cropper was started after the failed copy.
     */
    private static void pickWithoutStorage(Activity activity, int button, int requestCode) {
        // Cleared so the latest toast can only come from this pick.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        Phone.pickInGallery(activity, requestCode, Phone.png(Phone.pattern(40, 30)));
        assertEquals(activity.getString(R.string.toast_save_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cameraShotGoesToTheCropperAndBackingOutKeepsTheStartScreen() throws Exception {
        start.findViewById(R.id.cam_btn).performClick();
        // The camera must be told to write here: answerCamera checks EXTRA_OUTPUT against this
        // file.
        File shot = new File(Phone.appFolder(), "tmpImg.jpg");
        Phone.answerCamera(start, 77, shot, Phone.pattern(40, 30));

        IntentForResult crop = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(100, crop.requestCode);
        // Unlike a gallery pick, the shot goes to the cropper by its own path, with no copy.
        assertEquals(shot.getPath(), crop.intent.getStringExtra("image-path"));

        Activity cropper = Phone.openCropper(crop.intent);
        // Back gives RESULT_CANCELED, and passing that to the start screen starts nothing and
        // keeps it open.
        cropper.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
        shadowOf(start).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertNull(shadowOf(start).getNextStartedActivityForResult());
        assertFalse(start.isFinishing());
    }

    @Test
    public void withoutACameraOnlyTheToastShows() {
        // Turned off after launch, so the camera check must happen at click time.
        shadowOf(start.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        start.findViewById(R.id.cam_btn).performClick();
        assertNull(shadowOf(start).getNextStartedActivityForResult());
        assertEquals(start.getString(R.string.toast_no_camera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCropperWritesExactlyTheChosenRectangle() throws Exception {
        Bitmap source = Phone.pattern(40, 30);
        File file = new File(Phone.appFolder(), "tmpImg.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Phone.png(source));
        Activity cropper = Phone.openCropper(new Intent(start, CropImage.class).putExtra("image-path", file.getPath()));

        // The picture view is the first child of the content view's first child; the drag from (5,
        // 4) to (25, 19) marks a 20 × 15 rectangle.
        dragOnPicture(((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0), source, 5, 4, 25, 19);
        Phone.findButton(cropper, start.getString(android.R.string.ok)).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The cropper writes back to the file it was given and returns the same path.
        assertEquals(file.getPath(), shadowOf(cropper).getResultIntent().getStringExtra("image-path"));
        // Bitmap.createBitmap with width 25 − 5 = 20 and height 19 − 4 = 15 gives the pixels that
        // should be in the file, compared one by one.
        Phone.assertSamePixels(Bitmap.createBitmap(source, 5, 4, 20, 15),
                BitmapFactory.decodeFile(file.getPath()));
    }

    /** A finger drawn across the fitted picture from one picture pixel to another. */
    private static void dragOnPicture(View view, Bitmap picture, int x1, int y1, int x2, int y2) {
        // Picture pixels are mapped through a centred fit: for a 480 × 800 view and a 40 × 30
        // picture, scale = min(12, 26.67) = 12, left = 0 and top = (800 − 360) / 2 = 220, so pixel
        // (5, 4) is touched at (60, 268).
        float scale = Math.min(view.getWidth() / (float) picture.getWidth(), view.getHeight() / (float) picture.getHeight());
        float left = (view.getWidth() - picture.getWidth() * scale) / 2;
        float top = (view.getHeight() - picture.getHeight() * scale) / 2;
        // Down at the first point, then move and up at the second, a single drag.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            int x = action == MotionEvent.ACTION_DOWN ? x1 : x2;
            int y = action == MotionEvent.ACTION_DOWN ? y1 : y2;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, left + x * scale, top + y * scale, 0));
        }
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpgradeAndLeadsToTheAdvert() throws Exception {
        // the first start: stored ver 0 is below versionCode
        Dialog notes = ShadowDialog.getLatestDialog();
        // The notes dialog is opened during the launch in setUp.
        assertTrue(notes.isShowing());
        String versionName = start.getPackageManager().getPackageInfo(start.getPackageName(), 0).versionName;
        assertEquals(start.getString(R.string.whats_new_title) + versionName, shadowOf(notes).getTitle().toString());
        // Button01 closes the notes and opens the advert dialog.
        notes.findViewById(R.id.Button01).performClick();
        AlertDialog advert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(advert.isShowing());
        Phone.clickDialogButton(advert, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(advert.isShowing());
        assertNull(shadowOf(start).getNextStartedActivity());

        // the next start shows nothing
        int shown = ShadowDialog.getShownDialogs().size();
        Phone.launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // after the next upgrade the advert's Install opens the other app's page
        PreferenceManager.getDefaultSharedPreferences(start).edit().putInt("ver", 1).commit();
        Activity again = Phone.launch().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();
        // The advert's positive button is Install and opens url_deluxe with ACTION_VIEW.
        Phone.clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse(start.getString(R.string.url_deluxe)), install.getData());
    }

    @Test
    public void removeAdsStaysUntilTheProductIsOwned() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(start);
        View remove = start.findViewById(R.id.remove_ads_btn);
        // In the billing stub every purchase ends unpaid, so the button stays and no flag is
        // stored.
        remove.performClick();
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertFalse(prefs.getBoolean("is_ads_removed", false));

        // The owned set is static in the stub, so the next launch's inventory query finds the
        // product.
        IabHelper.setOwnedForTest("hairstudio.ads.remover", true);
        try {
            Activity owner = Phone.launch().get();
            assertEquals(View.GONE, owner.findViewById(R.id.remove_ads_btn).getVisibility());
            assertTrue(prefs.getBoolean("is_ads_removed", false));
        } finally {
            // Reset in finally so later tests, sharing the static set, never start owned.
            IabHelper.setOwnedForTest("hairstudio.ads.remover", false);
        }
        // the stored flag alone hides it
        assertEquals(View.GONE, Phone.launch().get().findViewById(R.id.remove_ads_btn).getVisibility());
    }
}
