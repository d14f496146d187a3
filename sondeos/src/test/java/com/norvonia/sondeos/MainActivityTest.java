/*
 * Exercises the sondeos main screen under Robolectric: each test sets preferences or the default
 * locale, launches MainActivity from the launcher intent and checks the URL loaded into its
 * WebView, the station spinner, started activities and services, and dialogs. Links and errors are
 * driven by calling the WebView client directly. The rating prompt is checked through the
 * calificarapp preferences and onPageFinished, and sharing through a local HTTP server that serves
 * an image. The locale saved before each test is restored after it, because tests change it.
 */
package com.norvonia.sondeos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String BASE = "http://www.servicio-meteo.example/sondeos/";
    private Application app;
    private SharedPreferences prefs;
    private Locale local;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Saved because s1 sets the default locale, and the page URL's lang follows it.
        local = Locale.getDefault();
    }

    @After
    public void restaurar() {
        Locale.setDefault(local);
    }

    private ActivityController<MainActivity> lanzar() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity up to a visible, resumed state; idling the main looper then runs
        // posted work such as the first page load.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static WebView web(MainActivity a) {
        return a.findViewById(R.id.wvMain);
    }

    private static String url(MainActivity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    private static Spinner spinner(MainActivity a) {
        return a.findViewById(R.id.spinnerLocation);
    }

    @Test
    public void s1_pantallaDeSondeosPorRegion() {
        // Region 3 with station index 2 and stored coordinates; no idioma is set, so the lang
        // parameter comes from the pt-BR locale.
        prefs.edit().putString("sondeos_origen", "3").putInt("loc_0", 2).putString("lat_0", "40.4").putString("lon_0", "-3.7").commit();
        Locale.setDefault(new Locale("pt", "BR"));
        MainActivity a = lanzar().get();

        assertEquals(Servicio.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(a.findViewById(R.id.adView) instanceof AdView);
        assertEquals(5, spinner(a).getCount());
        assertEquals("Madrid", spinner(a).getSelectedItem().toString());
        // The page URL is built from the station id, the stored coordinates, the language, the
        // region and a fixed v=12.
        assertEquals(BASE + "?id=08221&lat=40.4&lon=-3.7&lang=pt&region=3&v=12", url(a));

        prefs.edit().putString("idioma", "es").commit();
        // An explicit idioma replaces the locale's language.
        assertTrue(url(lanzar().get()).contains("&lang=es&"));
    }

    @Test
    public void s2_cambiarEstacion() {
        MainActivity a = lanzar().get();
        // With fresh preferences: region 0, the first station, empty lat and lon, and en from the
        // test locale.
        assertEquals(BASE + "?id=87576&lat=&lon=&lang=en&region=0&v=12", url(a));
        // Choosing a station stores its index in loc_0 and reloads the page with that station's
        // id.
        spinner(a).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, prefs.getInt("loc_0", 0));
        assertTrue(url(a).startsWith(BASE + "?id=87047&"));
    }

    @Test
    public void s3_opcionesYRecarga() {
        prefs.edit().putInt("loc_0", 4).commit();
        ActivityController<MainActivity> c = lanzar();
        shadowOf(c.get()).clickMenuItem(R.id.action_settings);
        Intent abierta = shadowOf(app).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), abierta.getComponent().getClassName());
        PrefsActivity p = Robolectric.buildActivity(PrefsActivity.class, abierta).setup().get();
        for (String k : new String[] {"sondeos_origen", "idioma", "sondeos_notif", "sondeos_condicion", "notif_silenciar"}) {
            assertNotNull(k, p.findPreference(k));
        }

        // Al volver con otra región, más corta que el índice guardado: índice 0; y otro idioma
        prefs.edit().putString("sondeos_origen", "5").putString("idioma", "es").commit();
        // Pausing and resuming re-reads the region and language, so Pretoria and lang=es appear
        // without relaunching.
        c.pause().resume();
        assertEquals("Pretoria", spinner(c.get()).getSelectedItem().toString());
        assertTrue(url(c.get()).startsWith(BASE + "?id=68263&"));
        assertTrue(url(c.get()).contains("&lang=es&region=5&"));

        WebView wv = web(c.get());
        // The app's own options page is caught, returning true, and opens PrefsActivity instead of
        // loading.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, BASE + "opciones.aspx"));
        assertEquals(PrefsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void s4_compartirSondeo() throws Exception {
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        // Port 0 picks a free port; every path answers 200 with the same image bytes.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", e -> {
            e.sendResponseHeaders(200, png.length);
            e.getResponseBody().write(png);
            e.close();
        });
        servidor.start();
        try {
            MainActivity a = lanzar().get();
            WebView wv = web(a);
            String imagen = "http://localhost:" + servidor.getAddress().getPort() + "/sondeo.png";
            // The share link carries %7C, the encoded |, followed by the image URL; the app
            // handles the link and the download runs in the background.
            assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, BASE + "compartir.aspx?d=%7C" + imagen));

            Intent elegir = null;
            // Waits up to 10 s, advancing main-looper time in 250 ms steps, for the chooser to
            // start; the GC on each turn makes the test fail if the download's callback object is
            // only weakly held.
            for (long fin = System.currentTimeMillis() + 10000; elegir == null && System.currentTimeMillis() < fin; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                System.gc(); // el Target de la app debe sobrevivir
                Thread.sleep(20);
                elegir = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
            Intent enviar = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, enviar.getAction());
            assertEquals("image/*", enviar.getType());
            // La app elegida lee la imagen por content://, con permiso de lectura
            Uri uri = enviar.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            assertTrue((enviar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Reading through the content resolver checks that the URI resolves to the downloaded
            // image's data.
            assertEquals(0x89, app.getContentResolver().openInputStream(uri).read());
        } finally {
            servidor.stop(0);
        }
    }

    @Test
    public void s5_atras() {
        ActivityController<MainActivity> c = lanzar();
        WebView wv = web(c.get());
        // Plain image links are not caught, so the WebView loads them itself.
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://img.example/sondeo.png"));
        shadowOf(wv).setCanGoBack(true);
        c.get().onBackPressed();
        // With history, back moves the WebView back once and the activity stays open; the next
        // press is expected to finish it.
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertFalse(c.get().isFinishing());
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
    }

    private AlertDialog paginaTerminada() {
        // Clears earlier dialogs so that only one from this launch is seen.
        ShadowAlertDialog.reset();
        MainActivity a = lanzar().get();
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), url(a));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A loading ProgressDialog counts as no rating dialog.
        return d instanceof ProgressDialog ? null : d;
    }

    private static void pulsar(AlertDialog d, int boton) {
        d.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void s6_calificarApp() {
        SharedPreferences cal = app.getSharedPreferences("calificarapp", 0);
        // Lanzamientos suficientes, pero no los días
        cal.edit().putLong("lanzamientos", 10).commit();
        assertNull(paginaTerminada());

        // Ambos umbrales: pregunta; "Calificar" abre la tienda
        cal.edit().putLong("lanzamientos", 4).putLong("primer_lanzamiento", System.currentTimeMillis() - 4 * 86400000L).commit();
        pulsar(paginaTerminada(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.norvonia.sondeos", shadowOf(app).getNextStartedActivity().getDataString());
        // Calificar set no_preguntar, so there is no further prompt.
        assertNull(paginaTerminada());

        // "Más tarde" vuelve a preguntar; "No, gracias" no
        cal.edit().putBoolean("no_preguntar", false).commit();
        // Más tarde leaves the flag clear, so the next launch prompts again; No, gracias then sets
        // the flag.
        pulsar(paginaTerminada(), DialogInterface.BUTTON_NEUTRAL);
        pulsar(paginaTerminada(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(paginaTerminada());
    }

    @Test
    public void s7_errorDeConexion() {
        MainActivity a = lanzar().get();
        WebView wv = web(a);
        shadowOf(wv).getWebViewClient().onReceivedError(wv, WebViewClient.ERROR_CONNECT, "sin red", url(a));
        // A connection error shows a toast and replaces the page with local error HTML.
        assertEquals("Error de conexión", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(wv).getLastLoadData().data.contains("Verifica tu conectividad con Internet."));
    }
}
