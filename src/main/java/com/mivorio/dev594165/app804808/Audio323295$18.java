/*
 * Runnable that shows track info for one AudioItem without metadata: it removes the
 * getting-track-info dialog, resets the blink, shows refresh progress, sets the item's title and
 * description, clears artist, album, year and shoutcast, updates the adapter and opens the track
 * info dialog.
 */
package com.mivorio.dev594165.app804808;

final class Audio323295$18 implements Runnable {
    final Audio323295 owner;
    final AudioItem item;
    
    Audio323295$18(Audio323295 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio323295.DIALOG_GETTING_TRACK_INFO);
        owner.resetBlink();
        owner.showRefreshProgress();
        owner.trackInfoTitle     = item.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        owner.updateAdapter();
        // The flag is set before the dialog is shown, as in the metadata path.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio323295.DIALOG_TRACK_INFO);
    }
}
