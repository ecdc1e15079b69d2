// Stand-in for GeckoView's GeckoRuntime: the Gecko browser engine is not served by any registry
// reachable here, so this only lets the app's code run. It runs no engine.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private GeckoRuntime() {}

    public static GeckoRuntime create(Context context) {
        return new GeckoRuntime();
    }
}
