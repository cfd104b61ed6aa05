// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
// In process: it binds the token's service, connects through the session's callback, and sends
// transport calls to the session's player, whose events (on the main thread) reach its listeners.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.media3.common.Player;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the session object itself rather than a remote connection, so each call runs directly on
 * the session's player from the caller's thread.
 */
public final class MediaController {
    private final Context context;
    private final List<Player.Listener> listeners = new ArrayList<>();
    private ServiceConnection connection;
    private MediaSession session;
    private MediaSession.ControllerInfo info;
    private SessionCommands commands;

    private MediaController(Context context) { this.context = context; }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        public ListenableFuture<MediaController> buildAsync() {
            SettableFuture<MediaController> future = SettableFuture.create();
            MediaController controller = new MediaController(context);
            controller.connection = new ServiceConnection() {
                @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                    if (!(binder instanceof MediaSessionService.SessionBinder)) {
                        future.setException(new IllegalStateException("not a media session service: " + name));
                        return;
                    }
                    MediaSession.ControllerInfo info = new MediaSession.ControllerInfo(context.getPackageName());
                    MediaSession session = ((MediaSessionService.SessionBinder) binder).service.onGetSession(info);
                    if (session == null) { future.setException(new SecurityException("session refused")); return; }
                    controller.session = session;
                    controller.info = info;
                    controller.commands = session.callback.onConnect(session, info).availableSessionCommands;
                    future.set(controller);
                }
                // Does nothing here; the library's controller becomes disconnected and tells its
                // listener.
                @Override public void onServiceDisconnected(ComponentName name) {}
            };
            Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.service);
            if (!context.bindService(bind, controller.connection, Context.BIND_AUTO_CREATE))
                future.setException(new IllegalStateException("cannot bind " + token.service));
            return future;
        }
    }

    /** Releases the controller, or cancels the connection while it is pending. */
    public static void releaseFuture(ListenableFuture<MediaController> future) {
        if (future.cancel(false)) return;
        try { Futures.getDone(future).release(); } catch (Exception ignored) {}
    }

    public void release() {
        for (Player.Listener l : listeners) session.getPlayer().removeListener(l);
        listeners.clear();
        context.unbindService(connection);
    }

    /**
     * Before the future completes, session is null here, so this and the transport calls throw;
     * the library controller ignores calls made while it is not connected.
     */
    public void addListener(Player.Listener listener) {
        listeners.add(listener);
        session.getPlayer().addListener(listener);
    }

    /** Reaches the session's callback only when the session granted the command on connecting. */
    public ListenableFuture<SessionResult> sendCustomCommand(SessionCommand command, Bundle args) {
        if (!commands.contains(command))
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
        return session.callback.onCustomCommand(session, info, command, args);
    }

    /** With an empty playlist, asks the session for what to resume and plays that. */
    public void play() {
        Player player = session.getPlayer();
        if (player.getMediaItemCount() > 0) { player.play(); return; }
        Futures.addCallback(session.callback.onPlaybackResumption(session, info),
                new FutureCallback<MediaSession.MediaItemsWithStartPosition>() {
                    @Override public void onSuccess(MediaSession.MediaItemsWithStartPosition r) {
                        player.setMediaItems(r.mediaItems, r.startIndex, r.startPositionMs);
                        player.prepare();
                        player.play();
                    }
                    @Override public void onFailure(Throwable t) {}
                }, MoreExecutors.directExecutor());
    }

    public void pause() { session.getPlayer().pause(); }
    public void setVolume(float volume) { session.getPlayer().setVolume(volume); }
    public void seekToNextMediaItem() { session.getPlayer().seekToNextMediaItem(); }
    public void seekToPreviousMediaItem() { session.getPlayer().seekToPreviousMediaItem(); }
}
