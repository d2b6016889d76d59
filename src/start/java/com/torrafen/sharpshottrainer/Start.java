/*
 * Runs the app once as a JUnit test under Robolectric so it can start without a device. It marks
 * storage as mounted and supplies media info, builds and sets up MainActivity, and drains the main
 * looper. It then prints the toolbar title and every visible text under the main frame, draws the
 * whole window twice into one bitmap and writes it out as a PNG.
 */
package com.torrafen.sharpshottrainer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrafen.sharpshottrainer.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher: Robolectric stands in for the phone. It does the host's part (mounted storage,
 * media info for the sounds), starts MainActivity as the launcher would, prints the toolbar title
 * and the home screen's texts and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void run() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's media player needs info for each data source. Returning an empty MediaInfo
        // for every source lets sound loading go ahead.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted during startup so the home screen is filled before its texts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        PrintTexts(activity.findViewById(R.id.frame));

        View root = activity.getWindow().getDecorView();
        // Sized to the whole decor view so the screenshot covers the toolbar as well as the
        // section.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw starts the section's fade-in; the second, a second later, shows its end.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and prints TextViews in child order. Only each view's own
     * visibility is checked, so a visible text inside a hidden parent is still printed.
     */
    private static void PrintTexts(View view)
    {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                PrintTexts(((ViewGroup) view).getChildAt(i));
    }
}
