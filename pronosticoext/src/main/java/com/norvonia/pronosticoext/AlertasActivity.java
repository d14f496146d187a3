package com.norvonia.pronosticoext;

/** Muestra alertas.aspx para la localidad recibida. */
public class AlertasActivity extends NavegadorActivity {
    public AlertasActivity() {
        // Set in the constructor so it is ready before NavegadorActivity.onCreate builds the URL.
        pagina = "alertas.aspx";
    }
}
