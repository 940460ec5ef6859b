/*
 * Passes metadata results for one AudioItem to its Audio323524 screen, which shows the track info
 * for that item.
 */
package com.mivorio.dev594165.app804808;

final class Audio323524$16 implements MetadataFetchTask.TrackCallback {
    final Audio323524 audio;
    final AudioItem item;

    Audio323524$16(Audio323524 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String text, int code) {
        // Only error codes -3 and -1 keep the error text, as lastFailedStreamUrl; any other error
        // code is ignored.
        if (code == -3 || code == -1) {
            this.audio.lastFailedStreamUrl = text;
        }
    }
}
