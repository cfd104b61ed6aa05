// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
package androidx.media3.common;

public final class Metadata {
    /** One piece of metadata, such as an ICY title. */
    public interface Entry {}

    private final Entry[] entries;

    public Metadata(Entry... entries) { this.entries = entries; }

    public int length() { return entries.length; }

    public Entry get(int index) { return entries[index]; }
}
