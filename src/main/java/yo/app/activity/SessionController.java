package yo.app.activity;

import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;

import yo.host.Host;

/**
 * Tells the analytics how the app's sessions start: the start of the ready app, and each intent
 * that opens it.
 */
public class SessionController {
    private MainFragment fragment;

    public SessionController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
        // One event is sent per call.
        Host.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("session")
                .setAction("start")
                .build());
    }

    public void handleIntent(Intent intent) {
        // The origin extra labels the event. Without it the intent's action does, and that can be
        // null.
        String origin = intent.getStringExtra("origin");
        Host.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("session")
                .setAction("intent")
                .setLabel(origin != null ? origin : intent.getAction())
                .build());
    }

    public void dispose() {
        fragment = null;
    }
}
