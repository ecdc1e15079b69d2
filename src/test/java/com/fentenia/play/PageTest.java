package com.fentenia.play;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity as Android does and talks to its bridge as the page's JavaScript does:
 * androidBridge messages in, the scripts the bridge evaluates in the WebView out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageTest.RecordingWebView.class)
public abstract class PageTest {
    private static final AtomicInteger CALLBACKS = new AtomicInteger();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected HttpServer server;
    /** The address of the server the test started, as http://127.0.0.1:port. */
    protected String base;

    /** Keeps every script the bridge sends to the page, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void launch() {
        RecordingWebView.SCRIPTS.clear();
        // The system's part: an up-to-date WebView is installed.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts a server on this machine that answers every path with the handler. */
    protected void serve(HttpHandler handler) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Posts a plugin call and returns its callback id without waiting. */
    protected String send(String plugin, String method, String options) throws Exception {
        String id = "cb" + CALLBACKS.incrementAndGet();
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        assertNotNull(handler);
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
            .put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Calls a plugin method and waits for its reply: {success, data} or {success: false, error}. */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(send(plugin, method, options));
    }

    protected JSONObject reply(String id) throws Exception {
        return waitFor(() -> replies(id).isEmpty() ? null : replies(id).get(0), 10_000);
    }

    /** Every reply the page got for a callback id, events of a listener included, in order. */
    protected List<JSONObject> replies(String id) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String script : RecordingWebView.SCRIPTS) {
            JSONObject data = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            if (id.equals(data.optString("callbackId"))) found.add(data);
        }
        return found;
    }

    /** Registers a listener and returns the callback id its events arrive under. */
    protected String listen(String plugin, String event) throws Exception {
        return send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    protected List<JSONObject> events(String listener, Predicate<JSONObject> until) throws Exception {
        return waitFor(() -> {
            List<JSONObject> data = new ArrayList<>();
            for (JSONObject reply : replies(listener)) if (reply.has("data")) data.add(reply.getJSONObject("data"));
            return data.stream().anyMatch(until) ? data : null;
        }, 20_000);
    }

    protected interface Check<T> { T get() throws Exception; }

    /** Runs the main looper until the check gives a value. */
    protected static <T> T waitFor(Check<T> check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
