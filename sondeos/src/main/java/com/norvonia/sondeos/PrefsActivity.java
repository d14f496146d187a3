package com.norvonia.sondeos;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/* PrefsActivity
Opciones de la app: región, idioma y notificaciones de sondeos.
 */
public class PrefsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings from this screen are stored in the default SharedPreferences, where
        // MainActivity and Servicio read them.
        addPreferencesFromResource(R.xml.preferencias);
    }
}
