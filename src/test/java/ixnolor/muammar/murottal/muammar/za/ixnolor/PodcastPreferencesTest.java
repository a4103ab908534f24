/*
 * Opens PodcastPreferences and finds the play mode ListPreference in the fragment shown in
 * podcast_pref_content. It checks that the default, Stream, appears as the summary and is what
 * getPlayMode returns. It then picks DOWNLOAD and checks that the summary and the stored mode
 * change, and that Up finishes the screen.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The podcast preferences screen. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	@Test
	public void thePlayModeChosenIsShownStoredAndReadBack() {
		PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
		assertEquals("Preferences", screen.getSupportActionBar().getTitle());
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(screen));

		// what the list dialog does with the entry tapped
		if (playMode.callChangeListener("DOWNLOAD")) {
			// setValue stores the choice in the preferences that getPlayMode reads, and it updates
			// the summary shown.
			playMode.setValue("DOWNLOAD");
		}
		assertEquals("Download, then play", playMode.getSummary());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));

		// The home item is the action bar's Up button.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}
}
