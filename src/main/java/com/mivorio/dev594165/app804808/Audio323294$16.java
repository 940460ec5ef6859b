package com.mivorio.dev594165.app804808;

final class Audio323294$16 implements MetadataFetchTask.TrackCallback {
    final Audio323294 owner;
    final AudioItem val$item;
    
    Audio323294$16(Audio323294 audio, AudioItem audioitem)
    {
        owner = audio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.showTrackInfo(val$item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message text in lastBadHtml. Any other code is
        // dropped without a trace.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
