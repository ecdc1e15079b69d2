/*
 * Exposes download features to the web layer through Capacitor: queueing, pausing, removing and
 * opening episode downloads, reading and changing download settings including a user-picked
 * folder, and a separate self-update flow for an APK. Episode work goes through static
 * DownloadService calls, and load registers an observer that forwards each item list it receives
 * to JavaScript as a "changed" event. The update flow uses the system DownloadManager and keeps
 * the job id and source URL in a private SharedPreferences file, so later status and install calls
 * can find the same job. Updates are meant to run as startAppUpdate, then polling
 * getAppUpdateStatus, then installAppUpdate.
 */
package com.fentenia.play.downloads;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "notifications" alias maps to POST_NOTIFICATIONS, so promptNotifications can check and
 * request that permission by alias.
 */
@CapacitorPlugin(
        name = "AniPlusDownloader",
        permissions = @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
)
public class DownloadPlugin extends Plugin {
    // Fixed name inside the app-specific Downloads directory; startAppUpdate downloads to it and
    // installAppUpdate reads it back through updateApkFile, so both always use the same path.
    private static final String UPDATE_FILE = "aniplus-update.apk";
    // Preferences file holding "id", the current DownloadManager job, and "sourceUrl", the URL
    // that job was started from.
    private static final String UPDATE_PREFS = "aniplus_apk_update";

    @Override
    public void load() {
        // The list is wrapped under "items", the same shape that list() resolves with.
        DownloadService.setObserver(items -> {
            JSObject payload = new JSObject();
            payload.put("items", items);
            notifyListeners("changed", payload);
        });
    }

