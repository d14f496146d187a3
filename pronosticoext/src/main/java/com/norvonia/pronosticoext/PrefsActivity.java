package com.norvonia.pronosticoext;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Pantalla de opciones con todas las preferencias de la app. Abierta con EXTRA_SHOW_FRAGMENT
 * muestra sólo ese fragmento (las localidades).
 */
public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With EXTRA_SHOW_FRAGMENT the fragment supplies the screen, so the two resources are
        // added only without it.
        if (getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) == null) {
            addPreferencesFromResource(R.xml.pref_general);
            addPreferencesFromResource(R.xml.pref_notificaciones);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any other fragment name is refused.
        return SettingsActivity.GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }
}
