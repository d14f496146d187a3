/*
 * Robolectric tests run MainActivity through its lifecycle with seeded default preferences and a
 * fixed geocoder shadow. They check the spinner entries, the URL the WebView last loaded, and the
 * activities and service that were started. Child screens are built from the captured intents to
 * check the URL they load. preparar resets the shared static geocoder answer before each test, and
 * lanzar idles the main looper so the spinner selection callback has run before any assertion.
 */
package com.norvonia.pronosticoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import pruebas.ShadowGeocoderFijo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoderFijo.class)
public class MainActivityTest {

    /**
     * Must match the base_url string resource, since every expected URL is compared as a whole
     * string.
     */
    private static final String BASE = "http://www.servicio-meteo.example/";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void preparar() {
        // respuesta is static and outlives a single test, so it is emptied each time;
        // p2_etiquetaSegunPaisYLocalidad shows that an empty answer ends in the default label.
        ShadowGeocoderFijo.respuesta = new java.util.ArrayList<>();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void guardarLocalidad(String loc) {
        // Turning follow_location off sends onCreate through agregarUbicaciones without
        // geolocation; the fixed coordinates reappear in every expected URL as
        // lat=-34.6&lon=-58.4.
        prefs.edit().putString("location_0", loc).putString("lat_0", "-34.6").putString("lon_0", "-58.4")
                .putBoolean("follow_location", false).commit();
    }

    private ActivityController<MainActivity> lanzar(Intent intent) {
        // setup takes the activity through create, start and resume; idling the looper then runs
        // queued work, such as the spinner callback that loads the page.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private ActivityController<MainActivity> lanzar() {
        // The launcher intent carries no "ver" extra, so the radar and alerts forwarding in
        // onCreate is skipped.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return lanzar(launcher);
    }

    private static String[] items(Activity a) {
        Spinner s = a.findViewById(R.id.spinnerLocation);
        // The count includes the trailing manage-locations entry.
        String[] r = new String[s.getCount()];
        for (int i = 0; i < r.length; i++) r[i] = s.getItemAtPosition(i).toString();
        return r;
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.wvMain);
    }

