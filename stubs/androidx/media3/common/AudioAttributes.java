// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
// Nothing is played out loud, so the attributes are ignored.
package androidx.media3.common;

public final class AudioAttributes {
    public static final class Builder {
        public Builder setUsage(int usage) { return this; }
        public Builder setContentType(int contentType) { return this; }
        public AudioAttributes build() { return new AudioAttributes(); }
    }
}
