package com.mivorio.dev594165.app804808;

import android.content.Context;
import android.preference.PreferenceManager;

/** The podcast settings kept in the app's default preferences. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The chosen player type (key "player_type"), STREAM when none was chosen. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}
