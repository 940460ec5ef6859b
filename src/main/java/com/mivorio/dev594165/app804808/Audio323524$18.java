package com.mivorio.dev594165.app804808;

final class Audio323524$18 implements Runnable {
    final /* synthetic */ Audio323524 val$audio;
    final /* synthetic */ AudioItem val$item;

    Audio323524$18(Audio323524 audio323524, AudioItem audioItem) {
        this.val$audio = audio323524;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Used when no track info is fetched. Every field is overwritten so nothing from a
        // previously shown track carries over.
        this.val$audio.removeDialog(3);
        this.val$audio.stopBlinkingTitle();
        this.val$audio.startRefreshAnimation();
        this.val$audio.trackInfoTitle = this.val$item.title;
        this.val$audio.trackInfoArtist = "";
        this.val$audio.trackInfoAlbum = "";
        this.val$audio.trackInfoYear = "";
        this.val$audio.trackInfoShoutcast = "";
        this.val$audio.trackInfoDescription = this.val$item.description;
        this.val$audio.refreshPlaylistUi();
        // Set before dialog 2 is shown, as in the callback path.
        this.val$audio.showingTrackInfo = true;
        this.val$audio.showDialog(2);
    }
}
