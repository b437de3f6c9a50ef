/*
 * Builds StandaloneActivity under Robolectric from the manifest's launcher intent with the
 * television qualifiers, then runs the main looper in timed rounds. This lets work posted from
 * background threads reach the views. start() then lays the decor view out at full size, draws it
 * with native graphics into a bitmap, and writes both the picture and the visible texts under
 * target. texts() walks visible views depth first, so a parent's text comes before its children's.
 */
package uk.pelnono.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android does, through the launcher intent of the manifest, lets it
 * settle, and writes what the screen shows: target/screen.png and target/screen.txt. The README's
 * start command runs this; the tests use its launch and settle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** A 1080p television. */
    static final String TV = "w960dp-h540dp-land-television-xhdpi";

    static ActivityController<StandaloneActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Asking the package manager for the launch intent means a manifest that launches
        // something else fails here. The same intent is then passed to buildActivity.
        if (intent == null || !StandaloneActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("the manifest launches no StandaloneActivity");
        }
        // setup() takes the activity through create, start and resume before the first settle.
        ActivityController<StandaloneActivity> app =
                Robolectric.buildActivity(StandaloneActivity.class, intent).setup();
        settle(300);
        return app;
    }

    /** Runs the main looper for a while, so background answers land. */
    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The do-while idles at least once even when ms is zero. Each 10 ms sleep gives other
        // threads time to post, and the last idle runs whatever they posted during the final
        // sleep.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the check holds, for at most ms. */
    static boolean settleUntil(long ms, java.util.function.BooleanSupplier check) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Each round settles 20 ms and then tests the check. After the deadline it is tested
            // once more, so a check that comes true in the last round still counts. For example,
            // with ms 100 that is about five rounds.
            settle(20);
            if (check.getAsBoolean()) return true;
        }
        return check.getAsBoolean();
    }

    /** Every shown text under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An INVISIBLE or GONE view hides its whole subtree, so none of its children are read.
        // Empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    @Test
    public void start() throws Exception {
        StandaloneActivity app = launch().get();
        settle(1000);
        View screen = app.getWindow().getDecorView();
        // 1920 by 1080 pixels is the TV qualifier's 960 by 540 dp at xhdpi's factor of two,
        // measured exactly.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1920, 1080);
        Bitmap picture = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File dir = new File("target");
        // The target directory is created relative to the working directory if it is missing.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            // PNG is lossless, so the quality argument has no effect on the image.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            for (String text : texts(screen)) out.println(text);
        }
        System.out.println("Screen: target/screen.png and target/screen.txt");
        for (String text : texts(screen)) System.out.println("  " + text);
    }
}
