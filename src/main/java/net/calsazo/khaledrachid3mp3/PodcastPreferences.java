/*
 * Shows the podcast preference screen from its XML resource and reads back the player mode, stored
 * under KEY_PLAYER_MODE as the name of a PlayerMode constant.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/** The podcast preferences screen: how an episode plays, which the podcast screens read. */
public class PodcastPreferences extends PreferenceActivity {

    static final String KEY_PLAYER_MODE = "podcast_player_mode";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** The chosen mode; STREAM when none is chosen. */
    public static PlayerMode getPlayerMode(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
        try {
            // A stored name that matches no PlayerMode constant falls back to STREAM instead of
            // failing.
            return PlayerMode.valueOf(value);
        } catch (IllegalArgumentException e) {
            return PlayerMode.STREAM;
        }
    }
}
