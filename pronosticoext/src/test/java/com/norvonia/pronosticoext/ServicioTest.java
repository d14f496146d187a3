/*
 * Runs the background Servicio under Robolectric against a local feed server that records each
 * requested URL and answers with canned XML, with the geocoder fixed to one place. Each test
 * starts the service through arrancar, which waits on the server's request list before the test
 * checks notifications through the shadow NotificationManager and the stored preferences. Started
 * services go into a shared list so cerrar can destroy every one and stop the server after each
 * test. The tests cover which feeds are requested and in what order, notification text, icons and
 * target screens, the per-preference switches and quiet hours.
 */
package com.norvonia.pronosticoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import servidor.ServidorFeeds;
import pruebas.ShadowGeocoderFijo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoderFijo.class)
public class ServicioTest {

    private static final String FEEDS = "http://www.servicio-meteo.example/servicios/";
    private ServidorFeeds feeds;
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager nm;
    /**
     * Every controller built by arrancar goes here; cerrar destroys each one so no service timer
     * keeps running into the next test.
     */
    private final List<ServiceController<Servicio>> servicios = new ArrayList<>();

    @Before
    public void preparar() throws Exception {
        feeds = new ServidorFeeds(80);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any reverse geocoding in the service returns this place; the first test expects the
        // first two names to be stored joined as "Córdoba, Córdoba" in location_0.
        ShadowGeocoderFijo.ubicar(app, -31.4, -64.2, "Córdoba", "Córdoba", "Argentina");
    }

    @After
    public void cerrar() {
        for (ServiceController<Servicio> c : servicios) c.destroy();
        feeds.detener();
    }

    /** Arranca el servicio como MainActivity y espera la primera vuelta de su timer. */
    private Servicio arrancar(int pedidos) throws InterruptedException {
        // The intent has no extras, as when the main screen starts the service; the command uses
        // flags 0 and start id 1.
        ServiceController<Servicio> c = Robolectric.buildService(Servicio.class, new Intent(app, Servicio.class))
                .create().startCommand(0, 1);
        servicios.add(c);
        // Polls every 20 ms for up to 10 s until the server has seen the given number of requests;
        // with 0 it falls through at once, and if the count is never reached the test carries on
        // after the timeout instead of failing here.
        for (long fin = System.currentTimeMillis() + 10000; feeds.pedidos.size() < pedidos && System.currentTimeMillis() < fin; )
            Thread.sleep(20);
        // An extra half second lets notifications built from the last response be posted before
        // the assertions run.
        Thread.sleep(500);
        return c.get();
    }

    private Notification notif(int id) {
        // Returns null when nothing was posted under that id, which the later assertNull checks
        // rely on.
        return shadowOf(nm).getNotification(id);
    }