    private Intent siguienteActividad() {
        // Each call removes the intent it returns, so successive calls walk the started activities
        // in order, and null means none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String urlCargada(Activity screen) {
        // Child screens set a WebView as their only content view, so it is child 0.
        ViewGroup content = screen.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void p1_pantallaDePronosticoConLocalidadGuardada() {
        guardarLocalidad("san carlos de bariloche");
        MainActivity a = lanzar().get();

        assertNotNull(a.getActionBar().getCustomView());
        // The saved lowercase label comes back with each word capitalized, followed by the manage
        // entry.
        assertEquals(Arrays.asList("San Carlos De Bariloche", "Administrar localidades"), Arrays.asList(items(a)));
        assertEquals(BASE + "pronostico.aspx?loc=San Carlos De Bariloche&lat=-34.6&lon=-58.4",
                shadowOf(web(a)).getLastLoadedUrl());
        assertEquals(Servicio.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Null proves that a plain launch with a saved place starts no screen besides the
        // forecast.
        assertNull(siguienteActividad());
    }

    @Test
    public void p2_seguirMiUbicacion() {
        ShadowGeocoderFijo.ubicar(app, -31.4, -64.2, "Córdoba", "Córdoba", "Argentina");
        MainActivity a = lanzar().get();

        // The fixture's country equals the default country resource, so the country is left out of
        // the label.
        assertEquals("Córdoba, Córdoba", prefs.getString("location_0", ""));
        assertEquals("-31.4", prefs.getString("lat_0", ""));
        assertEquals("Córdoba, Córdoba", items(a)[0]);
        assertEquals(BASE + "pronostico.aspx?loc=Córdoba, Córdoba&lat=-31.4&lon=-64.2", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void p2_etiquetaSegunPaisYLocalidad() {
        ShadowGeocoderFijo.ubicar(app, -34.9, -56.2, "Montevideo", "Montevideo", "Uruguay");
        // Preferences persist across the launches within one test, so each assertion reads what
        // the latest launch wrote.
        lanzar();
        assertEquals("Montevideo, Montevideo, Uruguay", prefs.getString("location_0", ""));

        // Sin localidad (zona rural): sólo la provincia
        ShadowGeocoderFijo.ubicar(app, -36.6, -64.3, null, "La Pampa", "Argentina");
        lanzar();
        assertEquals("La Pampa", prefs.getString("location_0", ""));

        // Sin respuesta del geocodificador: la localidad por defecto
        ShadowGeocoderFijo.respuesta = Collections.emptyList();
        lanzar();
        // An empty answer makes get(0) throw inside getCompleteAddress, so the default label is
        // stored.
        assertEquals("Buenos Aires", prefs.getString("location_0", ""));
    }

    @Test
    public void p2_sinUbicacionNiLocalidadAbreOpciones() {
        // With no position and no saved place, following is switched off and the options screen
        // opens, which also sets the reload flag used on resume.
        ActivityController<MainActivity> c = lanzar();
        assertFalse(prefs.getBoolean("follow_location", true));
        assertEquals(PrefsActivity.class.getName(), siguienteActividad().getComponent().getClassName());

        // Vuelve siguiendo la ubicación, aún sin posición: un solo localizador, que se quita al cerrar
        prefs.edit().putBoolean("follow_location", true).putString("location_0", "salta").commit();
        // With following back on, onResume calls obtenerGeoUbicacion again; it removes the first
        // launch's listener before registering a new one, so exactly one GPS request remains.
        c.pause().resume();
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        assertEquals(1, lm.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
        // onDestroy removes that listener, leaving no requests.
        c.pause().stop().destroy();
        assertTrue(lm.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void p3_administrarLocalidades() {
        guardarLocalidad("rosario");
        ActivityController<MainActivity> c = lanzar();
        Spinner s = c.get().findViewById(R.id.spinnerLocation);
        // Position 1 is the manage entry: the activity reverts to position 0 and opens options
        // with the location fragment, as checked below.
        s.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent abierta = siguienteActividad();
        assertEquals(PrefsActivity.class.getName(), abierta.getComponent().getClassName());
        PrefsActivity prefsActivity = Robolectric.buildActivity(PrefsActivity.class, abierta).setup().get();
        // With EXTRA_SHOW_FRAGMENT set, PrefsActivity adds no resources of its own and shows the
        // one fragment it accepts.
        PreferenceFragment f = (PreferenceFragment) prefsActivity.getFragmentManager().getFragments().get(0);
        assertTrue(f instanceof SettingsActivity.GeneralPreferenceFragment);
        assertNotNull(f.findPreference("follow_location"));
        assertNotNull(f.findPreference("location_0"));
        assertEquals(0, s.getSelectedItemPosition());

        // Al volver: la lista se rehace y la página se recarga
        prefs.edit().putString("location_0", "mar del plata").commit();
        // The reload flag set when options opened makes this resume rebuild the spinner and load
        // the page for the new label; lat and lon are still those from guardarLocalidad.
        c.pause().resume();
        assertEquals("Mar Del Plata", items(c.get())[0]);
        assertEquals(BASE + "pronostico.aspx?loc=Mar Del Plata&lat=-34.6&lon=-58.4", shadowOf(web(c.get())).getLastLoadedUrl());
    }

    @Test
    public void p4_opcionesDesdeMenuYDesdePagina() {
        guardarLocalidad("salta");
        ActivityController<MainActivity> c = lanzar();
        // The menu path opens PrefsActivity with no fragment extra, so both preference files are
        // loaded and every key below is found.
        shadowOf(c.get()).clickMenuItem(R.id.action_settings);
        Intent abierta = siguienteActividad();
        assertEquals(PrefsActivity.class.getName(), abierta.getComponent().getClassName());
        assertNull(abierta.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));

        PrefsActivity p = Robolectric.buildActivity(PrefsActivity.class, abierta).setup().get();
        for (String k : new String[] {"follow_location", "location_0", "alertas_notif", "destacados_notif", "rayos_notif",
                "rayos_max_dist", "granizo_notif", "granizo_max_dist", "notif_silenciar"}) {
            assertNotNull(k, p.findPreference(k));
        }

        WebView wv = web(c.get());
        // The page's options link is consumed by returning true; it opens the same screen and
        // again marks the page for reload on resume.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, BASE + "opciones.aspx"));
        assertEquals(PrefsActivity.class.getName(), siguienteActividad().getComponent().getClassName());
        prefs.edit().putString("location_0", "jujuy").commit();
        c.pause().resume();
        assertEquals(BASE + "pronostico.aspx?loc=Jujuy&lat=-34.6&lon=-58.4", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void p5_enlacesDeLaPagina() {
        guardarLocalidad("salta");
        MainActivity a = lanzar().get();
        WebView wv = web(a);
        WebViewClient cliente = shadowOf(wv).getWebViewClient();
        String consulta = "?loc=Salta&lat=-34.6&lon=-58.4";

        Object[][] casos = {
            {"por-hora.aspx", PorHoraActivity.class},
            {"15-dias.aspx", PronoDiasActivity.class},
            {"alertas.aspx", AlertasActivity.class},
            {"radsat.aspx", RadSatActivity.class},
        };
        for (Object[] caso : casos) {
            // The link's own "?x=1" is discarded, and each screen rebuilds the query from the
            // current place, which is why the expected URL ends in consulta.
            assertTrue(cliente.shouldOverrideUrlLoading(wv, BASE + caso[0] + "?x=1"));
            Intent i = siguienteActividad();
            assertEquals(((Class<?>) caso[1]).getName(), i.getComponent().getClassName());
            Activity pantalla = Robolectric.buildActivity((Class<? extends Activity>) caso[1], i).setup().get();
            assertEquals(BASE + caso[0] + consulta, urlCargada(pantalla));
        }

        // Returning false keeps localidad.aspx inside the WebView, and no activity is started for
        // it.
        assertFalse(cliente.shouldOverrideUrlLoading(wv, BASE + "localidad.aspx?loc=x"));
        assertNull(siguienteActividad());

        // Otro enlace: navegador interno, con la marca unida a la consulta que ya trae
        assertTrue(cliente.shouldOverrideUrlLoading(wv, BASE + "nota.aspx?id=7"));
        Intent i = siguienteActividad();
        assertEquals(NavegadorActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(BASE + "nota.aspx?id=7&fuente=android_app",
                urlCargada(Robolectric.buildActivity(NavegadorActivity.class, i).setup().get()));
        // Without a query string, the marker is joined with "?".
        cliente.shouldOverrideUrlLoading(wv, BASE + "nota.aspx");
        assertEquals(BASE + "nota.aspx?fuente=android_app", siguienteActividad().getStringExtra("url"));
    }

    @Test
    public void p6_abrirDesdeNotificacionOWidget() {
        guardarLocalidad("salta");
        Intent radsat = new Intent(app, MainActivity.class).putExtra("ver", "radsat");
        // The external radar app is absent here, so the in-app radar screen starts; loc stays
        // lowercase because this branch forwards the stored label before any capitalization.
        lanzar(radsat);
        Intent i = siguienteActividad();
        assertEquals(RadSatActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(BASE + "radsat.aspx?loc=salta&lat=-34.6&lon=-58.4",
                urlCargada(Robolectric.buildActivity(RadSatActivity.class, i).setup().get()));

        // The notification id passes through MainActivity and ends up as the last parameter of the
        // alerts URL.
        Intent alertas = new Intent(app, MainActivity.class).putExtra("ver", "alertas").putExtra("id", "42");
        lanzar(alertas);
        i = siguienteActividad();
        assertEquals(AlertasActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(BASE + "alertas.aspx?loc=salta&lat=-34.6&lon=-58.4&id=42",
                urlCargada(Robolectric.buildActivity(AlertasActivity.class, i).setup().get()));
    }

    @Test
    public void p7_errorDeConexion() {
        guardarLocalidad("salta");
        MainActivity a = lanzar().get();
        WebView wv = web(a);
        // The loading dialog shown in onCreate is still open at this point.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        WebViewClient cliente = shadowOf(wv).getWebViewClient();
        // A connection error shows a toast and replaces the page with an inline message.
        cliente.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "sin red", BASE);
        assertEquals("Error de conexión", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(wv).getLastLoadData().data.contains("Verifica tu conectividad con Internet."));
        // Finishing that page closes the dialog.
        cliente.onPageFinished(wv, "about:blank");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
