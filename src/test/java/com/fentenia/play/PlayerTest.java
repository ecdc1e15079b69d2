package com.fentenia.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PlayerTest extends PageTest {
    @Before
    public void start() throws Exception {
        serve(exchange -> {
            exchange.sendResponseHeaders(200, 1024);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.close();
        });
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
    }

    /** The views of the dialog that play opened: its PlayerView first, then its text buttons. */
    List<View> playerDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<View> views = new ArrayList<>(), found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        for (View view : views) if (view instanceof PlayerView) found.add(0, view);
        for (View view : views) if (view.getClass() == TextView.class) found.add(view);
        return found;
    }

    Player play(String options) throws Exception {
        assertTrue(call("AniPlusMedia3", "play", options).getBoolean("success"));
        return ((PlayerView) playerDialog().get(0)).getPlayer();
    }

    @Test
    public void playShowsThePlayerWithItsQueueAndSubtitles() throws Exception {
        String playback = listen("AniPlusMedia3", "playback");
        Player player = play("{\"url\":\"" + base + "/1.mp4\",\"title\":\"One\",\"subtitleUrl\":\"" + base + "/1.srt?x=1\",\"episodeQueue\":["
            + "{\"title\":\"Two\",\"link\":\"" + base + "/2.mp4\"},{\"title\":\"Lost\"},{\"title\":\"Three\",\"link\":\"" + base + "/3.m3u8\",\"mimeType\":\"application/x-mpegURL\"}]}");
        List<View> views = playerDialog();
        assertEquals("✕", ((TextView) views.get(1)).getText().toString());
        assertEquals("قسمت‌ها  ▾", ((TextView) views.get(2)).getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        String[] titles = new String[player.getMediaItemCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = player.getMediaItemAt(i).mediaMetadata.title.toString();
        assertArrayEquals(new String[] {"One", "Two", "Three"}, titles);
        assertEquals(base + "/2.mp4", player.getMediaItemAt(1).localConfiguration.uri.toString());
        assertEquals(MimeTypes.APPLICATION_M3U8, player.getMediaItemAt(2).localConfiguration.mimeType);
        MediaItem.SubtitleConfiguration subtitle = player.getMediaItemAt(0).localConfiguration.subtitleConfigurations.get(0);
        assertEquals(MimeTypes.APPLICATION_SUBRIP, subtitle.mimeType);
        assertEquals(base + "/1.srt?x=1", subtitle.uri.toString());
        assertFalse(events(playback, event -> event.has("type")).isEmpty());

        views.get(2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(2, player.getCurrentMediaItemIndex());

        assertFalse(call("AniPlusMedia3", "play", "{\"url\":\"file:///sdcard/1.mp4\"}").getBoolean("success"));
    }

    @Test
    public void nextUrlIsTheOnlyNextItemWithoutAQueue() throws Exception {
        Player player = play("{\"url\":\"" + base + "/1.mp4\",\"nextUrl\":\"" + base + "/2.mp4\"}");
        assertEquals(2, player.getMediaItemCount());
        assertEquals(base + "/2.mp4", player.getMediaItemAt(1).localConfiguration.uri.toString());
        assertEquals("قسمت بعد", player.getMediaItemAt(1).mediaMetadata.title.toString());
    }

    boolean dismissed(String playback) throws Exception {
        return events(playback, event -> true).toString().contains("dismissed");
    }

    @Test
    public void pauseKeepsTheSessionCloseEndsItAndClosingByHandIsReported() throws Exception {
        String playback = listen("AniPlusMedia3", "playback");
        Player player = play("{\"url\":\"" + base + "/1.mp4\"}");
        call("AniPlusMedia3", "pause", "{}");
        assertFalse(player.getPlayWhenReady());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        call("AniPlusMedia3", "close", "{}");
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(dismissed(playback));

        play("{\"url\":\"" + base + "/1.mp4\"}");
        playerDialog().get(1).performClick();
        assertTrue(waitFor(() -> dismissed(playback) ? true : null, 10_000));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void immersiveEnterAndExitRestoreTheFirstSavedState() throws Exception {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        int cutout = activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
        call("AniPlusImmersivePlayer", "exit", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        for (int i = 0; i < 2; i++) assertTrue(call("AniPlusImmersivePlayer", "enter", "{}").getBoolean("success"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        call("AniPlusImmersivePlayer", "exit", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(flags, decor.getSystemUiVisibility());
        assertEquals(cutout, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        call("AniPlusImmersivePlayer", "enter", "{}");
        controller.pause().stop().destroy();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void setThemeAppliesAndSavesTheChoice() throws Exception {
        call("AniPlusSystemBars", "setTheme", "{\"dark\":false}");
        StartTest.assertTheme(activity, false);
        assertTrue(call("AniPlusSystemBars", "setTheme", "{\"dark\":true}").getBoolean("success"));
        StartTest.assertTheme(activity, true);
        call("AniPlusSystemBars", "setTheme", "{}");
        StartTest.assertTheme(Robolectric.buildActivity(MainActivity.class).setup().get(), false);
    }
}
