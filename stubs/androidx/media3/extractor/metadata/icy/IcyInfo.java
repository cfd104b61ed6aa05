// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
package androidx.media3.extractor.metadata.icy;

import androidx.media3.common.Metadata;

/** A stream's ICY metadata: StreamTitle and StreamUrl. */
public final class IcyInfo implements Metadata.Entry {
    public final String title;
    public final String url;

    public IcyInfo(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
