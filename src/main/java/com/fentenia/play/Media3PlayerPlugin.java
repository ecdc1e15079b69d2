/*
 * Shows a full-screen Media3 video player in a dialog over the host activity. It plays one HTTP(S)
 * URL, optionally followed by up to eight queued episodes or a single next URL, and reports
 * playback state to the web layer as "playback" events. play builds the player, view, overlay
 * buttons and playlist on the UI thread, after tearing down any earlier session through release.
 * Every exit path also uses release: close, a user dismissal, a startup failure and activity
 * destruction. While a session runs, a main-thread tick posts position events every five seconds,
 * and the activity stays in sensor landscape until release restores the orientation saved at
 * start.
 */
package com.fentenia.play;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "AniPlusMedia3")
public class Media3PlayerPlugin extends Plugin {
    /**
     * Player, view and hosting dialog exist only during a session; release nulls all three, and
     * callbacks check player for null before touching it.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    private Dialog dialog;
    /**
     * True from the start of play until release restores the orientation; the episode chooser also
     * refuses to act once it is false.
     */
    private boolean sessionActive = false;
    /**
     * Bound to the main looper so the tick reads the player on the same thread that creates and
     * releases it.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            // Ends the loop: once release has nulled the player, the tick returns without
            // rescheduling itself.
            if (player == null) return;
            JSObject event = new JSObject();
            event.put("type", "position");
            event.put("positionMs", player.getCurrentPosition());
            // getDuration gives C.TIME_UNSET while the length is still unknown, so listeners can
            // receive that value early in playback.
            event.put("durationMs", player.getDuration());
            event.put("itemIndex", player.getCurrentMediaItemIndex());
            notifyListeners("playback", event);
            // Re-posts itself, giving one position event roughly every 5000 ms until
            // removeCallbacks in release or play cancels it.
            progressHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Every event shares the "playback" channel and is told apart by type; message is added only
     * when non-null, so ready, buffering, ended and dismissed carry none.
     */
    private void emit(String type, String message) {
        JSObject event = new JSObject();
        event.put("type", type);
        if (message != null) event.put("message", message);
        notifyListeners("playback", event);
    }

