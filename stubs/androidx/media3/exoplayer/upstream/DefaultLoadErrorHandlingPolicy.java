// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
package androidx.media3.exoplayer.upstream;

/** Says how long the player waits before it opens a failed load again. */
public class DefaultLoadErrorHandlingPolicy {
    /** One failed load: how many times in a row it has failed. */
    public static final class LoadErrorInfo {
        public final int errorCount;

        public LoadErrorInfo(int errorCount) { this.errorCount = errorCount; }
    }

    public final int minimumLoadableRetryCount;

    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
        this.minimumLoadableRetryCount = minimumLoadableRetryCount;
    }

    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        return Math.min((loadErrorInfo.errorCount - 1) * 1000L, 5000L);
    }
}
