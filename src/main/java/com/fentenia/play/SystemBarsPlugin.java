/*
 * Switches the host window between a dark and a light look for its background, status bar and
 * navigation bar on the UI thread, and stores the choice in the "aniplus-theme" preferences under
 * dark. A call without dark is treated as light.
 */
package com.fentenia.play;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AniPlusSystemBars")
public class SystemBarsPlugin extends Plugin {
    @PluginMethod
    public void setTheme(PluginCall call) {
        boolean dark = call.getBoolean("dark", false);
        getActivity().runOnUiThread(() -> {
            // Persist the chosen theme.
            getActivity().getSharedPreferences("aniplus-theme", Activity.MODE_PRIVATE)
                .edit().putBoolean("dark", dark).apply();
            Window window = getActivity().getWindow();
            // Page background and status bar share one color so the bar blends into the page; in
            // light mode the navigation bar gets its own shade.
            int pageBackground = Color.parseColor(dark ? "#111B2B" : "#F8F9FA");
            window.getDecorView().setBackgroundColor(pageBackground);
            window.setStatusBarColor(Color.parseColor(dark ? "#111B2B" : "#F8F9FA"));
            window.setNavigationBarColor(Color.parseColor(dark ? "#111B2B" : "#F6F7FA"));
            View decor = window.getDecorView();
            // Starts from the current flags so only the light-bar bits change and any other
            // visibility flags are kept.
            int flags = decor.getSystemUiVisibility();
            if (dark) {
                // Light status bar mode draws dark icons for a light bar, so it is cleared for
                // dark and set for light.
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            // The light navigation bar flag exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (dark) {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                } else {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }
            decor.setSystemUiVisibility(flags);
            // Turn off the system's contrast scrims behind the bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setNavigationBarContrastEnforced(false);
                window.setStatusBarContrastEnforced(false);
            }
            call.resolve();
        });
    }
}
