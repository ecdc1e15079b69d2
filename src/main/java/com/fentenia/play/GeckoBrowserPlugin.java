/*
 * Lets the web layer ask whether an embedded browser activity can start and open it on a URL. open
 * screens the URL with safeHttps, checks canLaunch, loads the activity class by name and starts it
 * for a result, so the call stays pending until onBrowserClosed resolves it.
 */
package com.fentenia.play;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AniPlusGeckoBrowser")
public class GeckoBrowserPlugin extends Plugin {
  private static final String ACTIVITY = "com.fentenia.play.GeckoBrowserActivity";

  /**
   * Needs API 26 or later and a loadable class; initialize is false, so the class's static
   * initializers do not run here.
   */
  private boolean canLaunch() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
    try {
      Class.forName(ACTIVITY, false, getContext().getClassLoader());
      return true;
    } catch (ClassNotFoundException | LinkageError exception) {
      return false;
    }
  }

  private static boolean safeHttps(String value) {
    if (value == null || value.length() > 8192) return false;
    Uri uri = Uri.parse(value);
    return "https".equalsIgnoreCase(uri.getScheme()) &&
      uri.getHost() != null &&
      !uri.getHost().isEmpty() &&
      uri.getUserInfo() == null;
  }

  @PluginMethod
  public void availability(PluginCall call) {
    JSObject response = new JSObject();
    response.put("available", canLaunch());
    call.resolve(response);
  }

  @PluginMethod
  public void open(PluginCall call) {
    String url = call.getString("url", "");
    if (!safeHttps(url)) {
      call.reject("Only valid HTTPS URLs are permitted.");
      return;
    }
    if (!canLaunch()) {
      call.reject("GeckoView preview is not installed or requires Android 8+.");
      return;
    }
    try {
      Class<?> activity = Class.forName(ACTIVITY, false, getContext().getClassLoader());
      Intent intent = new Intent(getActivity(), activity);
      intent.putExtra("url", url);
      // This callback name must match the onBrowserClosed method.
      startActivityForResult(call, intent, "onBrowserClosed");
    } catch (Exception exception) {
      call.reject("Unable to open embedded browser", exception);
    } catch (LinkageError error) {
      call.reject("Unable to open embedded browser");
    }
  }

  @ActivityCallback
  private void onBrowserClosed(PluginCall call, ActivityResult ignored) {
    // The result code and data are ignored; closing the browser in any way resolves the open call
    // with no payload.
    if (call != null) call.resolve();
  }
}
