/*
 * Stand-in for GeckoView's GeckoView (the Gecko browser engine, which no registry here serves): a
 * plain View that holds the session it shows and draws nothing.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.view.View;

public class GeckoView extends View {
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
