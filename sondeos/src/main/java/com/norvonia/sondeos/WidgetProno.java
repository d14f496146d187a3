/*
 * Home-screen widget provider that shows a forecast for the location saved in default shared
 * preferences. onUpdate marks each live widget as refreshing, gives it a refresh button that
 * broadcasts back to this provider, and starts WidgetPronoCargador with a URL built from
 * location_0, lat_0 and lon_0. onReceive turns a refresh tap into an onUpdate call for that one
 * widget. Deleted ids are recorded so later updates skip them, and a nested IntentService
 * re-attaches the refresh button to a widget named in its intent.
 */
package com.norvonia.sondeos;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.net.URLEncoder;

/* WidgetProno
Este widget permite mostrar rápidamente el pronóstico de la localidad por el geolocalizado.
 */

public class WidgetProno extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        /* Si se presionó el botón de actualizar del widget, el intent trae el ID del widget y se
        vuelve a ejecutar onUpdate sólo para ese widget.
         */
        super.onReceive(context, intent);
        Bundle extras = intent.getExtras();

        if (extras != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // System broadcasts carry no ActualizarID, so the INVALID default leaves them to
            // super.onReceive alone.
            int actualizarId = extras.getInt("ActualizarID", AppWidgetManager.INVALID_APPWIDGET_ID);
            if (actualizarId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // El botón de actualizar se presionó (actualizarId != 0)
                Log.d("com.norvonia.prono", "Actualizando widget prono...");
                int[] ids = {actualizarId};
                onUpdate(context, appWidgetManager, ids);
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < appWidgetIds.length; i++) {
            // The flag outlives the widget, so late update broadcasts for a removed id do nothing
            // in onUpdate.
            setting.edit().putBoolean("widgetdeleted" + appWidgetIds[i], true).commit();
        }
    }

    @Override
    public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(ctxt);

        for (int i = 0; i < appWidgetIds.length; i++) {

            if (setting.getBoolean("widgetdeleted" + appWidgetIds[i], false) == false) {

                RemoteViews remoteViews = new RemoteViews(ctxt.getPackageName(), R.layout.widget_prono);

                // Incluir el ID para saber que widget hacer actualizar
                Intent actualizarIntent = new Intent(ctxt, WidgetProno.class);
                actualizarIntent.putExtra("ActualizarID", appWidgetIds[i]);

                // Using the widget id as the request code keeps one PendingIntent per widget;
                // intents that differ only in extras would otherwise share one, and every button
                // would refresh the same widget.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctxt, appWidgetIds[i], actualizarIntent, 0);
                remoteViews.setOnClickPendingIntent(R.id.widgetPronoActualizar, pendingIntent);
                // The button stays hidden while loading; in this class, only the no-location
                // branch below shows it again.
                remoteViews.setViewVisibility(R.id.widgetPronoActualizar, View.INVISIBLE);
                remoteViews.setTextViewText(R.id.pronoActualizado, "Actualizando...");

                // Actualizar el widget con los cambios actuales
                appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);

                Log.d("com.norvonia.prono", "Iniciando WidgetPronoCargador()...");

                // Cargar el pronóstico de la ubicación guardada
                String loc = setting.getString("location_0", "");
                String lat = setting.getString("lat_0", "");
                String lon = setting.getString("lon_0", "");
                if (!"".equals(loc)) {
                    // Only the place name is URL-encoded; lat and lon are appended exactly as
                    // stored.
                    String url = "http://www.servicio-meteo.example/servicios/obtener-pronostico.php?loc=" + URLEncoder.encode(loc) +
                                 "&lat=" + lat + "&lon=" + lon;
                    new WidgetPronoCargador(url, loc, ctxt, appWidgetManager, appWidgetIds[i]).execute();
                } else {
                    // Sin ubicación guardada no hay nada que cargar: el botón de actualizar vuelve
                    remoteViews.setViewVisibility(R.id.widgetPronoActualizar, View.VISIBLE);
                    appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
                }
            }
        }
    }

    public static class UpdateWidgetService extends IntentService {
        public UpdateWidgetService() {
            super("UpdateWidgetService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            int tempWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            if (AppWidgetManager.INVALID_APPWIDGET_ID != tempWidgetId) {
                try {
                    updateWidget(appWidgetManager, tempWidgetId, intent);
                } catch (NullPointerException e) {
                    // Evitar excepciones
                    // Nada.
                }
            }
        }

        /**
         * Replaces the widget's views with a fresh layout that carries just the refresh click
         * handler for this id.
         */
        public void updateWidget(AppWidgetManager appWidgetManager, int widgetId, Intent intent) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_prono);
            Intent actualizarIntent = new Intent(getBaseContext(), WidgetProno.class);
            actualizarIntent.putExtra("ActualizarID", widgetId);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), widgetId, actualizarIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.widgetPronoActualizar, pendingIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }
}
