/*
 * Runnable for a failed track info lookup: after the progress dialog is dismissed it shows a long
 * toast with the unable_to_get_track_info message on the owner.
 */
package com.mivorio.dev594165.app804808;

import android.widget.Toast;

final class Audio323295$19 implements Runnable {
    final Audio323295 owner;
    
    Audio323295$19(Audio323295 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        // The progress dialog is dismissed first.
        owner.removeDialog(Audio323295.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
