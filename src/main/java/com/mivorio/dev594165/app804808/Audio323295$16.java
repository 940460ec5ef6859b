package com.mivorio.dev594165.app804808;

/* Anonymous inner-class: interface com.mivorio.dev594165.app804808.MetadataFetchTask.TrackCallback */
final class Audio323295$16 implements MetadataFetchTask.TrackCallback {
    final Audio323295 owner;
    final AudioItem val$item;
    
    Audio323295$16(Audio323295 audio, AudioItem audioitem)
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
