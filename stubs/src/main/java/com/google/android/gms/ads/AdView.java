/*
 * Sustituto simple de com.google.android.gms.ads.AdView (servicio de anuncios, que no se
 * reconstruye aquí): una franja lisa que ocupa el lugar del anuncio. No usa la red ni muestra
 * anuncios.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0x60, 0x7D, 0x8B));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // Always shows fixed text. The real AdView stays blank until an ad loads.
        setText("Publicidad");
    }

    /** Sin servicio de anuncios: la petición no carga nada. */
    public void loadAd(AdRequest request) {
    }
}
