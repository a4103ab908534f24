package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen that keeps each list preference's summary showing its selected entry while the
 * fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Throws unless called after super.onCreate. The screen is swapped only when it differs from
     * the current one. Message 1 is posted only if none is already queued.
     */
    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.b());
            PreferenceManager preferenceManager = this.a_4;
            boolean result = false;
            if(preferenceScreen != preferenceManager.c_3) {
                if(preferenceManager.c_3 != null) {
                    preferenceManager.c_3.l();
                }

                preferenceManager.c_3 = preferenceScreen;
                result = true;
            }

            if(result && preferenceScreen != null) {
                this.b = true;
                if(this.c_3 && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }

            // Looked up under the same key that PodcastPreferences.getPlayMode reads.
            playModePreference = (ListPreference)b().b("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so changes are only tracked while the fragment
        // is visible.
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on playModePreference having been set in a() before the fragment resumes.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only list preferences get their summary refreshed. Other keys are ignored.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}
