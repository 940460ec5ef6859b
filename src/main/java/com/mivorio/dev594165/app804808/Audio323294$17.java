/*
 * Callback for a finished metadata load on one AudioItem: it closes dialog 3, stops blinking,
 * fills the owner's track info fields from the item and from the TrackInfo, then refreshes the
 * playlist view and shows dialog 2.
 */
package com.mivorio.dev594165.app804808;

final class Audio323294$17 implements TrackLoadCallback {
    final Audio323294 owner;
    final AudioItem item;
    
    Audio323294$17(Audio323294 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle     = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year as empty strings.
        if (info != null)
        {
            owner.trackInfoArtist      = info.artist;
            owner.trackInfoAlbum       = info.album;
            owner.trackInfoYear        = info.year;
        } else
        {
            owner.trackInfoArtist      = "";
            owner.trackInfoAlbum       = "";
            owner.trackInfoYear        = "";
        }
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        // The flag is already true when showDialog(2) runs.
        owner.showingTrackInfo    = true;
        owner.startRefreshAnimation();
        owner.showDialog(2);
    }
}
