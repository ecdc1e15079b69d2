package com.fentenia.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends PageTest {
    @Test
    public void startRegistersPluginsAndAppliesTheSavedTheme() {
        for (String plugin : new String[] {"AniPlusDownloader", "AniPlusImmersivePlayer", "AniPlusMedia3", "AniPlusGeckoBrowser", "AniPlusSystemBars"})
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        assertTheme(activity, true);
        WebView webView = activity.getBridge().getWebView();
        assertEquals(Color.parseColor("#111B2B"), shadowOf(webView).getBackgroundColor());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());

        activity.getSharedPreferences("aniplus-theme", Context.MODE_PRIVATE).edit().putBoolean("dark", false).commit();
        assertTheme(Robolectric.buildActivity(MainActivity.class).setup().get(), false);
    }

    static void assertTheme(MainActivity activity, boolean dark) {
        Window window = activity.getWindow();
        assertEquals(Color.parseColor(dark ? "#111B2B" : "#F8F9FA"), window.getStatusBarColor());
        assertEquals(Color.parseColor(dark ? "#111B2B" : "#F6F7FA"), window.getNavigationBarColor());
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        assertEquals(dark ? 0 : light, window.getDecorView().getSystemUiVisibility() & light);
    }
}
