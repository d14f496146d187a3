package com.norvonia.pronosticoext;

/** Muestra 15-dias.aspx para la localidad recibida. */
public class PronoDiasActivity extends NavegadorActivity {
    public PronoDiasActivity() {
        // Set before onCreate, so the "url" extra is ignored for this screen.
        pagina = "15-dias.aspx";
    }
}
