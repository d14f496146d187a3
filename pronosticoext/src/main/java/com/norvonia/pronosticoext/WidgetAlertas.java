/*
 * Home-screen widget provider for alerts. System update requests start WidgetAlertasServicio for
 * each widget id. A tap on the refresh button returns here as a broadcast carrying ActualizarID,
 * which shows the progress view and starts the same service. A broadcast with action
 * alertas_cargadas rebuilds the widget with its list bound to WidgetAlertasListaServicio and
 * brings back the refresh button. generarAcciones wires the taps that open MainActivity on the
 * alerts view and request a refresh. The nested UpdateWidgetService does the same wiring on a
 * worker thread and then starts the load service.
 */
package com.norvonia.pronosticoext;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class WidgetAlertas extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches standard widget actions such as updates to onUpdate; both
        // checks below still run for every intent.
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if(intent.getAction()!=null && intent.getAction().equals("com.norvonia.pronosticoext.alertas_cargadas")) {
            // Actualizo lo datos para reflejar los items del servicio de fondo
            int id = intent.getIntExtra("appWidgetId", 0);
            RemoteViews remoteViews = updateWidgetListView(context, id);
            // Loading is done: the refresh button is shown again and the progress view hidden.
            remoteViews.setViewVisibility(R.id.widgetAlertasActualizar, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widgetAlertasActualizando, View.INVISIBLE);
            appWidgetManager.updateAppWidget(id, remoteViews);
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Standard update broadcasts carry extras without ActualizarID, so they read
            // INVALID_APPWIDGET_ID and skip this branch.
            int appWidgetId = extras.getInt("ActualizarID", AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                Log.d("com.norvonia.prono","Actualizando widget alertas...");
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_alertas);
                generarAcciones(context, remoteViews, appWidgetId);
                // Progress is shown and the refresh button hidden until the alertas_cargadas
                // broadcast reverses this.
                remoteViews.setViewVisibility(R.id.widgetAlertasActualizar, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widgetAlertasActualizando, View.VISIBLE);
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                // Into the service
                Intent sendIntent = new Intent(context, WidgetAlertasServicio.class);
                sendIntent.putExtra("appWidgetId", appWidgetId);
                context.startService(sendIntent);
            }
        }
    }

    private void generarAcciones(Context context, RemoteViews remoteViews, int id) {
        Intent intentApp = new Intent(context, MainActivity.class);
        intentApp.putExtra("ver", "alertas");
        // Using the widget id as request code gives each widget its own PendingIntent; flag 0
        // keeps the extras of an existing match.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intentApp, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_alertas_layout, pendingIntent);
        // List item taps use the same activity intent as their template.
        remoteViews.setPendingIntentTemplate(R.id.widgetAlertasLista, pendingIntent);

        Intent intentSync = new Intent(context, WidgetAlertas.class);
        intentSync.putExtra("ActualizarID", id);
        // Broadcasts back to this provider with ActualizarID, which onReceive handles as a refresh
        // request.
        PendingIntent pendingSync = PendingIntent.getBroadcast(context, id, intentSync, 0);
        remoteViews.setOnClickPendingIntent(R.id.widgetAlertasActualizar, pendingSync);
    }

    private RemoteViews updateWidgetListView(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_alertas);

        Intent svcIntent = new Intent(context, WidgetAlertasListaServicio.class);
        svcIntent.putExtra("appWidgetId", appWidgetId);
        // Intent equality ignores extras, so copying the whole intent into its data URI keeps each
        // widget's adapter intent distinct.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(appWidgetId, R.id.widgetAlertasLista, svcIntent);
        // The widgetAlertasVacio view is shown while the list has no items.
        remoteViews.setEmptyView(R.id.widgetAlertasLista, R.id.widgetAlertasVacio);

        generarAcciones(context, remoteViews, appWidgetId);

        return remoteViews;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
        // One start request per widget id, each carrying that id.
        for(int x=0; x<appWidgetIds.length; x++) {
            Intent sendIntent = new Intent(context, WidgetAlertasServicio.class);
            sendIntent.putExtra("appWidgetId", appWidgetIds[x]);
            context.startService(sendIntent);
        }

    }


    /** Actualiza las acciones del widget y lanza la carga de alertas */
    public static class UpdateWidgetService extends IntentService {

        public UpdateWidgetService() {
            super("UpdateWidgetService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);

            // Intents without a widget id are ignored.
            int incomingAppWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);

            if(incomingAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                try
                {
                    // A NullPointerException during the update is swallowed, leaving the widget as
                    // it was.
                    updateWidget(widgetManager, incomingAppWidgetId);
                }
                catch(NullPointerException e)
                {
                }
            }
        }

        public void updateWidget(AppWidgetManager widgetManager, int widgetId)
        {
            Context context = getBaseContext();
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_alertas);
            // Click listener

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("ver", "alertas");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_alertas_layout, pendingIntent);

            Intent intentSync = new Intent(context, WidgetAlertas.class);
            intentSync.putExtra("ActualizarID", widgetId);
            PendingIntent pendingSync = PendingIntent.getBroadcast(context, widgetId, intentSync, 0);
            remoteViews.setOnClickPendingIntent(R.id.widgetAlertasActualizar, pendingSync);

            // updateAppWidget replaces the widget's whole view with these views.
            widgetManager.updateAppWidget(widgetId, remoteViews);

            Intent sendIntent = new Intent(this, WidgetAlertasServicio.class);
            sendIntent.putExtra("appWidgetId", widgetId);
            // The alerts load starts only after the tap actions have been pushed to the widget.
            startService(sendIntent);
        }
    }


}