    /**
     * Accepts only URLs whose parsed scheme is http or https in any letter case; null, empty,
     * relative or other-scheme strings return false.
     */
    private static boolean isHttp(String url) {
        if (url == null || url.isEmpty()) return false;
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    /**
     * Maps HLS and DASH MIME strings, case-insensitively, to Media3 types; anything else yields
     * null, so the item carries no MIME type and the source factory infers the format from the
     * URI.
     */
    private static String streamMime(String mime) {
        if ("application/x-mpegURL".equalsIgnoreCase(mime) || "application/vnd.apple.mpegurl".equalsIgnoreCase(mime)) return MimeTypes.APPLICATION_M3U8;
        if ("application/dash+xml".equalsIgnoreCase(mime)) return MimeTypes.APPLICATION_MPD;
        return null;
    }

    private MediaItem item(String url, String title, String mime, String subtitleUrl) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(url)).setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build());
        String type = streamMime(mime);
        if (type != null) builder.setMimeType(type);
        // Subtitles attach only for an HTTP(S) URL, so the empty string passed for queued episodes
        // adds none.
        if (isHttp(subtitleUrl)) {
            String path = Uri.parse(subtitleUrl).getPath();
            boolean srt = path != null && path.toLowerCase().endsWith(".srt");
            MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl)).setMimeType(srt ? MimeTypes.APPLICATION_SUBRIP : MimeTypes.TEXT_VTT).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build();
            builder.setSubtitleConfigurations(Collections.singletonList(subtitle));
        }
        return builder.build();
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url", "");
        // Rejects before touching the UI thread, so a bad URL leaves any running session
        // untouched.
        if (!isHttp(url)) { call.reject("Valid HTTP(S) media URL required"); return; }
        getActivity().runOnUiThread(() -> {
            try {
                // Tears down any earlier session first; this must precede saving the orientation,
                // because release restores the earlier saved value and reading it before would
                // capture the forced landscape.
                release();
                previousOrientation = getActivity().getRequestedOrientation();
                sessionActive = true;
                // Landscape for the playback session; restored in release().
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                // HTTP source with 12 s connect and 18 s read timeouts; cross-protocol redirects
                // let an https URL redirect to http and the reverse.
                DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                    .setConnectTimeoutMs(12_000).setReadTimeoutMs(18_000).setAllowCrossProtocolRedirects(true);
                player = new ExoPlayer.Builder(getActivity()).setMediaSourceFactory(new DefaultMediaSourceFactory(http)).build();
                playerView = new PlayerView(getActivity());
                playerView.setPlayer(player);
                playerView.setUseController(true);
                playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
                playerView.setKeepScreenOn(true);
                FrameLayout root = new FrameLayout(getActivity());
                root.setBackgroundColor(0xFF000000);
                root.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Close button overlaid on the player.
                TextView close = new TextView(getActivity());
                close.setText("✕");
                close.setTextColor(0xFFFFFFFF);
                close.setTextSize(23);
                close.setContentDescription("بستن پخش ویدیو");
                close.setGravity(Gravity.CENTER);
                close.setBackgroundColor(0xAA141820);
                FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.START);
                closeLp.setMargins(dp(8), dp(8), dp(12), 0);
                root.addView(close, closeLp);
                dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(root);
                // A user dismissal, by the close button or back, runs release and then reports
                // dismissed; release clears this listener before dismissing the dialog itself, so
                // close() and a restart emit no dismissed event.
                dialog.setOnDismissListener(d -> { release(); emit("dismissed", null); });
                close.setOnClickListener(v -> { if (dialog != null) dialog.dismiss(); });
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    // WindowInsetsController exists from API 30; older versions rely on the
                    // visibility flags set above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        android.view.WindowInsetsController insets = window.getInsetsController();
                        if (insets != null) {
                            insets.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                            insets.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                        }
                    }
                }
                player.addListener(new Player.Listener() {
                    @Override public void onPlaybackStateChanged(int state) {
                        if (state == Player.STATE_READY) emit("ready", null);
                        else if (state == Player.STATE_BUFFERING) emit("buffering", null);
                        else if (state == Player.STATE_ENDED) emit("ended", null);
                    }
                    @Override public void onPlayerError(PlaybackException error) {
                        emit("error", "Media3 playback error: " + error.errorCode);
                    }
                });
                List<MediaItem> items = new ArrayList<>();
                items.add(item(url, call.getString("title", ""), call.getString("mimeType", ""), call.getString("subtitleUrl", "")));
                JSONArray queue = call.getArray("episodeQueue");
                List<String> episodeLabels = new ArrayList<>();
                if (queue != null) {
                    // Looks at no more than the first eight queue entries; null entries or ones
                    // without an HTTP(S) link are skipped, so fewer may be added.
                    for (int i = 0; i < Math.min(queue.length(), 8); i++) {
                        JSONObject entry = queue.optJSONObject(i);
                        if (entry != null && isHttp(entry.optString("link", ""))) {
                            String episodeTitle = entry.optString("title", "قسمت بعد");
                            items.add(item(entry.optString("link"), episodeTitle, entry.optString("mimeType", ""), ""));
                            // A label is added only together with a playlist item, so label i
                            // always matches playlist index i + 1, after the first item.
                            episodeLabels.add(episodeTitle);
                        }
                    }
                }
                // nextUrl is the fallback used only when the queue produced no valid episode.
                if (episodeLabels.isEmpty()) {
                    String nextUrl = call.getString("nextUrl", "");
                    if (isHttp(nextUrl)) {
                        items.add(item(nextUrl, "قسمت بعد", call.getString("nextMimeType", ""), ""));
                        episodeLabels.add("قسمت بعد");
                    }
                }
                if (!episodeLabels.isEmpty()) {
                    // Episode chooser; queued episodes follow the first item in the playlist.
                    TextView selectEpisode = new TextView(getActivity());
                    selectEpisode.setText("قسمت‌ها  ▾");
                    selectEpisode.setTextColor(0xFFFFCD74);
                    selectEpisode.setTextSize(14);
                    selectEpisode.setContentDescription("نمایش قسمت‌های بعدی");
                    selectEpisode.setGravity(Gravity.CENTER);
                    selectEpisode.setBackgroundColor(0xDD18283E);
                    FrameLayout.LayoutParams selectLp = new FrameLayout.LayoutParams(dp(96), dp(44), Gravity.TOP | Gravity.END);
                    selectLp.setMargins(0, dp(8), dp(12), 0);
                    root.addView(selectEpisode, selectLp);
                    selectEpisode.setOnClickListener(v -> {
                        // The chooser dialog can outlive the session, so both the button and the
                        // item callback re-check that a player still exists.
                        if (player == null || !sessionActive) return;
                        String[] labels = episodeLabels.toArray(new String[0]);
                        new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle("انتخاب قسمت")
                            .setItems(labels, (dialog, which) -> {
                                if (player == null || !sessionActive) return;
                                // Offset by one because index 0 is the initially requested item:
                                // picking the first label (which = 0) seeks to playlist index 1 at
                                // its start.
                                player.seekTo(which + 1, 0);
                                player.play();
                            })
                            .setNegativeButton("بستن", null)
                            .show();
                    });
                }
                player.setMediaItems(items);
                // Negative start positions clamp to 0; a positive value seeks within the first
                // item before prepare, so playback begins there.
                int startAtMs = Math.max(0, call.getInt("startPositionMs", 0));
                if (startAtMs > 0) player.seekTo(0, startAtMs);
                player.prepare();
                player.play();
                // Clears any pending tick before scheduling, so only one progress loop runs per
                // session.
                progressHandler.removeCallbacks(progressTick);
                progressHandler.postDelayed(progressTick, 5000);
                call.resolve();
            } catch (Exception error) {
                // release undoes whatever was built before the failure, including the orientation,
                // since sessionActive was already set.
                release();
                call.reject("Could not start Media3 player", error);
            }
        });
    }

    @PluginMethod
    public void close(PluginCall call) { getActivity().runOnUiThread(() -> { release(); call.resolve(); }); }

    @PluginMethod
    public void pause(PluginCall call) {
        // Pauses without ending the session; with no player it still resolves.
        getActivity().runOnUiThread(() -> {
            if (player != null) player.pause();
            call.resolve();
        });
    }

    private void release() {
        // Stops the tick first so no position event is built while the player is being released.
        progressHandler.removeCallbacks(progressTick);
        Dialog oldDialog = dialog;
        // Clearing the field and the dismiss listener before dismissing keeps the dismissal from
        // re-entering release or emitting dismissed.
        dialog = null;
        if (oldDialog != null) {
            oldDialog.setOnDismissListener(null);
            if (oldDialog.isShowing()) oldDialog.dismiss();
        }
        if (playerView != null) playerView.setPlayer(null);
        playerView = null;
        if (player != null) player.release();
        player = null;
        // Restores orientation only once per session, and only while an activity is still
        // attached.
        if (sessionActive && getActivity() != null) {
            getActivity().setRequestedOrientation(previousOrientation);
            sessionActive = false;
        }
    }


    private int dp(int value) {
        // Converts dp to pixels with rounding: at density 2.75, 48 dp becomes 132 px.
        return Math.round(value * getActivity().getResources().getDisplayMetrics().density);
    }

    /**
     * Default used until the first play saves the activity's current request.
     */
    private int previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    @Override protected void handleOnPause() {
        // Only playback stops when the host pauses; the dialog and player stay in place.
        if (player != null) player.pause();
        super.handleOnPause();
    }
    /**
     * Destroying the host activity ends the session so the player is released.
     */
    @Override protected void handleOnDestroy() { release(); super.handleOnDestroy(); }
}
