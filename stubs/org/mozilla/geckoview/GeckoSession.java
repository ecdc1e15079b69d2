// Stand-in for GeckoView's GeckoSession: the Gecko browser engine is not served by any registry
// reachable here. The session opens on a runtime and records the URI it was asked to load; it
// renders nothing.
package org.mozilla.geckoview;

public class GeckoSession {
    private GeckoRuntime runtime;
    private String loadedUri;

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    public void close() {
        runtime = null;
    }

    public void loadUri(String uri) {
        // Gecko loads only in an open session.
        if (runtime == null) throw new IllegalStateException("Session is not open");
        loadedUri = uri;
    }

    /** The URI last passed to loadUri. */
    public String getLoadedUri() {
        return loadedUri;
    }
}
