package com.mellerio.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native cover that keeps the splash look on screen until the web app is ready.
 *
 * MainActivity adds this view on top of the WebView when the activity is
 * created. The web app calls LaunchCover.hide() once it is ready, and the
 * cover then fades away.
 */
@CapacitorPlugin(name = "LaunchCover")
public class LaunchCoverPlugin extends Plugin {

  /** Duration of the fade-out when the cover is removed. */
  private static final long FADE_MS = 200L;

  /** Safety net: if the web app never calls hide(), don't trap the user on
   *  this view forever. */
  private static final long SAFETY_TIMEOUT_MS = 10_000L;

  /** Size of the centered icon, in dp. */
  private static final int ICON_DP = 288;

  /** The currently attached cover; show() uses it to avoid stacking two covers. */
  private static View cover;

  /**
   * Called from MainActivity.onCreate(); attaches a full-screen cover with the
   * app icon to the window's decor view.
   */
  static void show(Activity activity) {
    // cover is cleared as soon as a fade starts, so a show() during a fade attaches a fresh cover.
    if (cover != null) return;

    FrameLayout container = new FrameLayout(activity);
    // Same solid colour as the system splash, so the handoff is invisible.
    container.setBackgroundColor(ContextCompat.getColor(activity, R.color.splash_background));
    container.setClickable(true); // swallow touches so the WebView underneath can't be reached
    container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

    ImageView logo = new ImageView(activity);
    logo.setImageResource(R.drawable.mellerio_icon_glyph);

    // For example, 288 dp at density 2.75 gives 792 px.
    int px = Math.round(ICON_DP * activity.getResources().getDisplayMetrics().density);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px, px, Gravity.CENTER);
    container.addView(logo, lp);

    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    decor.addView(container, new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ));
    cover = container;

    // Posted on the main looper so remove() runs on the UI thread. If hide() came first, the null
    // check in remove() makes this a no-op.
    new Handler(Looper.getMainLooper()).postDelayed(LaunchCoverPlugin::remove, SAFETY_TIMEOUT_MS);
  }

  private static void remove() {
    final View v = cover;
    if (v == null) return;
    // Cleared before the fade, so a second remove() (hide() plus the timeout) does nothing.
    cover = null;
    v.animate()
      .alpha(0f)
      .setDuration(FADE_MS)
      .withEndAction(() -> {
        // The parent is read again at the end, since the view may already have been detached along
        // with its window.
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent != null) parent.removeView(v);
      })
      .start();
  }

  /** Called by the web app once it is ready to be shown. */
  @PluginMethod
  public void hide(PluginCall call) {
    // View changes must run on the UI thread. The call resolves right away, before the fade has
    // finished.
    getActivity().runOnUiThread(LaunchCoverPlugin::remove);
    call.resolve();
  }
}
