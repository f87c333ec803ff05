/*
 * Starts the app through its manifest launcher on a set-up phone and checks that the app's own
 * Application class and the start screen are running. It checks that the screen shows the start,
 * camera and remove-ads texts and has logged an analytics screen event. The decor view is then
 * drawn to target/start-screen.png and read back.
 */
package ru.britevio.hairstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the launcher activity through the manifest's Application, on a phone. Prints the
 * start screen's texts and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startScreenOpensThroughManifestLauncher() throws Exception {
        // Sends every log line to standard output as well, next to the printed texts.
        ShadowLog.stream = System.out;
        Phone.setUp();
        Activity activity = Phone.launch().get();

        // Application is the app's class in this package, not android.app.Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertTrue(activity instanceof StartScreen);
        View window = activity.getWindow().getDecorView();
        List<String> texts = Phone.shownTexts(window);
        System.out.println("Start screen shows: " + texts);
        assertTrue(texts.containsAll(List.of(activity.getString(R.string.start),
                activity.getString(R.string.start_cam), activity.getString(R.string.rem_adv))));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(l -> l.msg.equals("screen " + StartScreen.class.getName())));

        // The bitmap takes the decor view's laid-out size, so it is only meaningful after setup
        // has measured the window.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // A relative path; FileOutputStream does not create folders, so target must exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
        assertEquals(window.getWidth(), android.graphics.BitmapFactory.decodeFile(png.getPath()).getWidth());
    }
}
