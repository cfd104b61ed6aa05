// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
package androidx.media3.exoplayer.source;

import android.content.Context;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

public final class DefaultMediaSourceFactory {
    public DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(3);

    public DefaultMediaSourceFactory(Context context) {}

    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy policy) {
        loadErrorHandlingPolicy = policy;
        return this;
    }
}
