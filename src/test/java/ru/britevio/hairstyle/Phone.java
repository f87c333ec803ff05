package ru.britevio.hairstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The host set up as a phone: storage mounted, a camera, a network; and ways to drive it. */
final class Phone {
    private Phone() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        setOnline(true);
        // a new process: the editor view and the strokes are process-wide
        Sec.mImageView = null;
        Sec.mImageCaptureUri = null;
        CurvesDrawer.Clear();
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** Starts the manifest's launcher activity the way the home screen does. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        ResolveInfo launcher = context().getPackageManager().resolveActivity(main, 0);
        main.setClassName(context(), launcher.activityInfo.name);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, main).setup();
    }

    static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), context().getString(R.string.folder_name));
    }

    /** Clicks a dialog's button; the dialog handles it on the main looper. */
    static void clickDialogButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, giving background threads time. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the editor as the start screen asks for it, once the start screen has run. */
    static ActivityController<Sec> openEditor(Intent intent) {
        return Robolectric.buildActivity(Sec.class, intent).setup();
    }

    static final String[] CATEGORY = {null, "Black", "Blonde", "Brunette", "Red", "Mens"};
    /** The catalogue's tab of each category code. */
    static final int[] TAB = {-1, 4, 1, 2, 3, 0};

    /**
     * The start screen runs first, as it reads the MD5 lists; then the editor opens on a photo,
     * as the cropper hands it on.
     */
    static ActivityController<Sec> openEditorOnPhoto(Bitmap photo) throws Exception {
        launch();
        File file = new File(appFolder(), "Downloads/Cache/hair_1.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png(photo));
        return openEditor(new Intent(context(), Sec.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
    }

    /** The editor on a photo with the blonde style hf5, which is on the device already, fitted. */
    static ActivityController<Sec> editorWithStyle() throws Exception {
        placeStyle(2, 5, Files.readAllBytes(servedStyle(2, 5).toPath()));
        ActivityController<Sec> editor = openEditorOnPhoto(pattern(200, 160));
        chooseStyle(editor.get(), 2, 0);
        return editor;
    }

    /** Private state of the app's objects, read as a test sees pixels. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static File styleFile(int type, int number) {
        return new File(appFolder(), "Downloads/" + CATEGORY[type] + "/hf" + number + ".png");
    }

    /** A style file on the device, as an earlier download left it. */
    static void placeStyle(int type, int number, byte[] content) throws IOException {
        File file = styleFile(type, number);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    static File servedStyle(int type, int number) {
        return new File("stubs/styles/" + CATEGORY[type].toLowerCase() + "/hf" + number + ".png");
    }

    /** Turns the catalogue to the category's tab and returns its grid. */
    static GridView grid(Sec sec, int type) {
        ViewPager pager = (ViewPager) sec.findViewById(R.id.pager);
        pager.setCurrentItem(TAB[type]);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            if (grid.getAdapter().getItemId(0) == type) {
                return grid;
            }
        }
        throw new AssertionError("no grid for " + type);
    }

    static void tapStyle(Sec sec, int type, int position) {
        GridView grid = grid(sec, type);
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
    }

    static int hits(String part) {
        return (int) ShadowLog.getLogsForTag("Analytics").stream().filter(l -> l.msg.contains(part)).count();
    }

    /** Chooses a style and waits until the editor holds it and face detection has run. */
    static void chooseStyle(Sec sec, int type, int position) {
        int faces = hits("/ face_detector /");
        tapStyle(sec, type, position);
        waitFor(() -> hits("/ face_detector /") > faces);
    }

    static int shownScreen(Sec sec) {
        return ((ViewFlipper) sec.findViewById(R.id.viewFlipper1)).getDisplayedChild();
    }

    /** The camera app answers: the shot goes to the file asked for, and the result is OK. */
    static void answerCamera(Activity activity, int requestCode, File shot, Bitmap picture) throws IOException {
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(Uri.fromFile(shot), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.write(shot.toPath(), png(picture));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /**
     * The gallery answers the image chooser with a picked picture; returns the cropper's request,
     * which follows once the picture is copied.
     */
    static IntentForResult answerGallery(Activity activity, int requestCode, byte[] picture) {
        pickInGallery(activity, requestCode, picture);
        IntentForResult[] crop = new IntentForResult[1];
        waitFor(() -> (crop[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(100, crop[0].requestCode);
        assertEquals(CropImage.class.getName(), crop[0].intent.getComponent().getClassName());
        return crop[0];
    }

    /** The gallery answers the image chooser with a picked picture. */
    static void pickInGallery(Activity activity, int requestCode, byte[] picture) {
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, chooser.requestCode);
        Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    static Activity openCropper(Intent intent) {
        return Robolectric.buildActivity(CropImage.class, intent).setup().get();
    }

    /** The user takes the cropper's whole picture; the result goes back to the activity that asked. */
    static void cropAll(Activity activity, IntentForResult crop) {
        Activity cropper = openCropper(crop.intent);
        findButton(cropper, activity.getString(android.R.string.ok)).performClick();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** A picture whose pixels all differ from their neighbours. */
    static Bitmap pattern(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.rgb(x * 6 % 256, y * 8 % 256, (x + y) * 3 % 256));
            }
        }
        return bitmap;
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static void assertSamePixels(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int x = 0; x < expected.getWidth(); x++) {
            for (int y = 0; y < expected.getHeight(); y++) {
                assertEquals(expected.getPixel(x, y), actual.getPixel(x, y));
            }
        }
    }

    static View findButton(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(shownTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
