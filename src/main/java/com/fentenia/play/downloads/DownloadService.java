/*
 * Runs a persisted queue of HTTP file downloads as a foreground Android service. Job records are
 * JSON objects in one SharedPreferences array, and both the static API (enqueue, command,
 * settings) and the service itself read, edit and rewrite that array under a shared static lock.
 * The pump step marks queued jobs as downloading and starts one worker thread per job, up to the
 * parallel limit. Each worker streams into a resumable part file, checks between chunks whether it
 * may continue, and reports progress through patch; on success it copies the part to a chosen
 * folder, MediaStore Downloads or app storage. Changes go to a registered observer as header-free
 * copies, and each worker posts pump back to the main thread when it ends.
 */
package com.fentenia.play.downloads;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {
    public static final String ACTION_SYNC = "com.fentenia.play.DOWNLOAD_SYNC";
    private static final String PREFS = "aniplus_download_manager_v2";
    private static final String CHANNEL = "aniplus_downloads";
    private static final int NOTIFICATION = 2107;
    /**
     * Guards the stored job array, the running set and SESSION_AUTH; job edits are read, changed
     * and saved inside it so concurrent threads do not overwrite each other's changes. Java
     * monitors are reentrant, so methods holding it can call settings or snapshot, which take it
     * again.
     */
    private static final Object LOCK = new Object();
    /**
     * Ids of jobs that have a live worker thread in this service instance. pump compares its size
     * with the parallel limit, and transfer removes the id in its finally block.
     */
    private final Set<String> running = new HashSet<>();
    /**
     * Volatile so a listener set from one thread is seen by announce calls made from worker
     * threads.
     */
    private static volatile Observer observer;
    private static final String COMPLETE_CHANNEL = "aniplus_download_complete";
    // Authorization headers are kept only in memory per job id and never persisted with the job.
    private static final Map<String, String> SESSION_AUTH = new HashMap<>();

    /**
     * Moves a header named authorization, matched in any letter case, out of the job's headers
     * into SESSION_AUTH under the job id, removing it through the key iterator. An empty value is
     * dropped without being remembered. Returns true when anything was removed, which tells read
     * to rewrite storage.
     */
    private static boolean stripAuthorization(JSONObject job) {
        JSONObject h = job.optJSONObject("headers");
        if (h == null) return false;
        boolean removed = false;
        Iterator<String> it = h.keys();
        while (it.hasNext()) {
            String k = it.next();
            if ("authorization".equalsIgnoreCase(k)) {
                String value = h.optString(k, "");
                if (!value.isEmpty()) SESSION_AUTH.put(job.optString("id"), value);
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Drops every in-memory authorization value and pauses each job that is not completed, setting
     * a user-facing error message. Those jobs stay paused until a resume command, which can supply
     * fresh headers.
     */
    public static void clearSession(Context c) {
        synchronized (LOCK) {
            JSONArray a = read(c);
            SESSION_AUTH.clear();
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.optJSONObject(i);
                if (j != null && !"completed".equals(j.optString("status"))) try {
                    j.put("status", "paused").put("error", "برای ادامه دانلود دوباره وارد حساب شوید");
                } catch (JSONException ignored) {
                }
            }
            save(c, a);
        }
        // Called after the lock is released, so the observer never runs while LOCK is held.
        announce(c);
    }
    public interface Observer { void onDownloadsChanged(JSONArray jobs); }

    private BroadcastReceiver connectivityReceiver;
    /**
     * Set in onDestroy and cleared in onStartCommand. While it is true, pump returns at once and
     * stillDownloading reports false, so workers stop at their next chunk.
     */
    private volatile boolean shuttingDown = false;


    public static void setObserver(Observer next) { observer = next; }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, MODE_PRIVATE);
    }
    /**
     * Returns a freshly parsed array, so edits to its objects persist only through save. Text that
     * is not valid JSON yields an empty array. Any job still holding an authorization header is
     * stripped here, and the cleaned array is written back right away.
     */
    private static JSONArray read(Context c) {
        try {
            JSONArray a = new JSONArray(prefs(c).getString("jobs", "[]"));
            boolean migrated = false;
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.optJSONObject(i);
                if (j != null && stripAuthorization(j)) migrated = true;
            }
            if (migrated) prefs(c).edit().putString("jobs", a.toString()).apply();
            return a;
        } catch (JSONException e) { return new JSONArray(); }
    }
    /**
     * apply writes to disk asynchronously, but SharedPreferences updates its in-memory value
     * immediately, so the next read under the lock already sees this array.
     */
    private static void save(Context c, JSONArray a) {
        prefs(c).edit().putString("jobs", a.toString()).apply();
    }
    /**
     * Linear scan by id that returns the live object inside the given array, or null when absent.
     * id must be non-null.
     */
    private static JSONObject find(JSONArray a, String id) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.optJSONObject(i);
            if (j != null && id.equals(j.optString("id"))) return j;
        }
        return null;
    }

    /**
     * Fills defaults first, then overlays every saved key, so stored values win and missing keys
     * fall back. If the saved text fails to parse, the defaults already put are returned.
     */
    public static JSONObject settings(Context c) {
        synchronized (LOCK) {
            JSONObject d = new JSONObject();
            try {
                d.put("parallel", 1).put("speedKbps", 0).put("wifiOnly", false)
                        .put("scheduleEnabled", false).put("startTime", "02:00").put("endTime", "08:00")
                        .put("folderUri", "").put("folderLabel", "Downloads / AniPlus");
                JSONObject saved = new JSONObject(prefs(c).getString("settings", "{}"));
                Iterator<String> keys = saved.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    d.put(k, saved.opt(k));
                }
            } catch (JSONException ignored) {
            }
            return d;
        }
    }

    /**
     * Merges input over the current settings, and keys absent from input keep their values.
     * parallel is clamped to 1..4 and speedKbps to 0..102400, where 0 means no limit in transfer.
     * For example parallel 9 becomes 4 and -5 becomes 1. A start or end time failing the HH:MM
     * check keeps the previous value.
     */
    public static JSONObject setSettings(Context c, JSONObject input) {
        synchronized (LOCK) {
            JSONObject d = settings(c);
            try {
                d.put("parallel", Math.max(1, Math.min(4, input.optInt("parallel", d.optInt("parallel", 1)))));
                d.put("speedKbps", Math.max(0, Math.min(100 * 1024, input.optInt("speedKbps", d.optInt("speedKbps", 0)))));
                d.put("wifiOnly", input.optBoolean("wifiOnly", d.optBoolean("wifiOnly")));
                d.put("scheduleEnabled", input.optBoolean("scheduleEnabled", d.optBoolean("scheduleEnabled")));
                if (input.has("startTime")) d.put("startTime", normalizedTime(input.optString("startTime"), d.optString("startTime", "02:00")));
                if (input.has("endTime")) d.put("endTime", normalizedTime(input.optString("endTime"), d.optString("endTime", "08:00")));
                if (input.has("folderUri")) d.put("folderUri", input.optString("folderUri", ""));
                if (input.has("folderLabel")) d.put("folderLabel", input.optString("folderLabel", "Downloads / AniPlus"));
            } catch (JSONException ignored) {
            }
            prefs(c).edit().putString("settings", d.toString()).apply();
            return d;
        }
    }
    /**
     * Deep-copies each job through a string round trip and removes headers, so observers can
     * neither change stored jobs nor read header values.
     */
    public static JSONArray snapshot(Context c) {
        synchronized (LOCK) {
            JSONArray source = read(c), clean = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject j = source.optJSONObject(i);
                if (j != null) {
                    try {
                        JSONObject cp = new JSONObject(j.toString());
                        cp.remove("headers");
                        clean.put(cp);
                    } catch (JSONException ignored) {
                    }
                }
            }
            return clean;
        }
    }
    public static void announce(Context c) {
        Observer o = observer;
        if (o != null) o.onDownloadsChanged(snapshot(c));
    }
    /**
     * A job whose id is already stored is ignored silently. The job is otherwise stored as given,
     * and pump only starts it once its status is queued.
     */
    public static void enqueue(Context c, JSONObject job) {
        synchronized (LOCK) {
            JSONArray a = read(c);
            if (find(a, job.optString("id")) != null) return;
            stripAuthorization(job);
            a.put(job);
            save(c, a);
        }
        announce(c);
    }
    /**
     * Rebuilds the array with the action applied to the matching job. remove deletes the published
     * output and the part file and leaves the job out. pause affects only downloading or queued
     * jobs, and resume re-queues paused or error jobs and clears the error. An unknown id throws
     * before anything is saved. This method does not start the service itself.
     */
    public static void command(Context c, String id, String action, JSONObject headers) throws IOException {
        synchronized (LOCK) {
            JSONArray a = read(c), out = new JSONArray();
            boolean found = false;
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.optJSONObject(i);
                if (j == null) continue;
                if (id.equals(j.optString("id"))) {
                    found = true;
                    if ("remove".equals(action)) {
                        removeOutput(c, j);
                        // If deleting the output or the part file throws, nothing is saved, so the
                        // job stays in the list.
                        File part = partFile(c, id);
                        if (part.exists() && !part.delete())
                            throw new IOException("پاک کردن فایل نیمه‌کاره از حافظه ممکن نشد");
                        SESSION_AUTH.remove(id);
                        continue;
                    }
                    try {
                        // New headers replace the stored headers object entirely; any
                        // authorization value is then moved to memory.
                        if ("resume".equals(action) && headers != null) {
                            j.put("headers", headers);
                            stripAuthorization(j);
                        }
                        if ("pause".equals(action) && ("downloading".equals(j.optString("status")) || "queued".equals(j.optString("status"))))
                            j.put("status", "paused");
                        if ("resume".equals(action) && ("paused".equals(j.optString("status")) || "error".equals(j.optString("status"))))
                            j.put("status", "queued").put("error", "");
                    } catch (JSONException ignored) {
                    }
                }
                out.put(j);
            }
            if (!found) throw new IOException("این دانلود دیگر در لیست موجود نیست");
            save(c, out);
        }
        announce(c);
    }

    /**
     * Only completed jobs with a recorded fileUri have output to delete. Document URIs from a
     * picked folder go through DocumentsContract, and other URIs go through the content resolver.
     * A false result or any exception surfaces as an IOException, which makes command skip the
     * save.
     */
    private static void removeOutput(Context c, JSONObject job) throws IOException {
        if (!"completed".equals(job.optString("status"))) return;
        String fileUri = job.optString("fileUri", "");
        if (fileUri.isEmpty()) return;
        try {
            Uri uri = Uri.parse(fileUri);
            final boolean deleted;
            if (DocumentsContract.isDocumentUri(c, uri))
                deleted = DocumentsContract.deleteDocument(c.getContentResolver(), uri);
            else deleted = c.getContentResolver().delete(uri, null, null) > 0;
            if (!deleted) throw new IOException("حذف فایل از حافظه تأیید نشد؛ دسترسی پوشه را بررسی کنید");
        } catch (Exception e) {
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException("حذف فایل از حافظه ممکن نشد: " + e.getMessage(), e);
        }
    }
    /**
     * Part files live in internal storage, named after the id with every character except letters,
     * digits, underscore and hyphen removed. For example, the id "ep 1/a" maps to ep1a.part.
     */
    private static File partFile(Context c, String id) {
        File dir = new File(c.getFilesDir(), "download-parts");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, id.replaceAll("[^a-zA-Z0-9_-]", "") + ".part");
    }
    /**
     * On API 26 and above startForegroundService obliges the service to call startForeground soon;
     * onStartCommand does that first.
     */
    public static void wake(Context c) {
        Intent i = new Intent(c, DownloadService.class).setAction(ACTION_SYNC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
        else c.startService(i);
    }
    /**
     * Creates a low-importance channel for the ongoing notification and a high-importance one for
     * completions.
     */
    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "دانلودهای AniPlus", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(ch);
            nm.createNotificationChannel(new NotificationChannel(COMPLETE_CHANNEL, "دانلودهای تکمیل‌شده", NotificationManager.IMPORTANCE_HIGH));
        }
        // A new instance starts with an empty running set, so no worker exists for jobs still
        // marked downloading; they are paused here rather than left stuck.
        synchronized (LOCK) {
            JSONArray a = read(this);
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.optJSONObject(i);
                if (j != null && "downloading".equals(j.optString("status")))
                    try {
                        j.put("status", "paused");
                    } catch (JSONException ignored) {
                    }
            }
            save(this, a);
        }
        connectivityReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent i) { pump(); }
        };
        // Each connectivity broadcast reruns pump, so wifiOnly jobs start or resume when the
        // network changes.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    /**
     * Clears the shutdown flag, posts the foreground notification before any other work, then
     * pumps. START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override public int onStartCommand(Intent i, int f, int id) {
        shuttingDown = false;
        startForeground(NOTIFICATION, makeNotification());
        pump();
        return START_STICKY;
    }
    @Override public IBinder onBind(Intent i) { return null; }
    @Override public void onDestroy() {
        shuttingDown = true;
        if (connectivityReceiver != null) unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    /**
     * The ongoing notification shows how many workers are running and opens the app's launch
     * activity when tapped.
     */
    private Notification makeNotification() {
        Intent app = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent open = app == null ? null : PendingIntent.getActivity(this, 0, app, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int active;
        synchronized (LOCK) { active = running.size(); }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        b.setContentTitle("AniPlus · دانلودر")
                .setContentText(active > 0 ? active + " دانلود در حال انجام" : "در انتظار شروع دانلود")
                .setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true).setOngoing(true);
        if (open != null) b.setContentIntent(open);
        return b.build();
    }

    private void refreshNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION, makeNotification());
    }

    /**
     * Uses the id's hash masked to a non-negative value as the notification id, so a repeat
     * completion of the same job replaces its earlier notice. For example, a hash of -5 becomes
     * 2147483643.
     */
    private void notifyCompleted(String id, String title) {
        Intent app = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent open = app == null ? null : PendingIntent.getActivity(this, 0, app, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, COMPLETE_CHANNEL) : new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("دانلود کامل شد ✓").setContentText(title).setAutoCancel(true).setOnlyAlertOnce(false);
        if (open != null) b.setContentIntent(open);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id.hashCode() & 0x7fffffff, b.build());
    }
    /**
     * Accepts only two-digit hours 00 to 23 and minutes 00 to 59, so "9:30" and "24:00" fall back.
     */
    private static String normalizedTime(String v, String fallback) {
        return v != null && v.matches("^(?:[01]\\d|2[0-3]):[0-5]\\d$") ? v : fallback;
    }
    /**
     * Minutes since midnight, for example "02:30" gives 150. Any parse failure yields 0.
     */
    private static int minutes(String value) {
        try {
            String[] p = value.split(":");
            return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
        } catch (Exception ignored) { return 0; }
    }
    /**
     * The window may wrap past midnight. With start 22:00 (1320) and end 06:00 (360), 23:00 (1380)
     * is inside because 1380 >= 1320, while 07:00 (420) is outside. Equal start and end, or a
     * disabled schedule, means always open.
     */
    private static boolean inScheduledHours(Context c) {
        JSONObject s = settings(c);
        if (!s.optBoolean("scheduleEnabled", false)) return true;
        int start = minutes(s.optString("startTime", "02:00")), end = minutes(s.optString("endTime", "08:00"));
        if (start == end) return true;
        Calendar now = Calendar.getInstance();
        int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return start < end ? current >= start && current < end : current >= start || current < end;
    }
    /**
     * The fixed request code and identical intent make every call address the same alarm.
     * Cancelling first means a disabled schedule, an empty queue or equal times leave no alarm
     * set.
     */
    private static void scheduleBoundary(Context c, boolean activeOrQueued) {
        Intent i = new Intent(c, DownloadService.class).setAction(ACTION_SYNC);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(c, 2108, i, flags) : PendingIntent.getService(c, 2108, i, flags);
        AlarmManager am = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        if (am == null) return;
        am.cancel(pi);
        JSONObject s = settings(c);
        if (!activeOrQueued || !s.optBoolean("scheduleEnabled", false)) return;
        int start = minutes(s.optString("startTime", "02:00")), end = minutes(s.optString("endTime", "08:00"));
        if (start == end) return;
        // Wake up at whichever schedule boundary (start or end) comes next.
        long next = Long.MAX_VALUE;
        Calendar now = Calendar.getInstance();
        // Example: at 07:00 with window 02:00 to 08:00, today's 02:00 has passed and moves to
        // tomorrow, while 08:00 today is still ahead, so the alarm is set for 08:00 today.
        for (int value : new int[]{start, end}) {
            Calendar at = (Calendar) now.clone();
            at.set(Calendar.HOUR_OF_DAY, value / 60); at.set(Calendar.MINUTE, value % 60);
            at.set(Calendar.SECOND, 0); at.set(Calendar.MILLISECOND, 0);
            if (at.getTimeInMillis() <= now.getTimeInMillis()) at.add(Calendar.DAY_OF_MONTH, 1);
            next = Math.min(next, at.getTimeInMillis());
        }
        // setAndAllowWhileIdle can fire during Doze, but the delivery time is inexact.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
    }
    /**
     * With wifiOnly set, the active network must report Wi-Fi transport. A missing connectivity
     * service or no active network blocks downloads.
     */
    private boolean canRun() {
        JSONObject s = settings(this);
        if (!s.optBoolean("wifiOnly", false)) return true;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities n = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return n != null && n.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
    /**
     * Outside the schedule window, downloading jobs are demoted to queued, and their workers
     * notice at the next stillDownloading check and exit. Inside the window, and when the network
     * is allowed, queued jobs start in array order until the running set reaches the parallel
     * limit. After saving, it rearms the boundary alarm, refreshes the notification, and stops the
     * service when nothing runs and either nothing is queued or the window is closed.
     */
    private void pump() {
        if (shuttingDown) return;
        synchronized (LOCK) {
            JSONArray a = read(this);
            int parallel = settings(this).optInt("parallel", 1);
            boolean scheduleOpen = inScheduledHours(this);
            if (!scheduleOpen) {
                for (int i = 0; i < a.length(); i++) {
                    JSONObject j = a.optJSONObject(i);
                    if (j != null && "downloading".equals(j.optString("status"))) {
                        try { j.put("status", "queued").put("speed", 0); } catch (JSONException ignored) {}
                    }
                }
            }
            if (scheduleOpen && canRun()) for (int i = 0; i < a.length() && running.size() < parallel; i++) {
                JSONObject j = a.optJSONObject(i);
                if (j == null) continue;
                String id = j.optString("id");
                if ("queued".equals(j.optString("status")) && !running.contains(id)) {
                    // Reserving the id and marking the job downloading, both under the lock and
                    // before save, means a second pump call cannot start the same job twice.
                    running.add(id);
                    try { j.put("status", "downloading"); } catch (JSONException ignored) {}
                    // The new thread blocks on LOCK when it first reads the job, so it cannot run
                    // before this pump has saved the downloading status.
                    new Thread(() -> transfer(id), "AniPlus-download-" + id).start();
                }
            }
            save(this, a);
            boolean queued = !noQueued(a);
            scheduleBoundary(this, queued || !running.isEmpty());
            refreshNotification();
            // Stopping while jobs are still queued outside the window relies on the boundary alarm
            // set above to restart the service with ACTION_SYNC.
            if (running.isEmpty() && (!queued || !scheduleOpen)) { stopForeground(true); stopSelf(); }
        }
        announce(this);
    }
    private static boolean noQueued(JSONArray a) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.optJSONObject(i);
            if (j != null && "queued".equals(j.optString("status"))) return false;
        }
        return true;
    }


    /**
     * Per-chunk gate for workers. It returns false when the job was removed, paused, re-queued or
     * the service is shutting down. When the window has closed, it also re-queues the job with
     * zero speed.
     */
    private boolean stillDownloading(String id) {
        synchronized (LOCK) {
            JSONObject j = find(read(this), id);
            if (j == null || !"downloading".equals(j.optString("status")) || shuttingDown) return false;
            if (!inScheduledHours(this)) {
                try { j.put("status", "queued").put("speed", 0); } catch (JSONException ignored) {}
                // The re-queue is applied to a fresh read of storage and saved only if that copy
                // is still downloading.
                JSONArray a = read(this); JSONObject persisted = find(a, id);
                if (persisted != null && "downloading".equals(persisted.optString("status"))) { try { persisted.put("status", "queued").put("speed", 0); } catch (JSONException ignored) {} save(this, a); }
                return false;
            }
            return true;
        }
    }

    /**
     * Writes only while the stored job is still downloading, so a late progress report never
     * overrides a pause, removal, re-queue or completion made elsewhere. total is written only
     * when positive. etag and lastModified are kept as the If-Range validator for a later resume.
     */
    private void patch(String id, String status, long received, long total, double speed, String error, String fileUri, String etag, String modified) {
        synchronized (LOCK) {
            JSONArray a = read(this); JSONObject j = find(a, id); if (j == null || !"downloading".equals(j.optString("status"))) return;
            try {
                j.put("received", received);
                if (total > 0) j.put("total", total);
                j.put("speed", speed);
                if (status != null) j.put("status", status);
                if (error != null) j.put("error", error);
                if (fileUri != null) j.put("fileUri", fileUri);
                if (etag != null && !etag.isEmpty()) j.put("etag", etag);
                if (modified != null && !modified.isEmpty()) j.put("lastModified", modified);
            } catch (JSONException ignored) {}
            save(this, a);
        }
        announce(this);
    }
    /**
     * Worker body for one job, run on its own thread. It resumes from the part file, follows
     * redirects by hand, writes and throttles chunks, then publishes the file. Every exit path
     * clears the running slot and triggers pump.
     */
    private void transfer(String id) {
        HttpURLConnection connection = null;
        long total = 0;
        File part = partFile(this, id);
        try {
            JSONObject job;
            synchronized (LOCK) { job = find(read(this), id); }
            if (job == null) return;
            String urlText = job.optString("url");
            String scheme = Uri.parse(urlText).getScheme();
            // Only http and https URLs are accepted, and any other scheme becomes the job's error.
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) throw new IOException("لینک دانلود معتبر نیست");
            String path = Uri.parse(urlText).getPath();
            // Paths ending in .m3u8 or .mpd are rejected before any request is made.
            if (path != null && (path.toLowerCase(Locale.ROOT).endsWith(".m3u8") || path.toLowerCase(Locale.ROOT).endsWith(".mpd")))
                throw new IOException("دانلود لینک‌های استریم هنوز پشتیبانی نمی‌شود");
            // Bytes already in the part file are the resume offset. If they equal the stored total
            // (say 1048576 of 1048576), the transfer already finished, so the part is published
            // without contacting the server.
            long received = part.exists() ? part.length() : 0, expected = job.optLong("total", 0);
            if (received > 0 && expected == received) {
                Uri uri = publish(part, job.optString("fileName", "video.mp4"), job.optString("mimeType", "video/mp4"));
                patch(id, "completed", received, received, 0, "", uri.toString(), null, null);
                part.delete(); notifyCompleted(id, job.optString("title", "فایل دانلودشده"));
                return;
            }
            // ETag is preferred over Last-Modified. With If-Range, a server whose file has changed
            // sends the whole body as 200, which resets the offset below.
            String validator = job.optString("etag", "");
            if (validator.isEmpty()) validator = job.optString("lastModified", "");
            URL current = new URL(urlText), origin = current;
            int code = 0;
            // Redirects are followed manually so credentials are only sent to the original origin.
            for (int redirects = 0; redirects <= 5; redirects++) {
                connection = (HttpURLConnection) current.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
                // Asking for identity encoding keeps Content-Length and byte ranges in raw file
                // bytes.
                connection.setRequestProperty("Accept-Encoding", "identity");
                JSONObject headers = job.optJSONObject("headers");
                String auth; synchronized (LOCK) { auth = SESSION_AUTH.get(id); }
                boolean sameOrigin = current.getProtocol().equalsIgnoreCase(origin.getProtocol())
                        && current.getHost().equalsIgnoreCase(origin.getHost())
                        && current.getPort() == origin.getPort();
                if (auth != null && sameOrigin) connection.setRequestProperty("Authorization", auth);
                if (headers != null) {
                    Iterator<String> it = headers.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        // Range and Host from the stored headers are never forwarded. Range is
                        // always derived from the part file length. Another origin gets only the
                        // headers that carry no credentials.
                        if (!"range".equalsIgnoreCase(key) && !"host".equalsIgnoreCase(key) && (sameOrigin || key.matches("(?i)user-agent|referer|accept|accept-language")))
                            connection.setRequestProperty(key, headers.optString(key));
                    }
                }
                if (received > 0) {
                    connection.setRequestProperty("Range", "bytes=" + received + "-");
                    if (!validator.isEmpty()) connection.setRequestProperty("If-Range", validator);
                }
                code = connection.getResponseCode();
                if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) break;
                String location = connection.getHeaderField("Location");
                if (location == null || redirects == 5) throw new IOException("تعداد انتقال لینک دانلود بیش از حد است");
                URL next = new URL(current, location);
                if (!"http".equalsIgnoreCase(next.getProtocol()) && !"https".equalsIgnoreCase(next.getProtocol())) throw new IOException("آدرس انتقال نامعتبر است");
                // A downgrade from https to http is refused, while http to https is allowed.
                if ("https".equalsIgnoreCase(current.getProtocol()) && !"https".equalsIgnoreCase(next.getProtocol())) throw new IOException("انتقال ناامن از HTTPS به HTTP پذیرفته نیست");
                connection.disconnect(); current = next;
            }
            // Any other final status, 416 included, becomes the job's error message.
            if (code != 200 && code != 206) throw new IOException("HTTP " + code);
            String contentType = connection.getContentType();
            if (contentType != null && (contentType.contains("text/html") || contentType.contains("application/vnd.apple.mpegurl")))
                throw new IOException("سرور به جای فایل ویدیو، صفحه یا استریم برگرداند");
            String contentRange = connection.getHeaderField("Content-Range");
            // A 206 must begin exactly at the local offset; with 5000 bytes on disk, Content-Range
            // must start "bytes 5000-". A 200 carries the whole file, so the offset resets to 0
            // and setLength below truncates the part.
            if (code == 206) {
                if (contentRange == null || !contentRange.startsWith("bytes " + received + "-"))
                    throw new IOException("محدوده دریافت فایل با نسخه ذخیره‌شده تطابق ندارد");
            } else if (received > 0) received = 0;
            String etag = connection.getHeaderField("ETag"), modified = connection.getHeaderField("Last-Modified");
            // Content-Length counts only this response's bytes, so total is offset plus length:
            // 5000 plus 95000 gives 100000. A numeric size after the slash in Content-Range
            // overrides that, and text that is not a number leaves the earlier value.
            long expectedTransferred = -1; try { expectedTransferred = Long.parseLong(connection.getHeaderField("Content-Length")); } catch (Exception ignored) {}
            if (expectedTransferred > 0) total = received + expectedTransferred;
            if (contentRange != null && contentRange.contains("/")) try { total = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1)); } catch (Exception ignored) {}
            long sessionBytes = 0, sessionStart = SystemClock.elapsedRealtime(), lastUpdate = 0;
            try (RandomAccessFile file = new RandomAccessFile(part, "rw"); InputStream input = new BufferedInputStream(connection.getInputStream())) {
                // setLength cuts anything beyond the offset, so the file always matches the
                // received count before appending.
                file.setLength(received); file.seek(received); byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Returns without patching, because whatever stopped the job already set its
                    // status; the finally block still runs.
                    if (!stillDownloading(id)) return;
                    // Checked before writing, so the chunk just read is discarded and the
                    // re-queued received count matches the bytes on disk. A later connectivity
                    // broadcast pumps the job again.
                    if (!canRun()) { patch(id, "queued", received, total, 0, "", null, etag, modified); return; }
                    file.write(buffer, 0, read); received += read; sessionBytes += read;
                    int limit = settings(this).optInt("speedKbps", 0);
                    if (limit > 0) {
                        // Throttle: wait until the elapsed time matches the configured rate.
                        long targetMs = (sessionBytes * 1000L) / (limit * 1024L);
                        while (stillDownloading(id) && targetMs > SystemClock.elapsedRealtime() - sessionStart)
                            SystemClock.sleep(Math.min(150, targetMs - (SystemClock.elapsedRealtime() - sessionStart)));
                    }
                    // Progress is saved at most about every 550 ms. Speed is the average in bytes
                    // per second since this connection began, not across resumes.
                    long now = SystemClock.elapsedRealtime(); if (now - lastUpdate > 550) { double speed = (sessionBytes * 1000.0) / Math.max(1, now - sessionStart); patch(id, null, received, total, speed, null, null, etag, modified); lastUpdate = now; }
                }
                // Flushes the part to disk before it is checked and published.
                file.getFD().sync();
            }
            if (!stillDownloading(id)) return;
            // A known total must match exactly, while an unknown total is taken as the received
            // count.
            if (total > 0 && received != total) throw new IOException("حجم دریافتی با حجم فایل تطابق ندارد");
            if (total == 0) total = received;
            Uri uri = publish(part, job.optString("fileName", "video.mp4"), job.optString("mimeType", "video/mp4"));
            // The part is deleted only after publish succeeds. If publish throws, the part stays,
            // and a retry whose stored total equals its length takes the publish-only path above.
            patch(id, "completed", received, total, 0, "", uri.toString(), etag, modified); part.delete(); notifyCompleted(id, job.optString("title", "فایل دانلودشده"));
        } catch (Exception error) {
            // Records the on-disk length so a resume continues from there. patch ignores this when
            // the job is no longer downloading, so a paused job keeps its status.
            patch(id, "error", part.length(), total, 0, error.getMessage() == null ? "خطای دانلود" : error.getMessage(), null, null, null);
        } finally {
            if (connection != null) connection.disconnect();
            // The authorization value stays while the job remains unfinished, so a resume can
            // reuse it; it is dropped once the job is removed or completed.
            synchronized (LOCK) { running.remove(id); JSONObject remaining = find(read(this), id); if (remaining == null || "completed".equals(remaining.optString("status"))) SESSION_AUTH.remove(id); }
            // Runs pump on the main thread after this id has left the running set, freeing a slot
            // for the next queued job or letting the service stop.
            new Handler(Looper.getMainLooper()).post(this::pump);
        }
    }
    /**
     * Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
     * control characters with underscores, so "Ep 1: Go?.mp4" becomes "Ep 1_ Go_.mp4". With a
     * picked folder the file is created there; otherwise it goes to MediaStore Downloads on API 29
     * and above, or to app external storage below that.
     */
    private Uri publish(File part, String fileName, String mime) throws IOException {
        String safe = fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (safe.isEmpty()) safe = "AniPlus-video.mp4";
        String folderUri = settings(this).optString("folderUri", "");
        Uri created;
        if (!folderUri.isEmpty()) {
            Uri tree = Uri.parse(folderUri);
            // A folder picked through the document tree UI is stored as a tree URI; the child is
            // created under the document URI of that tree's root.
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            created = DocumentsContract.createDocument(getContentResolver(), doc, mime, safe);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File base = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (base == null) throw new IOException("حافظه خارجی در دسترس نیست");
                File dir = new File(base, "AniPlus"); if (!dir.exists() && !dir.mkdirs()) throw new IOException("پوشه قابل ایجاد نیست");
                File destination = new File(dir, safe); int copySuffix = 1;
                // An existing name gets a numeric suffix before the extension: a.mp4 becomes
                // a-1.mp4, then a-2.mp4.
                while (destination.exists()) {
                    int dot = safe.lastIndexOf('.');
                    String name = dot < 0 ? safe : safe.substring(0, dot), ext = dot < 0 ? "" : safe.substring(dot);
                    destination = new File(dir, name + "-" + copySuffix++ + ext);
                }
                // A copy that fails midway is deleted so no truncated file stays visible.
                try (InputStream input = new FileInputStream(part); OutputStream output = new FileOutputStream(destination)) { copy(input, output); } catch (IOException error) { destination.delete(); throw error; }
                return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", destination);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, safe);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/AniPlus");
            // The pending flag hides the entry from other apps until it is cleared after a
            // complete copy below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            created = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        }
        if (created == null) throw new IOException("پوشه مقصد قابل نوشتن نیست");
        try {
            try (InputStream input = new FileInputStream(part); OutputStream output = getContentResolver().openOutputStream(created, "w")) {
                if (output == null) throw new IOException("نمی‌توان فایل خروجی را باز کرد");
                copy(input, output);
            }
            if (folderUri.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues ready = new ContentValues(); ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(created, ready, null, null);
            }
            return created;
        } catch (Exception error) {
            // Deletes the partly written entry but leaves the part file, so the job can publish
            // again later.
            try { getContentResolver().delete(created, null, null); } catch (Exception ignored) {}
            throw new IOException("ذخیره فایل نهایی ناموفق بود: " + error.getMessage(), error);
        }
    }
    /**
     * Copies in 64 KB blocks and flushes, leaving both streams for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[65536]; int n; while ((n = in.read(b)) != -1) out.write(b, 0, n); out.flush();
    }
}
