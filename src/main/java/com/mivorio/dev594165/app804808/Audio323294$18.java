/*
 * Runnable that shows track info for one AudioItem without metadata: it closes dialog 3, stops
 * blinking, sets the item's title and description, clears artist, album, year and shoutcast,
 * refreshes the playlist view and shows dialog 2.
 */
package com.mivorio.dev594165.app804808;

final class Audio323294$18 implements Runnable {
    final Audio323294 owner;
    final AudioItem item;
    
    Audio323294$18(Audio323294 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.startRefreshAnimation();
        owner.trackInfoTitle     = item.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
