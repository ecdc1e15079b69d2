package com.fentenia.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;

public class GeckoBrowserTest extends PageTest {
    static final String URL = "https://example.org/watch?v=1";

    @Test
    public void openShowsTheUrlAndResolvesWhenTheBrowserCloses() throws Exception {
        assertTrue(call("AniPlusGeckoBrowser", "availability", "{}").getJSONObject("data").getBoolean("available"));
        String open = send("AniPlusGeckoBrowser", "open", "{\"url\":\"" + URL + "\"}");
        Intent started = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult(), 10_000).intent;
        assertEquals(GeckoBrowserActivity.class.getName(), started.getComponent().getClassName());

        GeckoBrowserActivity browser = Robolectric.buildActivity(GeckoBrowserActivity.class, started).setup().get();
        GeckoView view = (GeckoView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(URL, view.getSession().getLoadedUri());
        assertTrue(replies(open).isEmpty());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertTrue(reply(open).getBoolean("success"));
    }

    @Test
    public void openRejectsAnythingButAPlainHttpsUrl() throws Exception {
        for (String url : new String[] {"http://example.org/", "https://user:pass@example.org/", ""})
            assertFalse(url, call("AniPlusGeckoBrowser", "open", "{\"url\":\"" + url + "\"}").getBoolean("success"));
    }
}
