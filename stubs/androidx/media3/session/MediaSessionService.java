// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
// In process: binding hands back a binder through which a controller asks for the session.
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class MediaSessionService extends Service {
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService";

    /** What onBind hands back: the service itself, for an in-process controller. */
    static final class SessionBinder extends Binder {
        final MediaSessionService service;

        SessionBinder(MediaSessionService service) { this.service = service; }
    }

    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    @Override public IBinder onBind(Intent intent) { return new SessionBinder(this); }
}
