// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
package androidx.media3.common;

import android.net.Uri;

/**
 * Holds four of the library's many fields and, unlike it, defines no equals.
 */
public final class MediaMetadata {
    public final CharSequence title;
    public final CharSequence artist;
    public final CharSequence station;
    public final Uri artworkUri;

    private MediaMetadata(Builder b) {
        title = b.title;
        artist = b.artist;
        station = b.station;
        artworkUri = b.artworkUri;
    }

    public static final class Builder {
        private CharSequence title, artist, station;
        private Uri artworkUri;

        public Builder setTitle(CharSequence title) { this.title = title; return this; }
        public Builder setArtist(CharSequence artist) { this.artist = artist; return this; }
        public Builder setStation(CharSequence station) { this.station = station; return this; }
        public Builder setArtworkUri(Uri artworkUri) { this.artworkUri = artworkUri; return this; }
        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
