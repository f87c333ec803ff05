/*
 * Robolectric tests of the style catalogue (screen 0) and of what happens when a style is chosen
 * from it. Before each test the phone is set up and two StyleServer instances are made on the
 * hosts named by R.string.host_1 and R.string.host_2; both are closed afterwards. Each test opens
 * the editor on a 200×160 pattern photo, taps or chooses a blonde style, and then checks several
 * results: the shown screen, the style file on disk, the request counts of both hosts, the
 * analytics hits, and the dialogs and toasts.
 */
package ru.britevio.hairstyle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The style catalogue, choosing a style, and the download's error paths. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Style type index used by the Phone helpers and by the per-type arrays in the first test,
     * where index 2 is the "blonde/bl" thumbnails; the hit label "2_5" below is this type with
     * style number 5.
     */
    private static final int BLONDE = 2;
    /**
     * Colour that the rendered editor shows at (100, 40), where the blonde style covers the photo.
     */
    private static final int BLONDE_COLOUR = 0xFFF2C94C;
    /**
     * Each server counts its requests; the tests read these counts and can set failing and hold on
     * a server.
     */
    private StyleServer host1;
    private StyleServer host2;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        host1 = new StyleServer(R.string.host_1);
        host2 = new StyleServer(R.string.host_2);
    }

    @After
    public void tearDown() {
        host1.close();
        host2.close();
    }

    /**
     * Total over both hosts; zero proves that no download was attempted, whichever host would have
     * been picked.
     */
    private int requests() {
        return host1.requests.get() + host2.requests.get();
    }

    /**
     * Pixel coordinates used by the tests refer to this 200×160 photo.
     */
    private static Sec open() throws Exception {
        return Phone.openEditorOnPhoto(Phone.pattern(200, 160)).get();
    }

    @Test
    public void fiveTabsOfThumbnailsHighestFirstWithNewAndDownloadBadges() throws Exception {
        // Only blonde style 5 is placed on the device before opening, so it is the one cell
        // expected to lack the download mark checked below.
        Phone.placeStyle(BLONDE, 5, Files.readAllBytes(Phone.servedStyle(BLONDE, 5).toPath()));
        Sec sec = open();
        assertEquals(0, Phone.shownScreen(sec));
        ViewPager pager = (ViewPager) sec.findViewById(R.id.pager);
        // The pager starts on its second page, not the first.
        assertEquals(1, pager.getCurrentItem());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        // The tab order (mens, blonde, brunette, red, black) differs from the type order 1..5 used
        // for the grids below (black, blonde, brunette, red, mens).
        assertEquals(List.of(sec.getString(R.string.mens_tab), sec.getString(R.string.blonde_tab),
                sec.getString(R.string.brunette_tab), sec.getString(R.string.red_tab), sec.getString(R.string.black_tab)), titles);

        Resources res = sec.getResources();
        // The min, max and thumbs arrays are indexed by type, so index 0 is an unused placeholder.
        int[] min = {0, R.integer.new_balck_min, R.integer.new_blonde_min, R.integer.new_brunette_min, R.integer.new_red_min, R.integer.new_mens_min};
        int[] max = {0, R.integer.new_black_max, R.integer.new_blonde_max, R.integer.new_brunette_max, R.integer.new_red_max, R.integer.new_mens_max};
        String[] thumbs = {null, "black/bk", "blonde/bl", "brunette/br", "red/rd", "mens/mn"};
        // Expected cell side, from which the badge sample point is taken. For example, with a 320
        // px short display side, side is 320 / 2 − 15 = 145, and the sample point is (145 − 14,
        // 14) = (131, 14), near the top right corner.
        int side = Math.min(res.getDisplayMetrics().widthPixels, res.getDisplayMetrics().heightPixels) / 2 - 15;
        for (int type = 1; type <= 5; type++) {
            GridView grid = Phone.grid(sec, type);
            int count = res.getInteger(max[type]);
            assertEquals(count, grid.getCount());
            // Thumbnails are decoded on a background pool and set later on the UI thread, so the
            // test waits until the last cell has a drawable before comparing.
            Phone.waitFor(() -> ((OverlayImageView) grid.getChildAt(grid.getChildCount() - 1)).getDrawable() != null);
            for (int position = 0; position < count; position++) {
                OverlayImageView cell = (OverlayImageView) grid.getChildAt(position);
                // Cells run from the highest number down. With count 5, position 0 holds number 5
                // and position 4 holds number 1.
                int number = count - position;
                Bitmap thumb = BitmapFactory.decodeStream(sec.getAssets().open(thumbs[type] + number + ".jpg"));
                assertTrue(thumb.sameAs(((BitmapDrawable) cell.getDrawable()).getBitmap()));

                Bitmap shown = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
                cell.draw(new Canvas(shown));
                // A style counts as new when its number lies within the type's [min, max] range,
                // both ends included; only new cells must show the fixed badge colour at the
                // sample point.
                boolean isNew = number >= res.getInteger(min[type]) && number <= res.getInteger(max[type]);
                assertEquals(isNew, shown.getPixel(side - side / 10, side / 10) == 0xFFE53935);
                boolean onDevice = type == BLONDE && number == 5;
                // Every cell except the one placed on the device must show the fixed colour at
                // (26, 26).
                assertEquals(!onDevice, shown.getPixel(26, 26) == 0xFF2979FF);
            }
        }
    }

    @Test
    public void aMissingStyleIsDownloadedAndFittedOnThePhoto() throws Exception {
        Sec sec = open();
        // tapStyle is used here rather than chooseStyle, so the progress dialog can be seen while
        // the download is still running.
        Phone.tapStyle(sec, BLONDE, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The editor is checked only after the face_detector hit has been counted once.
        Phone.waitFor(() -> Phone.hits("/ face_detector /") == 1);

        assertEquals(1, Phone.shownScreen(sec));
        File style = Phone.styleFile(BLONDE, 5);
        assertArrayEquals(Files.readAllBytes(Phone.servedStyle(BLONDE, 5).toPath()), Files.readAllBytes(style.toPath()));
        // The download also leaves a .nomedia file beside the style.
        assertTrue(new File(style.getParentFile(), ".nomedia").exists());
        // Where the style lies, the render shows its colour. At (100, 150) it is fully opaque but
        // not that colour, so the photo shows through there.
        Bitmap render = Sec.mImageView.render(1);
        assertEquals(BLONDE_COLOUR, render.getPixel(100, 40));
        assertEquals(0xFF, render.getPixel(100, 150) >>> 24);
        assertNotEquals(BLONDE_COLOUR, render.getPixel(100, 150));
        assertEquals(1, Phone.hits("/ choose_style / 2_5"));
        // The tips dialog follows the first fitted style.
        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals(sec.getString(R.string.tips), shadowOf(tips).getTitle().toString());
        assertTrue(tips.isShowing());

        // the tips show once per install
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The test goes back to the catalogue and chooses blonde position 1 (style 4, by the
        // highest-first order). Only the dialogs shown after the recorded count are searched for a
        // second tips title.
        sec.findViewById(R.id.select_frame_btn).performClick();
        Phone.chooseStyle(sec, BLONDE, 1);
        assertTrue(Phone.styleFile(BLONDE, 4).exists());
        assertFalse(ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size()).stream()
                .anyMatch(d -> shadowOf(d).getTitle() != null
                        && sec.getString(R.string.tips).equals(shadowOf(d).getTitle().toString())));
    }

    @Test
    public void aStyleOnTheDeviceThatMatchesItsMd5IsUsedWithoutDownload() throws Exception {
        Phone.placeStyle(BLONDE, 5, Files.readAllBytes(Phone.servedStyle(BLONDE, 5).toPath()));
        Sec sec = open();
        Phone.chooseStyle(sec, BLONDE, 0);
        // A file whose content matches its list entry causes no request to either host.
        assertEquals(0, requests());
        assertEquals(1, Phone.shownScreen(sec));
        assertEquals(BLONDE_COLOUR, Sec.mImageView.render(1).getPixel(100, 40));
    }

    @Test
    public void offlineShowsTheNetErrorAndNoEditor() throws Exception {
        Sec sec = open();
        // The connection is switched off only after opening, so only the tap is affected.
        Phone.setOnline(false);
        Phone.tapStyle(sec, BLONDE, 0);
        Phone.waitFor(() -> sec.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Phone.shownScreen(sec));
        assertFalse(Phone.styleFile(BLONDE, 5).exists());
        assertEquals(0, requests());
    }

    @Test
    public void aFailingHostIsDroppedAndTheOtherServes() throws Exception {
        // Every request to the first host fails, so each style that arrives must have come from
        // the second.
        host1.failing = true;
        Sec sec = open();
        // the first host is picked at random: choose until the failing one has been asked
        for (int tries = 0; host1.requests.get() == 0; tries++) {
            // The cap keeps the loop from running forever if the first host is never picked.
            assertTrue(tries < 30);
            // The file is deleted each round so that every choice needs a fresh download.
            Phone.styleFile(BLONDE, 5).delete();
            Phone.chooseStyle(sec, BLONDE, 0);
            assertEquals(1, Phone.shownScreen(sec));
            assertTrue(Phone.styleFile(BLONDE, 5).exists());
            sec.findViewById(R.id.select_frame_btn).performClick();
        }
    }

    @Test
    public void aChangedFileIsDownloadedAgainAndAnUnlistedOneDeleted() throws Exception {
        // Wrong content under the right name must be replaced by the served bytes.
        Phone.placeStyle(BLONDE, 5, "not the style".getBytes());
        Sec sec = open();
        Phone.chooseStyle(sec, BLONDE, 0);
        assertTrue(requests() > 0);
        assertArrayEquals(Files.readAllBytes(Phone.servedStyle(BLONDE, 5).toPath()),
                Files.readAllBytes(Phone.styleFile(BLONDE, 5).toPath()));

        File unlisted = Phone.styleFile(BLONDE, 99);
        Files.write(unlisted.toPath(), "a style that no list names".getBytes());
        // For a file that no list names, CheckFile returns true and deletes it. The next test
        // shows it returns false for a matching file.
        assertTrue(FileChecker.CheckFile(BLONDE, unlisted));
        assertFalse(unlisted.exists());
    }

    @Test
    public void md5ListsWithABlankLineAndNoFinalNewlineAreRead() throws Exception {
        // the bundled lists, each with a blank line and without its final newline
        File apk = new File(Phone.appFolder().getParentFile(), "lists.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String list : new String[] {"black/black", "blonde/blonde", "brunette/brunette", "red/red", "mens/mens"}) {
                String text = new String(Phone.context().getAssets().open(list + ".md5").readAllBytes());
                zip.putNextEntry(new ZipEntry("assets/" + list + ".md5"));
                // trim drops the final newline, and replaceFirst doubles the first newline, so
                // "a\nb\n" becomes "a\n\nb".
                zip.write(text.trim().replaceFirst("\n", "\n\n").getBytes());
            }
        }
        // Reflection builds an AssetManager that reads only this zip, through the hidden ApkAssets
        // and AssetManager.Builder classes.
        Class<?> apkAssets = Class.forName("android.content.res.ApkAssets");
        Class<?> builder = Class.forName("android.content.res.AssetManager$Builder");
        Object assets = builder.getConstructor().newInstance();
        builder.getMethod("addApkAssets", apkAssets).invoke(assets, apkAssets.getMethod("loadFromPath", String.class).invoke(null, apk.getPath()));
        AssetManager lists = (AssetManager) builder.getMethod("build").invoke(assets);
        // FileChecker reads its lists from this wrapper, so the altered lists replace the bundled
        // ones.
        FileChecker.Init(new ContextWrapper(Phone.context()) {
            @Override
            public AssetManager getAssets() {
                return lists;
            }
        });
        Phone.placeStyle(BLONDE, 5, Files.readAllBytes(Phone.servedStyle(BLONDE, 5).toPath()));
        // false here means the matching file was found in the altered list, so the blank line and
        // the missing final newline did not break reading.
        assertFalse(FileChecker.CheckFile(BLONDE, Phone.styleFile(BLONDE, 5)));
    }

    @Test
    public void cancellingTheDownloadLeavesNoPartialFile() throws Exception {
        // Both hosts share one latch, so whichever host is picked stalls until it is released. The
        // test still sees a partial file before release, so bytes are sent before the stall.
        CountDownLatch hold = new CountDownLatch(1);
        host1.hold = hold;
        host2.hold = hold;
        Sec sec = open();
        Phone.tapStyle(sec, BLONDE, 0);
        File style = Phone.styleFile(BLONDE, 5);
        Phone.waitFor(() -> style.length() > 0);
        // the user cancels, and the dialog tells the download, before more data comes
        ShadowDialog.getLatestDialog().cancel();
        // Runs the cancel handling queued on the main looper before the host is let go.
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        // After release, the partial file must be removed and the catalogue stay shown.
        Phone.waitFor(() -> !style.exists());
        assertEquals(0, Phone.shownScreen(sec));
    }
}
