package com.mivorio.dev594165.app804808;

final class Audio323295$16 implements MetadataFetchTask.TrackCallback {
    final Audio323295 owner;
    final AudioItem item;
    
    Audio323295$16(Audio323295 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String text, int code)
    {
        // Only error codes -3 and -1 keep the message text in lastFailedStreamUrl. Any other code is
        // dropped without a trace.
        if (code == -3 || code == -1)
            owner.lastFailedStreamUrl = text;
    }
}