    @PluginMethod
    public void promptNotifications(PluginCall call) {
        // The runtime notification permission exists only from Android 13, so older devices, or a
        // permission already granted, resolve at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationResult");
            return;
        }
        call.resolve();
    }

    // Resolves whatever the user chose, so the caller gets no grant result from this call.
    @PermissionCallback
    private void notificationResult(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void list(PluginCall call) {
        JSObject result = new JSObject();
        result.put("items", DownloadService.snapshot(getContext()));
        call.resolve(result);
    }


    @PluginMethod
    public void getSettings(PluginCall call) {
        JSObject result = new JSObject();
        result.put("settings", DownloadService.settings(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void updateSettings(PluginCall call) {
        // A missing or non-object "settings" value is rejected before anything is stored.
        JSObject payload = call.getObject("settings");
        if (payload == null) {
            call.reject("تنظیمات نامعتبر است");
            return;
        }
        JSObject result = new JSObject();
        result.put("settings", DownloadService.setSettings(getContext(), payload));
        // The service is woken after the new settings are stored, the same wake call used after
        // enqueue and resume.
        DownloadService.wake(getContext());
        call.resolve(result);
    }

    @PluginMethod
    public void chooseFolder(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag is needed so folderSelected can take a lasting grant on the chosen
        // tree.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(call, intent, "folderSelected");
    }

    @ActivityCallback
    private void folderSelected(PluginCall call, ActivityResult result) {
        // The saved call can be missing when the result arrives, and then there is nothing to
        // resolve.
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            call.reject("انتخاب پوشه لغو شد");
            return;
        }
        Uri uri = result.getData().getData();
        try {
            // Keeping the read and write grant lets the folder stay usable after restarts; if it
            // cannot be granted a SecurityException leads to the rejection below.
            getContext().getContentResolver().takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
            String label = uri.getLastPathSegment();
            if (label == null || label.isEmpty()) label = "پوشه انتخابی";
            JSObject patch = new JSObject();
            patch.put("folderUri", uri.toString());
            // The label comes from the last path segment without the "primary:" prefix, for
            // example "primary:Movies" becomes "Movies"; a segment without that prefix is kept as
            // it is.
            patch.put("folderLabel", Uri.decode(label.replace("primary:", "")));
            JSObject response = new JSObject();
            response.put("settings", DownloadService.setSettings(getContext(), patch));
            call.resolve(response);
        } catch (SecurityException error) {
            call.reject("مجوز دسترسی به پوشه داده نشد", error);
        }
    }

    @PluginMethod
    public void resetFolder(PluginCall call) {
        JSObject patch = new JSObject();
        // An empty folderUri is the reset value, paired with the default label text.
        patch.put("folderUri", "");
        patch.put("folderLabel", "Downloads / AniPlus");
        JSObject response = new JSObject();
        response.put("settings", DownloadService.setSettings(getContext(), patch));
        call.resolve(response);
    }

    @PluginMethod
    public void enqueue(PluginCall call) {
        String rawUrl = call.getString("url", "");
        Uri uri = Uri.parse(rawUrl);
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme) || uri.getHost() == null) {
            call.reject("لینک دانلود معتبر نیست");
            return;
        }
        String lowerPath = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        // The suffix check runs on the lower-cased path only, so "/Show.M3U8?token=1" is still
        // caught because the query is not part of the path.
        if (lowerPath.endsWith(".m3u8") || lowerPath.endsWith(".mpd")) {
            call.reject("دانلود فایل‌های HLS و DASH هنوز پشتیبانی نمی‌شود");
            return;
        }
        // Path separators, reserved characters and control characters become underscores, for
        // example "Ep 1: Intro?.mp4" becomes "Ep 1_ Intro_.mp4"; a name that trims to empty falls
        // back to the default.
        String fileName = call.getString("fileName", "AniPlus-video.mp4").replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (fileName.isEmpty()) fileName = "AniPlus-video.mp4";
        String extension = "";
        // The extension is whatever follows the last dot; a name with no dot gives an empty
        // extension, no MIME match, and the octet-stream fallback.
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) extension = fileName.substring(dot + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        if (mimeType == null) mimeType = "application/octet-stream";

        // The random id is returned to the caller and is the handle later passed to manage and
        // open.
        String id = UUID.randomUUID().toString();
        JSObject headers = call.getObject("headers");
        JSONObject item = new JSONObject();
        try {
            item.put("id", id);
            item.put("url", rawUrl);
            item.put("title", call.getString("title", "ویدیو"));
            item.put("animeId", call.getString("animeId", ""));
            item.put("animeTitle", call.getString("animeTitle", ""));
            item.put("poster", call.getString("poster", ""));
            item.put("episodeTitle", call.getString("episodeTitle", ""));
            item.put("episodeNumber", call.getString("episodeNumber", ""));
            item.put("quality", call.getString("quality", ""));
            item.put("fileName", fileName);
            item.put("mimeType", mimeType);
            item.put("headers", headers == null ? new JSONObject() : headers);
            // Every new item starts queued with zero progress and no error.
            item.put("status", "queued");
            item.put("createdAt", System.currentTimeMillis());
            item.put("received", 0);
            item.put("total", 0);
            item.put("speed", 0);
            item.put("error", "");
        } catch (Exception error) {
            call.reject("ساخت دانلود ناموفق بود", error);
            return;
        }

        // The item is queued first and the service woken afterwards, so the woken service can
        // already see it.
        DownloadService.enqueue(getContext(), item);
        DownloadService.wake(getContext());
        JSObject result = new JSObject();
        result.put("id", id);
        call.resolve(result);
    }

    @PluginMethod
    public void clearSession(PluginCall call) {
        DownloadService.clearSession(getContext());
        call.resolve();
    }

    @PluginMethod
    public void manage(PluginCall call) {
        String id = call.getString("id", "");
        String action = call.getString("action", "");
        // An empty id or any action other than pause, resume or remove is rejected before reaching
        // the service.
        if (id.isEmpty() || (!"pause".equals(action) && !"resume".equals(action) && !"remove".equals(action))) {
            call.reject("دستور دانلود نامعتبر است");
            return;
        }
        try {
            DownloadService.command(getContext(), id, action, call.getObject("headers"));
            // Only resume wakes the service; pause and remove do not.
            if ("resume".equals(action)) DownloadService.wake(getContext());
            call.resolve();
        } catch (IOException error) {
            // The service's IOException message is shown when it has one, otherwise a generic
            // message.
            call.reject(error.getMessage() == null ? "عملیات دانلود ممکن نشد" : error.getMessage(), error);
        }
    }

    @PluginMethod
    public void open(PluginCall call) {
        String id = call.getString("id", "");
        JSONArray snapshot = DownloadService.snapshot(getContext());
        // Linear scan of the current snapshot for the item with the requested id.
        for (int i = 0; i < snapshot.length(); i++) {
            JSONObject item = snapshot.optJSONObject(i);
            if (item == null || !id.equals(item.optString("id"))) continue;
            // A matching item that is not completed or has no fileUri breaks out of the loop and
            // ends in the not-found rejection below.
            if (!"completed".equals(item.optString("status")) || item.optString("fileUri").isEmpty()) break;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(item.optString("fileUri")), item.optString("mimeType", "video/*"));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A chooser is shown; a failure here, such as no app being able to open the file,
                // is rejected in the catch.
                getActivity().startActivity(Intent.createChooser(intent, "پخش فایل"));
                call.resolve();
            } catch (Exception error) {
                call.reject("برنامه‌ای برای باز کردن فایل پیدا نشد", error);
            }
            return;
        }
        call.reject("فایل دانلودشده یافت نشد");
    }

    // The app-specific external Downloads directory is null when that storage is unavailable; the
    // IllegalStateException is then caught by each caller's catch block.
    private File updateApkFile() {
        File base = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (base == null) throw new IllegalStateException("حافظه دانلود در دسترس نیست");
        return new File(base, UPDATE_FILE);
    }

    @PluginMethod
    public void startAppUpdate(PluginCall call) {
        String rawUrl = call.getString("url", "");
        Uri uri = Uri.parse(rawUrl);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getPath() == null || !uri.getPath().toLowerCase(Locale.ROOT).endsWith(".apk")) {
            call.reject("آدرس معتبر HTTPS برای فایل APK لازم است");
            return;
        }
        try {
            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) throw new IllegalStateException("سرویس دانلود اندروید در دسترس نیست");
            SharedPreferences preferences = getContext().getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE);
            // Any previous job is removed first, so only one update download is tracked under
            // "id".
            long oldId = preferences.getLong("id", -1);
            if (oldId > 0) manager.remove(oldId);
            File target = updateApkFile();
            // A leftover file is deleted so an old APK cannot pass installAppUpdate's existence
            // and size check while the new download is running.
            if (target.exists() && !target.delete()) throw new IllegalStateException("پاک‌سازی فایل قبلی ممکن نشد");
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle("بروزرسانی انی‌پلاس");
            request.setDescription("دریافت نسخه جدید و آماده‌سازی نصب");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, UPDATE_FILE);
            long id = manager.enqueue(request);
            // The job id and source URL are stored together so getAppUpdateStatus can report both.
            preferences.edit().putLong("id", id).putString("sourceUrl", rawUrl).apply();
            JSObject result = new JSObject();
            result.put("status", "downloading");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("شروع دانلود بروزرسانی ممکن نشد", error);
        }
    }

    @PluginMethod
    public void getAppUpdateStatus(PluginCall call) {
        SharedPreferences preferences = getContext().getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE);
        long downloadId = preferences.getLong("id", -1);
        JSObject result = new JSObject();
        result.put("sourceUrl", preferences.getString("sourceUrl", ""));
        // The -1 default means no update was ever started, reported as idle.
        if (downloadId < 0) {
            result.put("status", "idle");
            call.resolve(result);
            return;
        }
        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            // A job id with no matching row resolves with an error status instead of rejecting.
            if (!cursor.moveToFirst()) {
                result.put("status", "error");
                result.put("error", "فایل بروزرسانی در دانلودها پیدا نشد");
                call.resolve(result);
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long received = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            result.put("received", received);
            result.put("total", total);
            // Pending and running jobs both map to "downloading"; only successful, failed and
            // paused get their own status.
            result.put("status", status == DownloadManager.STATUS_SUCCESSFUL ? "completed" : status == DownloadManager.STATUS_FAILED ? "error" : status == DownloadManager.STATUS_PAUSED ? "paused" : "downloading");
            if (status == DownloadManager.STATUS_FAILED) result.put("error", "دانلود APK ناموفق بود؛ دوباره تلاش کنید");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("دریافت وضعیت بروزرسانی ممکن نشد", error);
        }
    }

    @PluginMethod
    public void installAppUpdate(PluginCall call) {
        try {
            File apk = updateApkFile();
            // A missing file or one under 1024 bytes is treated as incomplete.
            if (!apk.isFile() || apk.length() < 1024) {
                call.reject("فایل بروزرسانی کامل نیست");
                return;
            }
            // From Android 8 each app needs the install-unknown-apps permission; the settings
            // screen is opened and the call resolves with permissionRequired, so the caller must
            // call again after the user grants it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
                Intent permission = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
                getActivity().startActivity(permission);
                JSObject permissionResult = new JSObject();
                permissionResult.put("permissionRequired", true);
                call.resolve(permissionResult);
                return;
            }
            // The authority is the package name plus ".fileprovider", which must match a
            // FileProvider declared with that authority, or getUriForFile throws and the catch
            // rejects.
            Uri apkUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
            Intent installer = new Intent(Intent.ACTION_VIEW);
            installer.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(installer);
            JSObject result = new JSObject();
            result.put("installerOpened", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("بازکردن نصب‌کننده اندروید ممکن نشد", error);
        }
    }
}
