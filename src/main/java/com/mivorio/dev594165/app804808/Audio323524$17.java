/*
 * Runs once a track's metadata has loaded: it closes dialog 3, stops the blinking title and fills
 * the screen's track info fields. Title and description come from the item, while artist, album
 * and year come from the result. It then refreshes the playlist and opens dialog 2.
 */
package com.mivorio.dev594165.app804808;

final class Audio323524$17 implements TrackLoadCallback {
    final Audio323524 audio;
    final AudioItem item;

    Audio323524$17(Audio323524 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.stopBlinkingTitle();
        this.audio.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // track are not left behind.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshPlaylistUi();
        this.audio.showingTrackInfo = true;
        this.audio.startRefreshAnimation();
        this.audio.showDialog(2);
    }
}
