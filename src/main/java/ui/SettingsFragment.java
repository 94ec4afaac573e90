package ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import ca.caltedor.meescan.R;

/**
 * Settings page: the preferences the app reads (emailReceipts, emailAddress, dontPrintReceipts,
 * focusAssist, useSounds, useHaptics), kept in the default shared preferences.
 */
public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys in this XML must match the names the app reads, or the settings are stored but
        // never used.
        addPreferencesFromResource(R.xml.preferences);
    }
}
