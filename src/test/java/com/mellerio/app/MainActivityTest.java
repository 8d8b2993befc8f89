/*
 * Launches MainActivity and checks that every plugin the page calls is registered. It also checks
 * that a launch cover sits on top of the window until the page hides it or a timeout removes it.
 * The cover is found as the last child of the window's decor view. The main looper's clock is
 * advanced by hand to reach the fade and the timeout.
 */
package com.mellerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Plugin ids as the page names them; each must be found on the bridge.
     */
    private static final String[] PLUGINS = {
        "BatteryOptimization", "VoiceInput", "SpeechListener", "ShareIntake", "LaunchCover", "FileOpener"
    };

    private static ViewGroup decor(Page page) {
        return (ViewGroup) page.activity.getWindow().getDecorView();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startsWithAllPluginsUnderTheCover() {
        // Twice: the second start compares the app's versionName with the one the first stored.
        for (int start = 0; start < 2; start++) {
            Page page = Page.launch();
            for (String name : PLUGINS) assertNotNull(name, page.activity.getBridge().getPlugin(name));

            // The cover is expected as the decor view's last, and so topmost, child, with the
            // splash colour behind a glyph image.
            ViewGroup cover = (ViewGroup) decor(page).getChildAt(decor(page).getChildCount() - 1);
            assertEquals(ContextCompat.getColor(page.activity, R.color.splash_background),
                ((ColorDrawable) cover.getBackground()).getColor());
            ImageView glyph = (ImageView) cover.getChildAt(0);
            assertEquals(R.drawable.mellerio_icon_glyph, shadowOf(glyph.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void hideFadesTheCoverOut() throws Exception {
        Page page = Page.launch();
        int withCover = decor(page).getChildCount();
        assertTrue(page.call("LaunchCover", "hide").getBoolean("success"));
        // 250 ms of looper time is enough for the fade to finish and the cover to be removed from
        // the decor view.
        idle(250);
        assertEquals(withCover - 1, decor(page).getChildCount());
    }

    @Test
    public void coverGoesAfterTheSafetyTimeout() {
        Page page = Page.launch();
        int withCover = decor(page).getChildCount();
        // At 9.9 s the cover is still there and at 10.3 s it is gone, so the timeout and any fade
        // end between the two.
        idle(9_900);
        assertEquals(withCover, decor(page).getChildCount());
        idle(400);
        assertEquals(withCover - 1, decor(page).getChildCount());
    }
}
