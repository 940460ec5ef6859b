package com.mivorio.dev594165.app804808;

final class Audio323524$17 implements TrackLoadCallback {
    final /* synthetic */ Audio323524 val$audio;
    final /* synthetic */ AudioItem val$item;

    Audio323524$17(Audio323524 audio323524, AudioItem audioItem) {
        this.val$audio = audio323524;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev594165.app804808.TrackLoadCallback
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both never appear together.
        this.val$audio.removeDialog(3);
        this.val$audio.stopBlinkingTitle();
        this.val$audio.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year are blanked, so values from an earlier track
        // are not shown.
        if (trackInfo != null) {
            this.val$audio.trackInfoArtist = trackInfo.artist;
            this.val$audio.trackInfoAlbum = trackInfo.album;
            this.val$audio.trackInfoYear = trackInfo.year;
        } else {
            this.val$audio.trackInfoArtist = "";
            this.val$audio.trackInfoAlbum = "";
            this.val$audio.trackInfoYear = "";
        }
        // Always cleared here, whatever the track info holds.
        this.val$audio.trackInfoShoutcast = "";
        this.val$audio.trackInfoDescription = this.val$item.description;
        this.val$audio.refreshPlaylistUi();
        // Set before dialog 2 is shown.
        this.val$audio.showingTrackInfo = true;
        this.val$audio.startRefreshAnimation();
        this.val$audio.showDialog(2);
    }
}
