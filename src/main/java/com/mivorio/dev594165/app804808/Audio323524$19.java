/*
 * Runnable that tells the user, in a long toast shown with the Audio323524 screen as context, that
 * track info could not be obtained.
 */
package com.mivorio.dev594165.app804808;

import android.widget.Toast;

final class Audio323524$19 implements Runnable {
    final Audio323524 audio;

    Audio323524$19(Audio323524 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
