package com.norvonia.pronosticoext;

/** Muestra radsat.aspx para la localidad recibida. */
public class RadSatActivity extends NavegadorActivity {
    public RadSatActivity() {
        // Used when the radar package is not installed; set before onCreate builds the URL.
        pagina = "radsat.aspx";
    }
}
