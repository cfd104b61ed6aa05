// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
// Nothing is buffered here, so the buffer durations are ignored.
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            return this;
        }

        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
