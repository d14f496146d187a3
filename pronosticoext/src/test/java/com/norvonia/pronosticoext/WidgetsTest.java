/*
 * Drives the forecast and alert home-screen widgets under Robolectric, with a partial
 * AppWidgetManager shadow that inflates each widget's views, a local feed server recording
 * requested URLs, and a stored location of córdoba at -31.4, -64.2. AsyncTask work is made to run
 * inline, so idling the main looper is enough for a download to finish and the widget views to
 * update. Helpers read text, visibility and images from the rendered views and click them to catch
 * the started activity. The tests cover widget rendering, refresh and tap actions, the alert list
 * factory and the services that rebuild widgets.
 */
package com.norvonia.pronosticoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;

import servidor.ServidorFeeds;
import pruebas.ShadowAppWidgetManagerParcial;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppWidgetManagerParcial.class)
public class WidgetsTest {

    private static final String FEEDS = "http://www.weather-feed.example/servicios/";
    /**
     * The shared forecast reply gives temperature 21.7, icon 7 and night, with a report time in
     * seconds.
     */
    private static final String PRONO = "<p><report unix_date=\"1700000000\"/>"
            + "<observation temperature=\"21.7\" sky=\"Nublado\" icon=\"7\" daylight=\"N\"/></p>";
    private ServidorFeeds feeds;
    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @Before
    public void preparar() throws Exception {
        feeds = new ServidorFeeds(80);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both widgets read this location; removing location_0 later stops the forecast request.
        prefs.edit().putString("location_0", "córdoba").putString("lat_0", "-31.4").putString("lon_0", "-64.2").commit();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // AsyncTask bodies run on the calling thread; cerrar resets this so later tests get the
        // default executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void cerrar() {
        feeds.detener();
        ShadowPausedAsyncTask.reset();
    }

    private static void idle() {
        // Runs pending main-thread work, including the result step that fills the widget.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String texto(int widget, int vista) {
        return ((TextView) widgets.getViewFor(widget).findViewById(vista)).getText().toString();
    }

    private int visible(int widget, int vista) {
        return widgets.getViewFor(widget).findViewById(vista).getVisibility();
    }

