package com.mivorio.dev594165.app804808;

final class Audio323524$16 implements MetadataFetchTask.TrackCallback {
    final /* synthetic */ Audio323524 val$audio;
    final /* synthetic */ AudioItem val$item;

    Audio323524$16(Audio323524 audio323524, AudioItem audioItem) {
        this.val$audio = audio323524;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev594165.app804808.MetadataFetchTask.TrackCallback
    public final void onTrackInfo(TrackInfo resolvedTrac) {
        // A resolved track is passed on together with the item this listener was created for.
        this.val$audio.showTrackInfo(this.val$item, resolvedTrac);
    }

    @Override // com.mivorio.dev594165.app804808.MetadataFetchTask.TrackCallback
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the returned text. All other errors are dropped.
        if (i == -3 || i == -1) {
            this.val$audio.lastBadHtml = str;
        }
    }
}
