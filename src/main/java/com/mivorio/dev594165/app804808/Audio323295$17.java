package com.mivorio.dev594165.app804808;

final class Audio323295$17 implements TrackLoadCallback {
    final Audio323295 owner;
    final AudioItem item;
    
    Audio323295$17(Audio323295 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo metadata)
    {
        // The progress dialog is removed before the track info dialog is shown, so both are never
        // on screen together.
        owner.removeDialog(Audio323295.DIALOG_GETTING_TRACK_INFO);
        owner.resetBlink();
        owner.trackInfoTitle     = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track are never
        // shown.
        if (metadata != null)
        {
            owner.trackInfoArtist      = metadata.artist;
            owner.trackInfoAlbum       = metadata.album;
            owner.trackInfoYear        = metadata.year;
        } else
        {
            owner.trackInfoArtist      = "";
            owner.trackInfoAlbum       = "";
            owner.trackInfoYear        = "";
        }
        // The shoutcast field is always cleared for a stored item.
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        owner.updateAdapter();
        // The flag is set before the dialog is shown, so its creation sees track info as showing.
        owner.showingTrackInfo    = true;
        owner.showRefreshProgress();
        owner.showDialog(Audio323295.DIALOG_TRACK_INFO);
    }
}
