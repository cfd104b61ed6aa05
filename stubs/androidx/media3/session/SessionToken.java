// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

/** Names the MediaSessionService that a controller binds. */
public final class SessionToken {
    final ComponentName service;

    public SessionToken(Context context, ComponentName service) { this.service = service; }
}
