package com.fentenia.play;

import android.app.Activity;
import android.os.Bundle;

import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;

/**
 * The embedded browser that GeckoBrowserPlugin opens by name: a GeckoView whose session loads the
 * "url" extra. Back closes it, which settles the plugin's call.
 */
public class GeckoBrowserActivity extends Activity {
    // Gecko allows one runtime per process.
    private static GeckoRuntime runtime;
    private final GeckoSession session = new GeckoSession();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (runtime == null) runtime = GeckoRuntime.create(getApplicationContext());
        session.open(runtime);
        GeckoView view = new GeckoView(this);
        view.setSession(session);
        setContentView(view);
        session.loadUri(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        session.close();
        super.onDestroy();
    }
}
