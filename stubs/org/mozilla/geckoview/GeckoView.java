// Stand-in for GeckoView's view: the Gecko browser engine is not served by any registry reachable
// here. It is an empty view that holds its session.
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public void setSession(GeckoSession session) {
        this.session = session;
    }

    public GeckoSession getSession() {
        return session;
    }
}
