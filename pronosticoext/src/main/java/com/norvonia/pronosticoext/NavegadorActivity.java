package com.norvonia.pronosticoext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Navegador interno: muestra la dirección del extra "url". Las pantallas de una página del sitio
 * (por hora, 15 días, alertas, radar) heredan de aquí y dan sólo el nombre de su página.
 */
public class NavegadorActivity extends Activity {

    // Página del sitio que muestra la pantalla; null = la dirección del extra "url"
    protected String pagina = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView is built in code and is the whole content view.
        WebView wv = new WebView(this);
        wv.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link clicks inside this WebView.
        wv.setWebViewClient(new WebViewClient());
        setContentView(wv);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // When pagina is set the "url" extra is ignored. A missing location extra appears in the
        // URL as the text "null", e.g. loc=null.
        if (pagina != null) {
            // Igual que MainActivity arma pronostico.aspx
            url = getString(R.string.base_url) + pagina + "?loc=" + intent.getStringExtra("location")
                    + "&lat=" + intent.getStringExtra("lat") + "&lon=" + intent.getStringExtra("lon");
            if (intent.getStringExtra("id") != null)
                url += "&id=" + intent.getStringExtra("id");
        }
        wv.loadUrl(url);
    }
}
