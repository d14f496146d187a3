package com.norvonia.pronosticoext;

/** Muestra por-hora.aspx para la localidad recibida. */
public class PorHoraActivity extends NavegadorActivity {
    public PorHoraActivity() {
        // Set before onCreate runs; the page gets loc, lat and lon from the extras.
        pagina = "por-hora.aspx";
    }
}
