/*
 * Starts the bridge activity with its native plugins registered, then colours the window, system
 * bars and web view from a saved theme choice. The choice is a boolean in private preferences that
 * defaults to dark; it also sets the bar icon style, and the web view is kept from darkening pages
 * on its own.
 */
package com.fentenia.play;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;

import com.fentenia.play.downloads.DownloadPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is created in super.onCreate.
        registerPlugin(DownloadPlugin.class);
        registerPlugin(ImmersivePlayerPlugin.class);
        registerPlugin(Media3PlayerPlugin.class);
        registerPlugin(GeckoBrowserPlugin.class);
        registerPlugin(SystemBarsPlugin.class);

        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("aniplus-theme", MODE_PRIVATE);
        boolean dark = prefs.getBoolean("dark", true);
        // In dark mode the navigation bar shares the background colour; in light mode it gets a
        // colour of its own.
        int background = Color.parseColor(dark ? "#111B2B" : "#F8F9FA");
        int navigationBar = Color.parseColor(dark ? "#111B2B" : "#F6F7FA");
        Window window = getWindow();
        window.getDecorView().setBackgroundColor(background);
        window.setStatusBarColor(background);
        window.setNavigationBarColor(navigationBar);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // The light status bar flag asks for dark icons, so it is cleared on a dark background and
        // set on a light one.
        if (dark) {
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

        if (getBridge() != null) {
            // Without a web view nothing further can be configured, so the method returns early.
            if (getBridge().getWebView() == null) {
                return;
            }
            getBridge().getWebView().setBackgroundColor(background);
            WebSettings webSettings = getBridge().getWebView().getSettings();
            // Allow media playback to start without a user gesture.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            // API 33 and later use the algorithmic darkening switch; API 29 to 32 use the
            // force-dark setting; below 29 neither is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                webSettings.setAlgorithmicDarkeningAllowed(false);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                webSettings.setForceDark(WebSettings.FORCE_DARK_OFF);
            }
        }
    }
}
