/*
 * Shows the track info for an item without fetched metadata: only its title and description are
 * filled in, and artist, album, year and shoutcast are all set to empty strings.
 */
package com.mivorio.dev594165.app804808;

final class Audio323524$18 implements Runnable {
    final Audio323524 audio;
    final AudioItem item;

    Audio323524$18(Audio323524 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopBlinkingTitle();
        this.audio.startRefreshAnimation();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshPlaylistUi();
        // The flag is set before dialog 2 is opened, and after the playlist UI has been refreshed.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
