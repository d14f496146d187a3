/*
 * Sustituto simple de com.google.android.gms.ads.AdRequest (servicio de anuncios, que no se
 * reconstruye aquí): una petición vacía.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
