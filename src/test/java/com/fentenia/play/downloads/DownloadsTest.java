package com.fentenia.play.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.fentenia.play.PageTest;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

public class DownloadsTest extends PageTest {
    static final byte[] BODY = new byte[300_000];
    static { new Random(7).nextBytes(BODY); }

    final List<String> requests = new CopyOnWriteArrayList<>();
    final AtomicInteger active = new AtomicInteger(), mostActive = new AtomicInteger();
    /** When set, each response stops halfway until the test releases it. */
    volatile Semaphore halfway;
    volatile boolean honourRange = true;
    ServiceController<DownloadService> service;

    @Before
    public void start() throws Exception {
        serve(this::answer);
        Robolectric.setupContentProvider(Store.class, "media");
        Robolectric.setupContentProvider(Store.class, "docs");
        Store.FILES.clear();
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        Headers asked = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getPath(), range = asked.getFirst("Range");
        requests.add(asked.getFirst("Host") + path + " auth=" + asked.getFirst("Authorization") + " range=" + range
            + " if-range=" + asked.getFirst("If-Range") + (asked.containsKey("Cookie") ? " cookie=" + asked.getFirst("Cookie") : ""));
        if (path.startsWith("/redirect")) {
            exchange.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + path.substring(9));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        mostActive.accumulateAndGet(active.incrementAndGet(), Math::max);
        int from = range != null && honourRange ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        exchange.getResponseHeaders().add("ETag", "\"v1\"");
        exchange.getResponseHeaders().add("Content-Type", "video/mp4");
        if (from > 0) exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, BODY.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            int half = from + (BODY.length - from) / 2;
            out.write(BODY, from, half - from);
            out.flush();
            Semaphore gate = halfway;
            if (gate != null) gate.tryAcquire(20, TimeUnit.SECONDS);
            else Thread.sleep(150);
            out.write(BODY, half, BODY.length - half);
        } catch (InterruptedException | java.io.IOException ignored) {
        } finally {
            active.decrementAndGet();
        }
    }

    /** Plays Android's part: starts or restarts DownloadService for each start the app asked for. */
    void runService() {
        Intent started;
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) service.destroy();
                service = Robolectric.buildService(DownloadService.class, started).create();
            }
            service.withIntent(started).startCommand(0, 1);
        }
    }

    JSONObject job(String id) throws Exception {
        JSONArray items = call("AniPlusDownloader", "list", "{}").getJSONObject("data").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) if (id.equals(items.getJSONObject(i).getString("id"))) return items.getJSONObject(i);
        return null;
    }

    String enqueue(String options) throws Exception {
        JSONObject reply = call("AniPlusDownloader", "enqueue", options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        runService();
        return reply.getJSONObject("data").getString("id");
    }

    JSONObject waitForStatus(String id, String status) throws Exception {
        return waitFor(() -> {
            runService();
            JSONObject job = job(id);
            return status.equals(job.getString("status")) ? job : null;
        }, 20_000);
    }

    boolean rejected(String method, String options) throws Exception {
        return !call("AniPlusDownloader", method, options).getBoolean("success");
    }

    @Test
    public void enqueueDownloadsOneAtATimeAndKeepsCredentialsInMemory() throws Exception {
        String changed = listen("AniPlusDownloader", "changed");
        String first = enqueue("{\"url\":\"" + base + "/redirect/a.mp4\",\"fileName\":\"a.mp4\",\"headers\":{\"Authorization\":\"Bearer t\",\"Cookie\":\"s=1\",\"X-Client\":\"aniplus\"}}");
        String second = enqueue("{\"url\":\"" + base + "/b.mp4\",\"fileName\":\"b.mp4\"}");
        for (String id : new String[] {first, second}) {
            JSONObject job = waitForStatus(id, "completed");
            assertEquals(BODY.length, job.getLong("received"));
            assertEquals(BODY.length, job.getLong("total"));
            assertFalse(job.has("headers"));
            assertArrayEquals(BODY, Files.readAllBytes(Store.FILES.get(Uri.parse(job.getString("fileUri"))).toPath()));
        }
        assertEquals(1, mostActive.get());
        ShadowContentResolver store = shadowOf(activity.getContentResolver());
        assertEquals("Download/AniPlus", store.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) store.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).getAllNotifications().stream()
            .filter(n -> "دانلود کامل شد ✓".equals(n.extras.getString(Notification.EXTRA_TITLE))).count());
        assertTrue(requests.toString(), requests.get(0).startsWith("127.0.0.1:") && requests.get(0).contains("auth=Bearer t") && requests.get(0).contains("cookie=s=1"));
        assertTrue(requests.toString(), requests.get(1).startsWith("localhost:") && requests.get(1).contains("auth=null") && !requests.get(1).contains("cookie"));
        String stored = activity.getSharedPreferences("aniplus_download_manager_v2", Context.MODE_PRIVATE).getAll().toString();
        assertTrue(stored.contains("aniplus") && !stored.contains("Bearer"));
        assertFalse(events(changed, e -> e.toString().contains("completed")).isEmpty());

        assertTrue(rejected("enqueue", "{\"url\":\"" + base + "/show/index.m3u8\"}"));
        assertTrue(rejected("enqueue", "{\"url\":\"ftp://127.0.0.1/a.mp4\"}"));
    }

    File part(String id) {
        return new File(activity.getFilesDir(), "download-parts/" + id + ".part");
    }

    /** Starts a download that the server holds halfway, and waits until its first bytes are kept. */
    String holdHalfway(String options) throws Exception {
        halfway = new Semaphore(0);
        // The worker saves progress, and the ETag with it, once half a second has passed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        String id = enqueue(options);
        waitFor(() -> job(id).getLong("received") > 0 ? true : null, 10_000);
        return id;
    }

    JSONObject manage(String id, String action) throws Exception {
        return call("AniPlusDownloader", "manage", "{\"id\":\"" + id + "\",\"action\":\"" + action + "\"}");
    }

    @Test
    public void pausedDownloadResumesWithRangeOrRestartsOnA200() throws Exception {
        for (boolean range : new boolean[] {true, false}) {
            honourRange = range;
            requests.clear();
            String id = holdHalfway("{\"url\":\"" + base + "/c.mp4\",\"fileName\":\"c.mp4\"}");
            assertTrue(manage(id, "pause").getBoolean("success"));
            halfway.release();
            halfway = null;
            assertEquals("paused", job(id).getString("status"));
            waitFor(() -> active.get() == 0 ? true : null, 10_000);
            long kept = part(id).length();
            assertTrue(kept > 0 && kept < BODY.length);

            assertTrue(call("AniPlusDownloader", "manage", "{\"id\":\"" + id + "\",\"action\":\"resume\",\"headers\":{\"Authorization\":\"Bearer u\"}}").getBoolean("success"));
            JSONObject job = waitForStatus(id, "completed");
            assertTrue(requests.toString(), requests.get(1).endsWith("auth=Bearer u range=bytes=" + kept + "- if-range=\"v1\""));
            assertArrayEquals(BODY, Files.readAllBytes(Store.FILES.get(Uri.parse(job.getString("fileUri"))).toPath()));
            assertFalse(part(id).exists());
        }
    }

    @Test
    public void removeDeletesThePublishedFileAndThePart() throws Exception {
        String done = enqueue("{\"url\":\"" + base + "/d.mp4\"}");
        Uri published = Uri.parse(waitForStatus(done, "completed").getString("fileUri"));
        assertTrue(manage(done, "remove").getBoolean("success"));
        assertFalse(Store.FILES.containsKey(published));

        String held = holdHalfway("{\"url\":\"" + base + "/e.mp4\"}");
        manage(held, "pause");
        halfway.release();
        assertTrue(manage(held, "remove").getBoolean("success"));
        assertFalse(part(held).exists());
        assertNull(job(held));
        assertNull(job(done));

        assertFalse(manage(held, "pause").getBoolean("success"));
        assertFalse(manage(done, "restart").getBoolean("success"));
    }

    JSONObject settings(String patch) throws Exception {
        JSONObject reply = call("AniPlusDownloader", patch == null ? "getSettings" : "updateSettings", patch == null ? "{}" : "{\"settings\":" + patch + "}");
        runService();
        return reply.getJSONObject("data").getJSONObject("settings");
    }

    @Test
    public void settingsAreClampedAndHoldQueuedJobsBack() throws Exception {
        assertEquals("{\"parallel\":1,\"speedKbps\":0,\"wifiOnly\":false,\"scheduleEnabled\":false,\"startTime\":\"02:00\",\"endTime\":\"08:00\","
            + "\"folderUri\":\"\",\"folderLabel\":\"Downloads \\/ AniPlus\"}", settings(null).toString());
        JSONObject changed = settings("{\"parallel\":9,\"speedKbps\":-5,\"startTime\":\"7:30\",\"endTime\":\"23:15\"}");
        assertEquals(4, changed.getInt("parallel"));
        assertEquals(0, changed.getInt("speedKbps"));
        assertEquals("02:00", changed.getString("startTime"));
        assertEquals("23:15", changed.getString("endTime"));
        changed = settings("{\"parallel\":0,\"speedKbps\":999999}");
        assertEquals(1, changed.getInt("parallel"));
        assertEquals(102400, changed.getInt("speedKbps"));
        assertEquals(changed.toString(), settings(null).toString());

        // A window that opens in two hours holds the job back; so does Wi-Fi only on a mobile network.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        settings(String.format("{\"scheduleEnabled\":true,\"startTime\":\"%02d:00\",\"endTime\":\"%02d:00\"}", (hour + 2) % 24, (hour + 3) % 24));
        String id = enqueue("{\"url\":\"" + base + "/f.mp4\"}");
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities mobile = ShadowNetworkCapabilities.newInstance();
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), mobile);
        settings("{\"scheduleEnabled\":false,\"wifiOnly\":true}");
        assertEquals("queued", job(id).getString("status"));
        assertTrue(requests.isEmpty());

        // On Wi-Fi it runs, at 100 KB/s: three seconds on the clock.
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        long start = SystemClock.elapsedRealtime();
        settings("{\"speedKbps\":100}");
        waitForStatus(id, "completed");
        assertTrue(SystemClock.elapsedRealtime() - start >= BODY.length * 1000L / 102_400);
    }

    @Test
    public void chosenFolderReceivesDownloadsUntilReset() throws Exception {
        String pick = send("AniPlusDownloader", "chooseFolder", "{}");
        Intent picker = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult(), 10_000).intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("docs", "primary:Anime");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        JSONObject chosen = reply(pick).getJSONObject("data").getJSONObject("settings");
        assertEquals(tree.toString(), chosen.getString("folderUri"));
        assertEquals("Anime", chosen.getString("folderLabel"));
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        String id = enqueue("{\"url\":\"" + base + "/g.mp4\",\"fileName\":\"g.mp4\"}");
        String file = waitForStatus(id, "completed").getString("fileUri");
        assertTrue(file, file.startsWith(tree + "/document/primary%3AAnime/"));
        assertArrayEquals(BODY, Files.readAllBytes(Store.FILES.get(Uri.parse(file)).toPath()));

        JSONObject reset = call("AniPlusDownloader", "resetFolder", "{}").getJSONObject("data").getJSONObject("settings");
        assertEquals("", reset.getString("folderUri"));
        assertEquals("Downloads / AniPlus", reset.getString("folderLabel"));

        pick = send("AniPlusDownloader", "chooseFolder", "{}");
        picker = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult(), 10_000).intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertFalse(reply(pick).getBoolean("success"));
    }

    @Test
    public void openShowsOnlyACompletedFileInAChooser() throws Exception {
        assertTrue(rejected("open", "{\"id\":\"missing\"}"));
        String id = holdHalfway("{\"url\":\"" + base + "/h.mp4\",\"fileName\":\"h.mp4\"}");
        assertTrue(rejected("open", "{\"id\":\"" + id + "\"}"));
        halfway.release();
        String file = waitForStatus(id, "completed").getString("fileUri");

        assertTrue(call("AniPlusDownloader", "open", "{\"id\":\"" + id + "\"}").getBoolean("success"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(file), view.getData());
        assertEquals("video/mp4", view.getType());
    }

    @Test
    public void clearSessionPausesUnfinishedJobsAndForgetsCredentials() throws Exception {
        String id = holdHalfway("{\"url\":\"" + base + "/i.mp4\",\"headers\":{\"authorization\":\"Bearer t\"}}");
        assertTrue(call("AniPlusDownloader", "clearSession", "{}").getBoolean("success"));
        JSONObject job = job(id);
        assertEquals("paused", job.getString("status"));
        assertEquals("برای ادامه دانلود دوباره وارد حساب شوید", job.getString("error"));
        halfway.release();
        halfway = null;

        manage(id, "resume");
        waitForStatus(id, "completed");
        assertTrue(requests.get(0).contains("auth=Bearer t"));
        assertTrue(requests.toString(), requests.get(requests.size() - 1).contains("auth=null"));
    }

    @Test
    public void promptNotificationsAsksAndResolvesAfterTheAnswer() throws Exception {
        String prompt = send("AniPlusDownloader", "promptNotifications", "{}");
        ShadowActivity.PermissionsRequest asked = waitFor(() -> shadowOf(activity).getLastRequestedPermission(), 10_000);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertTrue(replies(prompt).isEmpty());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(reply(prompt).getBoolean("success"));
    }

    String updateStatus() throws Exception {
        return call("AniPlusDownloader", "getAppUpdateStatus", "{}").getJSONObject("data").getString("status");
    }

    @Test
    public void appUpdateDownloadsThroughDownloadManagerAndOpensTheInstaller() throws Exception {
        assertEquals("idle", updateStatus());
        assertTrue(rejected("startAppUpdate", "{\"url\":\"http://updates.test/app.apk\"}"));
        assertTrue(rejected("startAppUpdate", "{\"url\":\"https://updates.test/app.zip\"}"));
        assertTrue(call("AniPlusDownloader", "startAppUpdate", "{\"url\":\"https://updates.test/app.apk\"}").getBoolean("success"));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = downloads.getRequest(activity.getSharedPreferences("aniplus_apk_update", Context.MODE_PRIVATE).getLong("id", -1));
        assertEquals(Uri.parse("https://updates.test/app.apk"), shadowOf(request).getUri());
        assertEquals("downloading", updateStatus());
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        assertEquals("error", updateStatus());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("completed", updateStatus());

        // The system's part: DownloadManager writes the file, first cut short.
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "aniplus-update.apk");
        Files.write(apk.toPath(), new byte[100]);
        assertTrue(rejected("installAppUpdate", "{}"));
        Files.write(apk.toPath(), new byte[4096]);
        JSONObject asked = call("AniPlusDownloader", "installAppUpdate", "{}").getJSONObject("data");
        assertTrue(asked.getBoolean("permissionRequired"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(call("AniPlusDownloader", "installAppUpdate", "{}").getJSONObject("data").getBoolean("installerOpened"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.fentenia.play.fileprovider/downloads/aniplus-update.apk", installer.getData().toString());
        assertArrayEquals(new byte[4096], Files.readAllBytes(apk.toPath()));
    }

    /** Plays MediaStore and a documents provider: each entry is a file of its own. */
    public static class Store extends ContentProvider {
        static final Map<Uri, File> FILES = new ConcurrentHashMap<>();

        @Override public boolean onCreate() { return true; }

        Uri create(Uri parent, String name) {
            try {
                Uri uri = parent.buildUpon().appendPath(FILES.size() + "-" + name).build();
                FILES.put(uri, File.createTempFile("store", name));
                return uri;
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return create(uri, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method))
                out.putParcelable(DocumentsContract.EXTRA_URI, create(extras.getParcelable(DocumentsContract.EXTRA_URI),
                    extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return out;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(FILES.get(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            File file = FILES.remove(uri);
            return file != null && file.delete() ? 1 : 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }
}
