/*
 * Robolectric tests that start the Servicio service and the WidgetProno widget against a local
 * ServidorFeeds HTTP server, then check the feed URLs requested, the text of notification id 1,
 * the preferences saved afterwards and the widget's views. Each test starts with lat_0/lon_0
 * stored and a fixed GPS fix and geocoder answer. Teardown destroys any service built by arrancar,
 * stops the server and resets the AsyncTask shadow, so no state carries into the next test.
 */
package com.norvonia.sondeos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.List;

import servidor.ServidorFeeds;
import pruebas.ShadowGeocoderFijo;
import pruebas.ShadowAppWidgetManagerParcial;

/**
 * ShadowGeocoderFijo makes every Geocoder return the address set in preparar.
 * ShadowAppWidgetManagerParcial lets partiallyUpdateAppWidget change the views that the widget
 * test reads back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGeocoderFijo.class, ShadowAppWidgetManagerParcial.class})
public class ServicioTest {

    // No port appears here because a request to port 80 sends a Host header without one, and
    // ServidorFeeds builds each recorded URL from that header.
    private static final String FEED = "http://www.servicio-meteo.example/servicios/obtener-sondeos-xml.php";
    private ServidorFeeds feeds;
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager nm;
    private ServiceController<Servicio> servicio;

    @Before
    public void preparar() throws Exception {
        // Port 80 is the default HTTP port, so the recorded URLs match the ones the app builds
        // without a port.
        feeds = new ServidorFeeds(80);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // These stored coordinates are what the first feed request carries (see the query checked
        // in s8_notificacionDeSondeos), before the GPS fix replaces them.
        prefs.edit().putString("lat_0", "-36.6").putString("lon_0", "-64.3").commit();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Zona rural: sin localidad
        ShadowGeocoderFijo.ubicar(app, -37.1, -65.0, null, "La Pampa", "Argentina");
    }

    @After
    public void cerrar() {
        // Only arrancar assigns servicio; the services built directly in other tests are not
        // destroyed here.
        if (servicio != null) servicio.destroy();
        feeds.detener();
        // Undoes the executor override from the widget test, so later tests get the default paused
        // AsyncTask behaviour again.
        ShadowPausedAsyncTask.reset();
    }

    // Starts the service with flags 0 and startId 1. It then polls every 20 ms, for up to 10 s,
    // until the first request reaches the server, and waits 500 ms more for the response to be
    // handled. When no request ever comes, as in s8_horasDeSilencio, it waits the full 10.5 s.
    private void arrancar() throws InterruptedException {
        servicio = Robolectric.buildService(Servicio.class, new Intent(app, Servicio.class)).create().startCommand(0, 1);
        for (long fin = System.currentTimeMillis() + 10000; feeds.pedidos.isEmpty() && System.currentTimeMillis() < fin; )
            Thread.sleep(20);
        Thread.sleep(500);
    }

    // Every attribute is passed as text, so values such as "5%", "2cm", "-0" or "nan" reach the
    // parser unchanged. The description is always "Neuquén", which gives the "Sondeo de Neuquén"
    // wording of the messages.
    private static String sondeo(String id, String amenaza, String mucape, String granizo, String superceldas, String tornados) {
        return "<sondeo id=\"" + id + "\" descripcion=\"Neuquén\" amenaza=\"" + amenaza + "\" mucape=\"" + mucape
                + "\" granizo=\"" + granizo + "\" superceldas=\"" + superceldas + "\" tornados=\"" + tornados + "\"/>";
    }

    // Gives "title | text" for notification id 1, or null if none was posted. cancelAll clears it,
    // so the next case in a loop that expects null does not see the previous case's notification.
    private String notificado() {
        Notification n = shadowOf(nm).getNotification(1);
        if (n == null) return null;
        nm.cancelAll();
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + shadowOf(n).getContentText();
    }

    @Test
    public void s8_notificacionDeSondeos() throws Exception {
        // Three entries: a MODERADA threat, a MUCAPE of 1200, and one with every value zero.
        feeds.responder("/servicios/obtener-sondeos-xml.php", "<s>" + sondeo("1", "MODERADA", "900", "0", "0", "0")
                + sondeo("2", "NINGUNA", "1200", "0", "0", "0") + sondeo("3", "NINGUNA", "0", "0", "0", "0") + "</s>");
        arrancar();

        // The query uses the stored coordinates, not the GPS fix; the fix is only saved later, as
        // the last two assertions show.
        assertEquals(FEED + "?lat=-36.6&lon=-64.3", feeds.pedidos.get(0));
        assertEquals("Nuevos sondeos con riesgo | Hay 2 sondeos, 1 con riesgo.", notificado());
        // Después se actualiza la ubicación guardada: la provincia, si no hay localidad
        assertEquals("La Pampa", prefs.getString("location_0", ""));
        // -37.1 is the GPS latitude passed to ubicar in preparar, now stored in place of -36.6.
        assertEquals("-37.1", prefs.getString("lat_0", ""));
    }

    @Test
    public void s8_condicionesYAvisoUnico() throws Exception {
        // Only created and never started, so nothing is fetched on its own. Each assertion reads
        // the notification right after notificarSondeos returns, so the call must fetch and notify
        // before it returns.
        Servicio s = Robolectric.buildService(Servicio.class).create().get();
        // Each row holds a sondeos_condicion value, the feed body and the expected "title | text"
        // (null means no notification). Under "2", only row f, with all zeros, gives nothing, and
        // row d reports just the granizo. Under "1", a MUCAPE of 800 gives nothing. Under "0", any
        // new entry is reported, but id "h" a second time gives nothing.
        String[][] casos = {
            {"2", sondeo("a", "ALTA", "0", "0", "0", "0"), "Nuevo sondeo con vigilancia | Sondeo de Neuquén: ALTA."},
            {"2", sondeo("b", "NINGUNA", "0", "0", "0", "5%"), "Nuevo sondeo con riesgo | Sondeo de Neuquén: 5% de tornados."},
            {"2", sondeo("c", "NINGUNA", "0", "0", "10%", "0"), "Nuevo sondeo con riesgo | Sondeo de Neuquén: 10% de superceldas."},
            {"2", sondeo("d", "NINGUNA", "0", "2cm", "-0", "nan"), "Nuevo sondeo con riesgo | Sondeo de Neuquén: 2cm de granizo."},
            {"2", sondeo("e", "NINGUNA", "1500", "0", "0", "0"), "Nuevo sondeo con inestabilidad | Sondeo de Neuquén: 1500 J/Kg de MUCAPE."},
            {"2", sondeo("f", "NINGUNA", "0", "0", "0", "0"), null},
            {"1", sondeo("g", "NINGUNA", "800", "0", "0", "0"), null},
            {"0", sondeo("h", "NINGUNA", "0", "0", "0", "0"), "Nuevo sondeo | Sondeo de Neuquén publicado."},
            {"0", sondeo("h", "NINGUNA", "0", "0", "0", "0"), null},
            {"0", sondeo("i", "NINGUNA", "0", "0", "0", "0") + sondeo("j", "NINGUNA", "0", "0", "0", "0"), "Nuevos sondeos | Hay 2 nuevos sondeos publicados."},
        };
        for (String[] c : casos) {
            prefs.edit().putString("sondeos_condicion", c[0]).commit();
            feeds.responder("/servicios/obtener-sondeos-xml.php", "<s>" + c[1] + "</s>");
            s.notificarSondeos("-36.6", "-64.3");
            // The feed body of the case is the assertion message, so a failure shows which row
            // broke.
            assertEquals(c[1], c[2], notificado());
        }

        // Modo 1: el feed general, aun sin ubicación; modo 2 sin ubicación y modo 0: nada que pedir
        prefs.edit().putString("sondeos_notif", "1").commit();
        s.notificarSondeos("", "");
        // With no coordinates, the mode 1 request is the bare feed URL with no query.
        assertEquals(FEED, feeds.pedidos.get(feeds.pedidos.size() - 1));
        // Neither mode 2 without coordinates nor mode 0 may make a request, so the count must stay
        // the same.
        int pedidos = feeds.pedidos.size();
        prefs.edit().putString("sondeos_notif", "2").commit();
        s.notificarSondeos("", "");
        prefs.edit().putString("sondeos_notif", "0").commit();
        s.notificarSondeos("-36.6", "-64.3");
        assertEquals(pedidos, feeds.pedidos.size());
    }

    @Test
    public void s8_horasDeSilencio() throws Exception {
        Calendar c = Calendar.getInstance();
        // Milliseconds since local midnight, for example 14:30:15 gives ((14*60+30)*60+15)*1000 =
        // 52,215,000. The silence window set below runs from one hour before to one hour after
        // now.
        long ahora = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000L;
        prefs.edit().putBoolean("notif_silenciar", true).putLong("notif_rango_1", ahora - 3600000)
                .putLong("notif_rango_2", ahora + 3600000).commit();
        arrancar();
        // Inside the silence window, the service neither requests the feed nor saves a location.
        assertTrue(feeds.pedidos.isEmpty());
        assertEquals("", prefs.getString("location_0", ""));
    }

    @Test
    public void s9_s10_widgetDePronostico() {
        feeds.responder("/servicios/obtener-pronostico.php", "<p><report unix_date=\"1700000000\"/>"
                + "<observation temperature=\"12.4\" sky=\"Despejado\" icon=\"1\" daylight=\"D\"/></p>");
        prefs.edit().putString("location_0", "Santa Rosa").commit();
        // Runs each AsyncTask's background work at once on the calling thread, so idling the main
        // looper is enough to finish an update.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Two widgets are created; the second id is the one checked first, and primero is used
        // later to show that its id was kept.
        int primero = widgets.createWidget(WidgetProno.class, R.layout.widget_prono);
        int id = widgets.createWidget(WidgetProno.class, R.layout.widget_prono);
        // The placeholder text is shown before the main looper has run the update.
        assertEquals("Actualizando...", ((TextView) widgets.getViewFor(id).findViewById(R.id.pronoActualizado)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The space in "Santa Rosa" is form-encoded as "+", and lat/lon come from the stored
        // preferences.
        assertEquals("http://www.servicio-meteo.example/servicios/obtener-pronostico.php?loc=Santa+Rosa&lat=-36.6&lon=-64.3", feeds.pedidos.get(0));
        // 12.4 is shown as "12°".
        assertEquals("12°", ((TextView) widgets.getViewFor(id).findViewById(R.id.pronoTemperatura)).getText().toString());

        // S10: el servicio rearma el botón de actualizar del segundo widget con su propio id
        Robolectric.buildService(WidgetProno.UpdateWidgetService.class).create().get()
                .onHandleIntent(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Clicks the button just rebuilt by onHandleIntent; the broadcast it sends must carry this
        // widget's own id.
        widgets.getViewFor(id).findViewById(R.id.widgetPronoActualizar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> enviados = shadowOf(app).getBroadcastIntents();
        assertEquals(id, enviados.get(enviados.size() - 1).getIntExtra("ActualizarID", 0));
        // The click must lead to a new feed request, which brings the count of all requests so far
        // to 3.
        assertEquals(3, feeds.pedidos.size());

        // El primero conserva su id; una respuesta que no es XML devuelve el botón para reintentar
        feeds.responder("/servicios/obtener-pronostico.php", "error");
        widgets.getViewFor(primero).findViewById(R.id.widgetPronoActualizar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first widget's button still sends its own id.
        assertEquals(primero, enviados.get(enviados.size() - 1).getIntExtra("ActualizarID", 0));
        // After the failed parse, the refresh button is visible again so the user can retry.
        assertEquals(View.VISIBLE, widgets.getViewFor(primero).findViewById(R.id.widgetPronoActualizar).getVisibility());
    }
}
