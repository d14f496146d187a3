package com.norvonia.pronosticoext;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Agrupa los fragmentos de opciones que PrefsActivity muestra por separado.
 */
public class SettingsActivity {

    /** Opciones de localidad: seguir mi ubicación y la localidad guardada. */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Values edited here are stored in the default SharedPreferences, the same store the
            // widgets read.
            addPreferencesFromResource(R.xml.pref_general);
        }
    }
}
