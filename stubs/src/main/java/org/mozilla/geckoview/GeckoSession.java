/*
 * Stand-in for GeckoView's GeckoSession (the Gecko browser engine, which no registry here serves):
 * it renders nothing, and only keeps the state the app's calls set (open or closed, active or not,
 * the URI loaded and the content delegate) so that the app's behaviour can be observed.
 */
package org.mozilla.geckoview;

public class GeckoSession {
    private ContentDelegate contentDelegate;
    private GeckoRuntime runtime;
    private boolean active;
    private String uri;

    public interface ContentDelegate {
        default void onCrash(GeckoSession session) {}
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
        active = true;
    }

    public boolean isOpen() {
        return runtime != null;
    }

    public void close() {
        runtime = null;
        active = false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void loadUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
