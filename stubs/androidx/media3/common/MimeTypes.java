// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
package androidx.media3.common;

public final class MimeTypes {
    public static final String AUDIO_MPEG = "audio/mpeg";

    private MimeTypes() {}
}
