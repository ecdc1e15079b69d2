/*
 * Puts the host activity into landscape, edge-to-edge playback with hidden bars, and later
 * restores how the window looked before. enter saves the orientation, system UI flags and cutout
 * mode into fields, sets active, then applies the immersive settings; exit and handleOnDestroy
 * call restore, which writes the saved values back and clears active. enter and exit do their
 * window work on the UI thread and settle the call from there.
 */
package com.fentenia.play;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Switches the window into landscape immersive playback and restores the
 * previously saved orientation, system UI flags and cutout mode on exit.
 */
@CapacitorPlugin(name = "AniPlusImmersivePlayer")
public class ImmersivePlayerPlugin extends Plugin {
  /**
   * Set by enter before any setting is applied and cleared only by restore; it guards both the
   * save and the restore.
   */
  private boolean active = false;
  private int previousOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  private int previousSystemUi = 0;
  /**
   * Read and written only on API 28 and later; on older versions it keeps this default.
   */
  private int previousCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;

  @PluginMethod
  public void enter(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        Window window = getActivity().getWindow();
        View decor = window.getDecorView();
        // Saving only when not already active stops a second enter from overwriting the saved
        // values with immersive ones, so restore still returns to the pre-playback state.
        if (!active) {
          previousOrientation = getActivity().getRequestedOrientation();
          previousSystemUi = decor.getSystemUiVisibility();
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            previousCutoutMode = window.getAttributes().layoutInDisplayCutoutMode;
          }
          active = true;
        }

        // Sensor landscape lets the device turn between both landscape directions but not to
        // portrait.
        getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Permit the app to draw into display cutouts on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          WindowManager.LayoutParams params = window.getAttributes();
          params.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
          window.setAttributes(params);
        }

        // The layout flags let content extend under the bars, the hide flags remove the bars, and
        // sticky immersive brings them back only briefly on a swipe.
        int immersiveFlags =
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_FULLSCREEN |
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor.setSystemUiVisibility(immersiveFlags);

        // On API 30 and later the insets controller hides the bars too, with a swipe showing them
        // transiently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          WindowInsetsController controller = window.getInsetsController();
          if (controller != null) {
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
          }
        }
        call.resolve();
      } catch (Exception exception) {
        call.reject("Could not enter immersive playback", exception);
      }
    });
  }

  @PluginMethod
  public void exit(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        restore();
        call.resolve();
      } catch (Exception exception) {
        call.reject("Could not restore the screen", exception);
      }
    });
  }

  private void restore() {
    // Does nothing unless enter saved state, so exit without enter, or a second exit, leaves the
    // window as it is.
    if (!active) return;
    Window window = getActivity().getWindow();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams params = window.getAttributes();
      params.layoutInDisplayCutoutMode = previousCutoutMode;
      window.setAttributes(params);
    }
    window.getDecorView().setSystemUiVisibility(previousSystemUi);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = window.getInsetsController();
      if (controller != null) {
        int types = 0;
        // A bar is shown only if the saved flags did not hide it; if the saved flags had
        // FULLSCREEN but not HIDE_NAVIGATION, only the navigation bars are shown.
        if ((previousSystemUi & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
          types |= WindowInsets.Type.statusBars();
        }
        if ((previousSystemUi & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
          types |= WindowInsets.Type.navigationBars();
        }
        if (types != 0) {
          controller.show(types);
        }
      }
    }
    getActivity().setRequestedOrientation(previousOrientation);
    active = false;
  }

  @Override
  protected void handleOnDestroy() {
    // Puts the screen back on teardown if playback was left active, calling restore directly
    // rather than through runOnUiThread.
    if (active && getActivity() != null) restore();
    super.handleOnDestroy();
  }
}