    private static String titulo(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private String texto(int id) {
        return shadowOf(notif(id)).getContentText().toString();
    }

    private static String ver(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("ver");
    }

    @Test
    public void p8_notificacionesDeFondo() throws Exception {
        feeds.responder("/servicios/obtener-rayos.php", "<kml><coordinates>-64.2,-31.6,0</coordinates><coordinates>-64.2,-31.9,0</coordinates></kml>");
        feeds.responder("/servicios/obtener-destacados.php", "<d><destacado id=\"d1\" encabezado=\"Ola de calor\" titulo=\"Llega el calor\"/></d>");
        feeds.responder("/servicios/obtener-alertas.php", "<a><alerta id=\"a1\" tipo=\"Tormentas\" hora=\"12\"/></a>");
        feeds.responder("/servicios/obtener-avisos.php", "<a><aviso id=\"v1\" tipo=\"Granizo\"/><aviso id=\"v2\" tipo=\"Viento\"/></a>");
        feeds.responder("/servicios/obtener-granizo.php", "<g><granizo lat=\"-31.5\" lon=\"-64.2\"/></g>");
        // Waits for five requests, one for each feed answered above.
        arrancar(5);

        assertEquals("Córdoba, Córdoba", prefs.getString("location_0", ""));
        assertEquals("-64.2", prefs.getString("lon_0", ""));
        // The expected box is built with the same double sums, so its printed digits must match
        // exactly; for example latMin is -31.4 + 0.25, the fixed latitude plus a quarter degree.
        // Index 0 means lightning is the first request.
        assertEquals(FEEDS + "obtener-rayos.php?latMin=" + (-31.4 + 0.25) + "&lonMin=" + (-64.2 + 0.25)
                + "&latMax=" + (-31.4 - 0.25) + "&lonMax=" + (-64.2 - 0.25), feeds.pedidos.get(0));
        // With alertas_notif unset, the third request carries the stored coordinates.
        assertEquals(FEEDS + "obtener-alertas.php?lat=-31.4&lon=-64.2", feeds.pedidos.get(2));

        // Notification ids 0 to 4 are, in turn, lightning, alert, short-term warnings, hail and
        // highlight.
        assertEquals("Rayo a tierra detectado", titulo(notif(0)));
        assertEquals("RadSat detectó rayos a menos de 20 km de tu ubicación.", texto(0));
        assertEquals(R.mipmap.ic_rayo, notif(0).getSmallIcon().getResId());
        assertEquals("Alerta vigente", titulo(notif(1)));
        assertEquals("Alerta por tormentas (12 horas).", texto(1));
        // The two aviso elements give the count of 2 in the text.
        assertEquals("Hay 2 avisos a corto plazo para tu ubicación.", texto(2));
        assertEquals(R.mipmap.ic_alerta, notif(2).getSmallIcon().getResId());
        assertEquals("Posibilidad de granizo", titulo(notif(3)));
        assertEquals("RadSat detectó posible granizo a menos de 10 km de tu ubicación.", texto(3));
        assertEquals(R.mipmap.ic_granizo, notif(3).getSmallIcon().getResId());
        assertEquals("Ola de calor", titulo(notif(4)));
        assertEquals("Llega el calor", texto(4));

        // Cada notificación abre su propio "ver"
        assertEquals("radsat", ver(notif(0)));
        assertEquals("alertas", ver(notif(1)));
        assertEquals("radsat", ver(notif(3)));
        // Tapping an alert opens MainActivity, with the ver extra checked above.
        assertEquals(MainActivity.class.getName(), shadowOf(notif(1).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void p8_alertasUnaVezYSegunModo() throws Exception {
        // Starts with no feed answered and no wait for requests, then drives the notify methods
        // directly.
        Servicio s = arrancar(0);
        feeds.responder("/servicios/obtener-alertas.php", "<a><alerta id=\"a1\" tipo=\"Tormentas\" hora=\"12\"/><alerta id=\"a2\" tipo=\"Viento\" hora=\"6\"/></a>");
        // Mode 1 drops the coordinates from the alert request, and two new alerts give the plural
        // title.
        prefs.edit().putString("alertas_notif", "1").commit();
        nm.cancelAll();
        s.notificarAlertas(-31.4, -64.2);
        assertEquals(FEEDS + "obtener-alertas.php", feeds.pedidos.get(feeds.pedidos.size() - 1));
        assertEquals("Alertas vigentes", titulo(notif(1)));
        assertEquals("Hay 2 nuevas alertas meteorológicas.", texto(1));

        // Las ya notificadas no vuelven a notificarse
        nm.cancelAll();
        s.notificarAlertas(-31.4, -64.2);
        // Alert ids a1 and a2 were already notified, so the same answer posts nothing.
        assertNull(notif(1));

        // Desactivadas: ni se piden
        int pedidos = feeds.pedidos.size();
        // Mode 0 turns off both alerts and warnings before any request is made, so the request
        // count does not change.
        prefs.edit().putString("alertas_notif", "0").commit();
        s.notificarAlertas(-31.4, -64.2);
        s.notificarAvisos(-31.4, -64.2);
        assertEquals(pedidos, feeds.pedidos.size());

        // Rayos fuera de la distancia elegida: sin notificación, con la caja de esa distancia
        prefs.edit().putString("rayos_max_dist", "10").commit();
        feeds.responder("/servicios/obtener-rayos.php", "<kml><coordinates>-64.2,-31.6,0</coordinates></kml>");
        // With a 10 km limit the box's latMin begins -31.34, 0.06 degree from the fixed latitude
        // rather than 0.25, and the strike at -31.6 gives no notification.
        s.notificarRayos(-31.4, -64.2);
        assertTrue(feeds.pedidos.get(feeds.pedidos.size() - 1).contains("latMin=-31.34"));
        assertNull(notif(0));
    }

    private void silencio(long desde, long hasta) {
        Calendar c = Calendar.getInstance();
        // This is milliseconds since local midnight; for example 10:30:15 gives (630 * 60 + 15) *
        // 1000 = 37815000, and both range ends are stored relative to it.
        long ahora = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000L;
        prefs.edit().putBoolean("notif_silenciar", true).putLong("notif_rango_1", ahora + desde)
                .putLong("notif_rango_2", ahora + hasta).commit();
    }

    @Test
    public void p9_horasDeSilencio() throws Exception {
        // The quiet range runs from an hour ago to an hour ahead, so the service must stay idle:
        // arrancar waits its full 10 s, no request is made and no place is stored.
        silencio(-3600000, 3600000);
        arrancar(1);
        assertTrue(feeds.pedidos.isEmpty());
        assertEquals("", prefs.getString("location_0", ""));

        // The first service is destroyed here and dropped from the list, so cerrar does not
        // destroy it a second time.
        servicios.remove(0).destroy();
        // A range one to two hours ahead leaves the current time outside it, so geocoding and the
        // lightning request go ahead.
        silencio(3600000, 7200000);
        arrancar(1);
        assertEquals("Córdoba, Córdoba", prefs.getString("location_0", ""));
        assertTrue(feeds.pedidos.get(0).startsWith(FEEDS + "obtener-rayos.php?"));
    }
}
