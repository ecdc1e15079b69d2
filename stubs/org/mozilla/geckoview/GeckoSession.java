// Stand-in for GeckoView's GeckoSession: the Gecko browser engine is not served by any registry
// reachable here. The session opens on a runtime and records the URI it was asked to load; it
// renders nothing.
package org.mozilla.geckoview;

public class GeckoSession {
    private GeckoRuntime runtime;
    private String loadedUri;

    public void open(GeckoRuntime runtime) {
        if (this.runtime != null) throw new IllegalStateException("Session is open");
        this.runtime = runtime;
    }

    public boolean isOpen() {
        return runtime != null;
    }

    public void close() {
        runtime = null;
    }

    public void loadUri(String uri) {
        if (runtime == null) throw new IllegalStateException("Session is not open");
        loadedUri = uri;
    }

    /** The URI last passed to loadUri. */
    public String getLoadedUri() {
        return loadedUri;
    }
}
