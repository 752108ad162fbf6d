package net.garvavex.solitaire;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The options screen of both games; its settings land in the default preferences file that the
 * game screens read.
 */
public class OptionsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