    private int imagen(int widget, int vista) {
        ImageView iv = widgets.getViewFor(widget).findViewById(vista);
        // Returns the resource id the drawable was created from, so wallpapers and icons can be
        // compared by id.
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    private Intent pulsar(int widget, int vista) {
        widgets.getViewFor(widget).findViewById(vista).performClick();
        idle();
        // Returns null if the click started no activity, for example when it only sends a
        // broadcast.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void p10_widgetDePronostico() {
        feeds.responder("/servicios/obtener-pronostico.php", PRONO);
        int id = widgets.createWidget(WidgetProno.class, R.layout.widget_prono);
        // Before idle the download has not delivered yet: the placeholder text shows and the
        // refresh button is hidden.
        assertEquals("Actualizando...", texto(id, R.id.pronoActualizado));
        assertEquals(View.INVISIBLE, visible(id, R.id.widgetPronoActualizar));
        idle();

        // The location name is percent-encoded as UTF-8, so ó becomes %C3%B3, and lat and lon come
        // from the preferences.
        assertEquals(FEEDS + "obtener-pronostico.php?loc=c%C3%B3rdoba&lat=-31.4&lon=-64.2", feeds.pedidos.get(0));
        assertEquals("córdoba", texto(id, R.id.pronoLocalidad));
        // The value 21.7 is shown as 21°, so the fraction is dropped, not rounded.
        assertEquals("21°", texto(id, R.id.pronoTemperatura));
        assertEquals("Nublado", texto(id, R.id.pronoCondicion));
        // unix_date is in seconds; multiplied by 1000 it gives the Date, formatted in the default
        // time zone.
        assertEquals(new SimpleDateFormat("dd/MM HH:mm").format(new Date(1700000000000L)), texto(id, R.id.pronoActualizado));
        // A cloudy sky with daylight N picks the night wallpaper, and icon 7 picks prono7.
        assertEquals(R.drawable.wallpaper_nublado_noche_768, imagen(id, R.id.prono_widget_bg));
        assertEquals(R.drawable.prono7, imagen(id, R.id.pronoImageView));
        assertEquals(View.VISIBLE, visible(id, R.id.widgetPronoActualizar));
        assertEquals(MainActivity.class.getName(), pulsar(id, R.id.widget_prono_layout).getComponent().getClassName());
        // Una notificación con el mismo id no toma el toque del widget
        Robolectric.buildService(Servicio.class).create().get().mostrarNotificacion("Alerta vigente", "", "", R.mipmap.ic_alerta, id, "alertas");
        assertEquals("", pulsar(id, R.id.widget_prono_layout).getStringExtra("ver"));

        // De día y parcial
        feeds.responder("/servicios/obtener-pronostico.php", "<p><report unix_date=\"1700000000\"/>"
                + "<observation temperature=\"-3\" sky=\"Parcial\" icon=\"3\" daylight=\"D\"/></p>");
        // Refresh downloads again: -3 shows as -3°, and a partly cloudy day picks the day
        // wallpaper.
        pulsar(id, R.id.widgetPronoActualizar);
        assertEquals("-3°", texto(id, R.id.pronoTemperatura));
        assertEquals(R.drawable.wallpaper_parcial_768, imagen(id, R.id.prono_widget_bg));

        // Sin observación: como una descarga fallida, el botón vuelve para reintentar
        feeds.responder("/servicios/obtener-pronostico.php", "<p><report unix_date=\"1700000000\"/></p>");
        pulsar(id, R.id.widgetPronoActualizar);
        // With no observation element the refresh button comes back, as it does after a failed
        // download.
        assertEquals(View.VISIBLE, visible(id, R.id.widgetPronoActualizar));
    }

    @Test
    public void p10_widgetBorradoOSinLocalidad() {
        int id = widgets.createWidget(WidgetProno.class, R.layout.widget_prono);
        idle();
        // After deletion the refresh click makes no request, so the count stays at the one made on
        // creation.
        new WidgetProno().onDeleted(app, new int[] {id});
        pulsar(id, R.id.widgetPronoActualizar);
        assertEquals(1, feeds.pedidos.size());

        prefs.edit().remove("location_0").commit();
        int otro = widgets.createWidget(WidgetProno.class, R.layout.widget_prono);
        idle();
        // Without location_0 a new widget makes no request and keeps its placeholder text.
        assertEquals(1, feeds.pedidos.size());
        assertEquals("Actualizando...", texto(otro, R.id.pronoActualizado));
    }

    private RemoteViewsService.RemoteViewsFactory filas(int id) {
        Intent i = new Intent(app, WidgetAlertasListaServicio.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Creates the list service with the widget id in its intent and asks it for the factory
        // that the host would use.
        return Robolectric.buildService(WidgetAlertasListaServicio.class, i).create().get().onGetViewFactory(i);
    }

    /** Como el host lee una fila de la lista. */
    private View fila(RemoteViewsService.RemoteViewsFactory f, int i) {
        RemoteViews rv = f.getViewAt(i);
        // Marks the row as a collection child so the click on it is stored as a fill-in intent,
        // which the alert row test reads back from the view tag.
        rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return rv.apply(app, new FrameLayout(app));
    }

    private void correrServicioAlertas() {
        // Creating or refreshing an alert widget only starts WidgetAlertasServicio; the test takes
        // that started intent and runs the service itself.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(WidgetAlertasServicio.class.getName(), i.getComponent().getClassName());
        Robolectric.buildService(WidgetAlertasServicio.class, i).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void p11_widgetDeAlertas() throws Exception {
        feeds.responder("/servicios/obtener-alertas.php", "<a><alerta id=\"7\" tipo=\"Tormentas\" color=\"#F80\" hora=\"12 a 18\" provincias=\"Córdoba, San Luis\"/>"
                + "<alerta id=\"8\" tipo=\"Viento\" color=\"#FFFF00\" hora=\"6\" provincias=\"Chubut\"/></a>");
        int id = widgets.createWidget(WidgetAlertas.class, R.layout.widget_alertas);
        correrServicioAlertas();

        // The default mode asks for alerts without coordinates.
        assertEquals(FEEDS + "obtener-alertas.php", feeds.pedidos.get(0));
        assertEquals(View.VISIBLE, visible(id, R.id.widgetAlertasActualizar));
        // Once the list is loaded the loading indicator is hidden and the refresh button shown;
        // the list falls back to widgetAlertasVacio when it has no rows.
        assertEquals(View.INVISIBLE, visible(id, R.id.widgetAlertasActualizando));
        ListView lista = widgets.getViewFor(id).findViewById(R.id.widgetAlertasLista);
        assertEquals(R.id.widgetAlertasVacio, lista.getEmptyView().getId());

        RemoteViewsService.RemoteViewsFactory f = filas(id);
        assertEquals(2, f.getCount());
        View fila = fila(f, 0);
        TextView tipo = fila.findViewById(R.id.tipo);
        assertEquals("Alerta: Tormentas", tipo.getText().toString());
        // The three-digit #F80 is widened by doubling each digit to #FF8800 before it becomes the
        // text colour; the second row's #FFFF00 equals Color.YELLOW.
        assertEquals(Color.parseColor("#FF8800"), tipo.getCurrentTextColor());
        assertEquals("12 a 18", ((TextView) fila.findViewById(R.id.hora)).getText().toString());
        assertEquals("Córdoba, San Luis", ((TextView) fila.findViewById(R.id.provincias)).getText().toString());
        View row = fila.findViewById(R.id.listRow);
        // The fill-in intent merged on click carries ver=alertas and the alert's id 7.
        Intent relleno = ((RemoteViews.RemoteResponse) row.getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(row).first;
        assertEquals("alertas", relleno.getStringExtra("ver"));
        assertEquals("7", relleno.getStringExtra("id"));
        assertEquals(Color.YELLOW, ((TextView) fila(f, 1).findViewById(R.id.tipo)).getCurrentTextColor());

        // Modo 2: alertas cerca de la localidad guardada; el botón vuelve a cargar
        prefs.edit().putString("widget" + id + "_modo", "2").commit();
        pulsar(id, R.id.widgetAlertasActualizar);
        // Pressing refresh shows the loading indicator until the service runs.
        assertEquals(View.VISIBLE, visible(id, R.id.widgetAlertasActualizando));
        correrServicioAlertas();
        assertEquals(FEEDS + "obtener-alertas.php?lat=-31.4&lon=-64.2", feeds.pedidos.get(1));

        // Reinicio sin intent: START_STICKY_COMPATIBILITY, sin pedidos
        WidgetAlertasServicio s = Robolectric.buildService(WidgetAlertasServicio.class).create().get();
        // Restarted with a null intent, the service returns START_STICKY_COMPATIBILITY and makes
        // no request, so the count stays at two.
        assertEquals(Service.START_STICKY_COMPATIBILITY, s.onStartCommand(null, 0, 1));
        assertEquals(2, feeds.pedidos.size());
    }

    @Test
    public void p12_serviciosQueRearmanLosWidgets() {
        feeds.responder("/servicios/obtener-pronostico.php", PRONO);
        int alertas = widgets.createWidget(WidgetAlertas.class, R.layout.widget_alertas);
        // Clears the start made by widget creation, so the next started service is the one from
        // UpdateWidgetService.
        shadowOf(app).clearStartedServices();
        WidgetAlertas.UpdateWidgetService sa = Robolectric.buildService(WidgetAlertas.UpdateWidgetService.class).create().get();
        sa.onHandleIntent(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, alertas));
        assertEquals(WidgetAlertasServicio.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Dos widgets de pronóstico después del de alertas: cada uno con sus propias acciones
        int primero = widgets.createWidget(WidgetProno.class, R.layout.widget_prono);
        int prono = widgets.createWidget(WidgetProno.class, R.layout.widget_prono);
        idle();
        pulsar(primero, R.id.widgetPronoActualizar);
        // Refresh sends a broadcast whose ActualizarID is the pressed widget's id, not the other
        // widget's.
        assertEquals(primero, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getIntExtra("ActualizarID", 0));
        assertEquals("", pulsar(prono, R.id.widget_prono_layout).getStringExtra("ver"));
        Robolectric.buildService(WidgetProno.UpdateWidgetService.class).create().get().onHandleIntent(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, prono));
        // After UpdateWidgetService rebuilds prono, its refresh button starts no activity and
        // broadcasts with prono's id.
        assertNull(pulsar(prono, R.id.widgetPronoActualizar));
        assertEquals(prono, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getIntExtra("ActualizarID", 0));
        pulsar(alertas, R.id.widgetAlertasActualizar);
        assertEquals(View.VISIBLE, visible(alertas, R.id.widgetAlertasActualizando));
        // The alert widget keeps its own actions after the forecast widgets were added: refresh
        // shows the indicator, and a tap opens with ver=alertas.
        assertEquals("alertas", pulsar(alertas, R.id.widget_alertas_layout).getStringExtra("ver"));
    }
}
