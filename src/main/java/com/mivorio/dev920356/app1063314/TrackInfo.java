package com.mivorio.dev920356.app1063314;

/**
 * The tags of an audio file, as read by {@link AssetMetadataTask}. A missing tag is an empty
 * string, never null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
