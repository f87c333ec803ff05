/*
 * Robolectric tests of the editor (screen 1), the preview (screen 2) and the saved or shared
 * result. The editor is opened on a 200×160 pattern photo with blonde style 5 in place. Each test
 * drives the UI by clicking view ids, sending touch events straight to the Draw2d held in
 * Sec.mImageView, and answering dialogs and activity results. The checks read private Draw2d
 * fields through Phone.field, sample pixels of render(0), render(1) or render(2), and inspect
 * started intents, saved files, toasts and log lines. Some state is static, such as Sec.mImageView
 * and the IabHelper ownership; the tests read it again after recreation or reset it in a finally
 * block.
 */
package ru.britevio.hairstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import BillingUtils.IabHelper;
import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The editor, the preview and the result, with a photo and the blonde style hf5 in place. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Colour that the renders show at (100, 40), where the blonde style covers the photo.
     */
    private static final int BLONDE_COLOUR = 0xFFF2C94C;
    private ActivityController<Sec> controller;
    private Sec sec;
    /**
     * Sec.mImageView is static, so after recreation the tests read it again rather than trusting
     * this field.
     */
    private Draw2d editor;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        controller = Phone.editorWithStyle();
        sec = controller.get();
        editor = Sec.mImageView;
    }

    private float scale() throws Exception {
        // Private field of Draw2d. The fitting test shows zplus divides it by 1.2 and zmin
        // multiplies it, within 0.2 to 5.
        return (Float) Phone.field(editor, "photoScale");
    }

    private Point position() throws Exception {
        // A new Point is made so that a value taken now can be compared with the field after it
        // changes.
        return new Point((Point) Phone.field(editor, "photoPos"));
    }

    private void touch(int action, float x, float y) {
        // A single-pointer event at time 0 with no meta state, sent straight to the editor view.
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void click(int id) {
        sec.findViewById(id).performClick();
    }

    @Test
    public void fittingMovesScalesRotatesMirrorsAndAutoPositions() throws Exception {
        // A drag of (+30, +10) from (100, 100) to (130, 110) moves photoPos by (−30, −10), from
        // (380, 400) to (350, 390). The stored position moves against the finger, by the same
        // amount.
        assertEquals(new Point(380, 400), position());
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 110);
        touch(MotionEvent.ACTION_UP, 130, 110);
        assertEquals(new Point(350, 390), position());

        click(R.id.zplus);
        assertEquals(1 / 1.2f, scale(), 1e-4);
        for (int i = 0; i < 20; i++) {
            click(R.id.zplus);
        }
        // Twenty-one zplus clicks would give (1/1.2)^21 ≈ 0.022, so the result is clamped to 0.2.
        assertEquals(0.2f, scale(), 1e-4);
        for (int i = 0; i < 30; i++) {
            click(R.id.zmin);
        }
        // Thirty zmin clicks from 0.2 would give 0.2 × 1.2^30 ≈ 47, so the result is clamped to 5.
        assertEquals(5f, scale(), 1e-4);
        // a pinch spreading the fingers far enlarges up to the same bound; Robolectric's gesture
        // detector reports the scale that a test gives it
        ScaleGestureDetector detector = (ScaleGestureDetector) Phone.field(editor, "mScaleDetector");
        shadowOf(detector).setScaleFactor(100f);
        shadowOf(detector).getListener().onScale(detector);
        // A pinch factor of 100 divides the scale and hits the same 0.2 bound. Spreading the
        // fingers makes photoScale smaller.
        assertEquals(0.2f, scale(), 1e-4);

        ((SeekBar) sec.findViewById(R.id.seekBar1)).setProgress(200);
        // The angle is the seek bar progress minus 180, so 200 gives 20. rot_right adds 10 (30),
        // and each rot_left takes 10 away (10).
        assertEquals(20, editor.GetAngle());
        click(R.id.rot_right);
        assertEquals(30, editor.GetAngle());
        click(R.id.rot_left);
        click(R.id.rot_left);
        assertEquals(10, editor.GetAngle());

        // A copy is kept, so the comparison does not depend on whether render returns the same
        // bitmap again.
        Bitmap before = editor.render(2).copy(Bitmap.Config.ARGB_8888, false);
        click(R.id.flip);
        Bitmap after = editor.render(2);
        // On the 200 px wide render, x maps to 199 − x (10 to 189, 190 to 9), so flip mirrors the
        // picture left to right.
        assertEquals(before.getPixel(10, 150), after.getPixel(189, 150));
        assertEquals(before.getPixel(190, 155), after.getPixel(9, 155));

        // no face was found on the photo: auto-position leaves the style where it is
        Point placed = position();
        click(R.id.auto);
        // With no face set, auto leaves the position untouched.
        assertEquals(placed, position());
        // a face found with eyes 25 px apart around (120, 90): the 960 px wide style scales by
        // 75 / 25 and is centred on it
        Constructor<FaceDetector.Face> make = FaceDetector.Face.class.getDeclaredConstructor(FaceDetector.class);
        // FaceDetector.Face has no public constructor, so the test makes one by reflection and
        // fills in its private fields.
        make.setAccessible(true);
        FaceDetector.Face face = make.newInstance(new FaceDetector(200, 160, 1));
        setFloat(face, "mEyesDist", 25);
        setFloat(face, "mMidPointX", 120);
        setFloat(face, "mMidPointY", 90);
        editor.SetFace(face);
        click(R.id.auto);
        // The scale is 75 / 25 = 3. The position works out to (−120 + 160, −90 + 60) = (40, −30).
        assertEquals(3f, scale(), 1e-4);
        assertEquals(new Point(-120 + 960 / 2 / 3, -90 + 180 / 3), position());
    }

    @Test
    public void theEditorShowsThePhotoAtOpacity200AndTheResultOpaque() {
        // (100, 150) shows the photo alone, under no style
        assertEquals(200, Color.alpha(editor.render(0).getPixel(100, 150)));
        // The preview makes the photo opaque, and going back restores alpha 200.
        click(R.id.show_preview_btn);
        assertEquals(0xFF, Color.alpha(editor.render(0).getPixel(100, 150)));
        click(R.id.back_btn);
        assertEquals(200, Color.alpha(editor.render(0).getPixel(100, 150)));
    }

    private static void setFloat(Object owner, String name, float value) throws Exception {
        // Only fields declared on the object's own class are found, not those inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setFloat(owner, value);
    }

    @Test
    public void effectsChangeTheRenderedColours() throws Exception {
        // Each row is the clear colour (242, 201, 76) with one effect applied, clipped to 255.
        // Lomo gives 242×1.25 → 255, 201×1.4 → 255, 76×1.2 → 91. Polar gives 242×0.8 ≈ 194 and
        // 76×0.9 ≈ 68. Negative gives 255−242+1 = 14, 255−201+1 = 55, 255−76+1 = 180. Sepia gives
        // 201×0.95 ≈ 191 and 201×0.82 ≈ 165.
        int[][] expected = {
            {242, 201, 76},   // clear
            {255, 255, 91},   // lomo: scale 1.25, 1.4, 1.2
            {194, 201, 68},   // polar: scale 0.8, 1.0, 0.9
            {201, 191, 165},  // sepia: grey, then scale 1, 0.95, 0.82
            {201, 201, 201},  // grayscale
            {14, 55, 180},    // negative: alpha - channel + 1
        };
        String[] labels = {sec.getString(R.string.eff_clear), sec.getString(R.string.eff_lomo), sec.getString(R.string.eff_polar),
            sec.getString(R.string.eff_sepia), sec.getString(R.string.eff_gary), sec.getString(R.string.eff_neg)};
        // Every row is worked from the clear colour, so a new choice replaces the previous effect
        // rather than stacking on it. The tolerance of 2 allows for rounding.
        for (int i = 0; i < expected.length; i++) {
            click(R.id.effects);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ListView list = (ListView) dialog.findViewById(R.id.listView1);
            assertEquals(labels.length, list.getCount());
            assertTrue(list.getItemAtPosition(i).toString().contains(labels[i]));
            // Choosing an item must also close the dialog.
            list.performItemClick(null, i, i);
            assertFalse(dialog.isShowing());
            int pixel = editor.render(2).getPixel(100, 40);
            assertEquals(expected[i][0], Color.red(pixel), 2);
            assertEquals(expected[i][1], Color.green(pixel), 2);
            assertEquals(expected[i][2], Color.blue(pixel), 2);
        }
    }

    @Test
    public void saturationPreviewsTheThumbnailAndOkAppliesIt() throws Exception {
        // flip_vert opens the saturation dialog. Its preview starts from the style's own
        // thumbnail, blonde/bl5.jpg.
        click(R.id.flip_vert);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView preview = (ImageView) dialog.findViewById(R.id.imageView1);
        Bitmap thumb = BitmapFactory.decodeStream(sec.getAssets().open("blonde/bl5.jpg"));
        assertTrue(thumb.sameAs(((BitmapDrawable) preview.getDrawable()).getBitmap()));
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekBar1);
        bar.setProgress(0);
        assertGrey(((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(100, 100));
        // Cancel keeps the grey preview only in the dialog; the render keeps the style colour.
        dialog.findViewById(R.id.canBtn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(BLONDE_COLOUR, editor.render(2).getPixel(100, 40));

        click(R.id.flip_vert);
        dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(0);
        // OK applies the same progress-0 setting, so the render turns grey.
        dialog.findViewById(R.id.okBtn).performClick();
        assertGrey(editor.render(2).getPixel(100, 40));
    }

    private static void assertGrey(int pixel) {
        // A pixel counts as grey when its neighbouring channels differ by at most 1.
        assertTrue(Math.abs(Color.red(pixel) - Color.green(pixel)) <= 1 && Math.abs(Color.green(pixel) - Color.blue(pixel)) <= 1);
    }

    @Test
    public void strokesDrawInDrawingModeUndoAndRequest256EndsIt() {
        Bitmap plain = editor.render(2).copy(Bitmap.Config.ARGB_8888, false);
        editor.SetDrawingMode(true);
        touch(MotionEvent.ACTION_DOWN, 60, 60);
        touch(MotionEvent.ACTION_MOVE, 120, 90);
        touch(MotionEvent.ACTION_MOVE, 180, 140);
        touch(MotionEvent.ACTION_UP, 180, 140);
        // One down-move-up stroke makes exactly one layer.
        assertEquals(1, CurvesDrawer.GetLayers().size());
        assertFalse(plain.sameAs(editor.render(1)));
        // Undo removes the layer as well as its pixels, since the later stroke count starts again
        // from zero.
        editor.BrushUndo();
        assertTrue(plain.sameAs(editor.render(1)));

        Intent drawing = new Intent();
        // Any request with code 256 coming back cancelled ends drawing mode, so the next stroke
        // adds no layer.
        sec.startActivityForResult(drawing, 256);
        shadowOf(sec).receiveResult(drawing, Activity.RESULT_CANCELED, null);
        touch(MotionEvent.ACTION_DOWN, 60, 60);
        touch(MotionEvent.ACTION_MOVE, 120, 90);
        touch(MotionEvent.ACTION_UP, 120, 90);
        assertEquals(0, CurvesDrawer.GetLayers().size());
    }

    @Test
    public void aStrokeLandsUnderTheFingerOnAPhotoScaledToTheView() throws Exception {
        editor.SetFrame(Phone.pattern(640, 480));
        float frameScale = (Float) Phone.field(editor, "frameScale");
        PointF offset = (PointF) Phone.field(editor, "frameOffset");
        // A 640×480 frame is shrunk to fit the view and centred with a vertical offset. A picture
        // point (x, y) then appears on screen at offset + (x, y) × frameScale.
        assertTrue(frameScale < 1 && offset.y > 0);
        editor.SetDrawingMode(true);
        // a finger across the picture's row 240, from column 200 to 440
        touch(MotionEvent.ACTION_DOWN, offset.x + 200 * frameScale, offset.y + 240 * frameScale);
        touch(MotionEvent.ACTION_MOVE, offset.x + 440 * frameScale, offset.y + 240 * frameScale);
        touch(MotionEvent.ACTION_UP, offset.x + 440 * frameScale, offset.y + 240 * frameScale);
        // The stroke along row 240 from column 200 to 440 passes (320, 240), which must turn white
        // in picture coordinates.
        assertEquals(Color.WHITE, editor.render(1).getPixel(320, 240));
    }

    @Test
    public void previewShowsTheRenderAndBackReturns() {
        click(R.id.show_preview_btn);
        assertEquals(2, Phone.shownScreen(sec));
        ImageView preview = (ImageView) sec.findViewById(R.id.previewImgView);
        // the zoomable view takes its picture once it is laid out, on the next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap shown = ((IBitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(BLONDE_COLOUR, shown.getPixel(100, 40));
        // The preview shows exactly render(1).
        assertTrue(shown.sameAs(editor.render(1)));
        click(R.id.back_btn);
        assertEquals(1, Phone.shownScreen(sec));
    }

    private File[] savedPictures() {
        // Saved pictures are named by digits only plus .jpg. Other files in the folder are
        // ignored.
        return Phone.appFolder().listFiles((dir, name) -> name.matches("\\d+\\.jpg"));
    }

    private void assertOneSavedRender(File[] saved) {
        assertEquals(1, saved.length);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved picture keeps the photo's 200×160 size.
        assertEquals(200, picture.getWidth());
        assertEquals(160, picture.getHeight());
        int pixel = picture.getPixel(100, 40);
        // A tolerance of 6 allows for JPEG loss; green is not checked.
        assertEquals(Color.red(BLONDE_COLOUR), Color.red(pixel), 6);
        assertEquals(Color.blue(BLONDE_COLOUR), Color.blue(pixel), 6);
    }

    private void assertShared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent carrying the fixed text and a stream that points at the
        // single saved file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(sec.getString(R.string.bemyval), send.getStringExtra(Intent.EXTRA_TEXT));
        File[] saved = savedPictures();
        assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertOneSavedRender(saved);
    }

    @Test
    public void saveWritesTheRenderAsJpeg() {
        click(R.id.show_preview_btn);
        click(R.id.save_btn);
        assertOneSavedRender(savedPictures());
        assertEquals(sec.getString(R.string.toast_save_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheRenderedJpeg() {
        click(R.id.show_preview_btn);
        click(R.id.send_btn);
        assertShared(shadowOf(sec).getNextStartedActivity());
    }

    @Test
    public void quitDialogSavesOrSharesOrStays() {
        click(R.id.quit_btn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // In the quit dialog, button1 saves and closes the dialog.
        dialog.findViewById(R.id.button1).performClick();
        assertFalse(dialog.isShowing());
        assertOneSavedRender(savedPictures());
        // The toast starts with the save message, which allows extra text after it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(sec.getString(R.string.toast_save_ok)));
        // The first picture is deleted so that the sharing check finds exactly one saved file.
        savedPictures()[0].delete();

        click(R.id.quit_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertShared(shadowOf(sec).getNextStartedActivity());

        click(R.id.quit_btn);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only closes the dialog; the activity keeps running.
        Phone.clickDialogButton(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(sec.isFinishing());
    }

    @Test
    public void rateOpensTheAppsPage() {
        click(R.id.show_preview_btn);
        click(R.id.rate_btn);
        Intent rate = shadowOf(sec).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse(sec.getString(R.string.url_hair)), rate.getData());
    }

    private static boolean logged(String tag, String message) {
        // The message must match exactly, not just contain the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void newStyleReturnsToTheCatalogueWithTheInterstitial() {
        click(R.id.select_frame_btn);
        assertEquals(0, Phone.shownScreen(sec));
        // Going back to the catalogue from the editor shows the interstitial.
        assertTrue(logged("Ads", "interstitial shown"));
    }

    @Test
    public void theBannerLoadsUnlessAdsAreRemoved() throws Exception {
        assertTrue(logged("Ads", "banner loaded"));
        assertEquals(android.view.View.VISIBLE, sec.findViewById(R.id.rootAdView).getVisibility());
        // The first editor is destroyed before a second one is opened with ads removed.
        controller.pause().stop().destroy();

        // Ownership is static, so the finally block resets it for later tests.
        IabHelper.setOwnedForTest("hairstudio.ads.remover", true);
        try {
            ShadowLog.clear();
            Sec paid = Phone.openEditorOnPhoto(Phone.pattern(200, 160)).get();
            assertEquals(android.view.View.GONE, paid.findViewById(R.id.rootAdView).getVisibility());
            assertFalse(logged("Ads", "banner loaded"));
            // The paid editor needs a chosen style before select_frame_btn can lead back to the
            // catalogue, where no interstitial may appear.
            Phone.chooseStyle(paid, 2, 0);
            paid.findViewById(R.id.select_frame_btn).performClick();
            assertFalse(logged("Ads", "interstitial shown"));
        } finally {
            IabHelper.setOwnedForTest("hairstudio.ads.remover", false);
        }
    }

    @Test
    public void thePhotoIsReplacedFromTheCameraAndTheGallery() throws Exception {
        click(R.id.take_photo_btn);
        File shot = new File(Phone.appFolder(), "temp/tmpImg.jpg");
        // The camera request uses code 1 and writes temp/tmpImg.jpg. Its answer starts a crop
        // request with code 100.
        Phone.answerCamera(sec, 1, shot, Phone.pattern(120, 90));
        IntentForResult crop = shadowOf(sec).getNextStartedActivityForResult();
        assertEquals(100, crop.requestCode);
        Phone.cropAll(sec, crop);
        // After cropping, the new 120 px wide photo replaces the old one, and the capture uri
        // points at the shot.
        assertEquals(120, editor.render(2).getWidth());
        assertEquals(Uri.fromFile(shot), Sec.mImageCaptureUri);

        click(R.id.open_gallery_btn);
        // The gallery request uses code 3. Its photo is cached under Downloads/Cache, which
        // becomes the new capture uri's folder.
        Phone.cropAll(sec, Phone.answerGallery(sec, 3, Phone.png(Phone.pattern(80, 60))));
        assertEquals(80, editor.render(2).getWidth());
        assertEquals(new File(Phone.appFolder(), "Downloads/Cache"), new File(Sec.mImageCaptureUri.getPath()).getParentFile());
    }

    @Test
    public void backGoesFromPreviewToEditorToCatalogueAndOut() {
        click(R.id.show_preview_btn);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back steps from screen 2 to 1 to 0. Only the third press finishes the activity, with
        // RESULT_CANCELED.
        sec.dispatchKeyEvent(back);
        assertEquals(1, Phone.shownScreen(sec));
        sec.dispatchKeyEvent(back);
        assertEquals(0, Phone.shownScreen(sec));
        assertFalse(sec.isFinishing());
        sec.dispatchKeyEvent(back);
        assertTrue(sec.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sec).getResultCode());
    }

    @Test
    public void recreationKeepsTheScreenAndTheAngle() {
        ((SeekBar) sec.findViewById(R.id.seekBar1)).setProgress(210);
        click(R.id.show_preview_btn);
        Sec again = controller.recreate().get();
        assertNotEquals(sec, again);
        assertEquals(2, Phone.shownScreen(again));
        // Progress 210 gives angle 210 − 180 = 30. The angle, the seek bar and screen 2 all
        // survive recreation.
        assertEquals(30, Sec.mImageView.GetAngle());
        assertEquals(210, ((SeekBar) again.findViewById(R.id.seekBar1)).getProgress());
    }
}
