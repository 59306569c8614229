/*
 * Starts the package's launcher activity under Robolectric, lets the main looper run one second,
 * then builds the activity it started and asserts it is ActivityHome. launch turns an explicit
 * intent into a resumed activity by reflection; show then idles the looper, prints the title and
 * renders the decor view to a PNG.
 */
package com.renromex.eventcalendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.renromex.eventcalendar.activities.ActivityHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: launches the LAUNCHER activity as the launcher does, lets the
 * splash hand over, and writes a PNG of each screen reached to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void startsToHomeScreen() throws Exception {
        // Returns null when the manifest has no launcher activity, and launch then fails with a
        // NullPointerException.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.renromex.eventcalendar");
        Activity screen = launch(intent);
        // The splash hands over after one second; the home screen is the activity it starts.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        show(screen, "1-splash");
        // Robolectric only records the intent the splash passed to startActivity; the test builds
        // that activity itself, and a null here means none was started.
        screen = launch(shadowOf(screen).getNextStartedActivity());
        show(screen, "2-home");
        assertTrue(screen instanceof ActivityHome);
    }

    @SuppressWarnings("unchecked")
    static Activity launch(Intent intent) throws ClassNotFoundException {
        // Needs an explicit intent: the class comes from its component name.
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void show(Activity screen, String name) throws Exception {
        // Runs pending layout first; a zero-width or zero-height view makes createBitmap throw.
        ShadowLooper.idleMainLooper();
        View toolbar = screen.findViewById(R.id.tool_bar);
        CharSequence title = toolbar instanceof Toolbar ? ((Toolbar) toolbar).getTitle() : screen.getTitle();
        System.out.println("Screen " + name + ": " + screen.getClass().getSimpleName() + " \"" + title + "\"");
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
