package com.melmelix.fadia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Both preferences are list preferences, so they are stored as strings.
 */
public class FadiaPreferenceActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
