package com.norvonia.pronosticoext;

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

/**
 * Home screen forecast widget: shows "Actualizando..." at once, then a WidgetPronoCargador fills
 * in the data.
 */
public class WidgetProno extends AppWidgetProvider {

  // Función llamada cuando se presiona la falla del widget.
  @Override
  public void onReceive(Context context,Intent intent) {
    // The base class still dispatches the standard widget actions such as update and delete.
    super.onReceive(context,intent);
    // Obtenemos los parametros que contendrá el intent
    final Bundle extras = intent.getExtras();
    if(extras != null) {
    	// Obtenemos el ID que queremos actualizar
    	final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	// Our own refresh clicks carry "ActualizarID"; other broadcasts give 0 and are ignored
    	// here.
    	final int appWidgetId = extras.getInt("ActualizarID", AppWidgetManager.INVALID_APPWIDGET_ID);
        // Testear el ID porque es un intent (FIX)
        if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        	// Invocamos update del Widget con la matriz que contenga este ID
        	Log.d("com.norvonia.prono","Actualizando widget prono...");
        	final int[] matrizWidget = { appWidgetId };
        	onUpdate(context,appWidgetManager,matrizWidget);
        }
    }
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);     
    final int N = appWidgetIds.length;
    for (int i=0; i<N; i++) {
        // Deleted ids are remembered so that later updates or refresh clicks skip them.
        sharedPrefs.edit().putBoolean("widgetdeleted" + appWidgetIds[i], true).apply();
    }
  }
  
  // Función llamada al actualizar el Widget por Intent
  @Override
  public void onUpdate(Context context,AppWidgetManager appWidgetManager,int[] appWidgetIds) {
    // Obtendremos los IDs de cada widget
	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);    
    boolean widgetDeleted = false;
    final int N = appWidgetIds.length;
    for (int i=0; i<N; i++) {
	  // A widget marked as deleted gets no views and no download.
	  widgetDeleted = sharedPrefs.getBoolean("widgetdeleted" + appWidgetIds[i], false);
	  if (!widgetDeleted) {
		  // Definiremos el falso botón que sirve para actualizar falsamente
	      final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
	                                                      R.layout.widget_prono);
		      // Colcoaremos una acción de enviar actualizar el widget con el mismo ID...
		      // Tiene que tener un intent único así que el id es el mismo sirve
		      final Intent actualizarIntent = new Intent(context,WidgetProno.class);
		      final int idWidget = appWidgetIds[i];
		      actualizarIntent.putExtra("ActualizarID",idWidget);
		  // Generamos el PendingIntent para lanzarlo
	      final PendingIntent pendingIntentSync = PendingIntent.getBroadcast(context,idWidget,actualizarIntent,0);
	      // También lo asociamos a un onClick solod el botón de actualizar
	      remoteViews.setOnClickPendingIntent(R.id.widgetPronoActualizar,pendingIntentSync);
	      // The refresh button stays hidden while loading; the loader shows it again when it ends.
	      remoteViews.setViewVisibility(R.id.widgetPronoActualizar, View.INVISIBLE);
	      remoteViews.setTextViewText(R.id.pronoActualizado, "Actualizando...");
	      // Actualizamos con ese nuevo payload
	      appWidgetManager.updateAppWidget(appWidgetIds[i],remoteViews);
	      // Obtendremos los datos de preferencia locales.
		  Log.d("com.norvonia.prono", "Iniciando WidgetPronoCargador()...");
		  String loc = sharedPrefs.getString("location_0", "");
		  String lat = sharedPrefs.getString("lat_0", "");
		  String lon = sharedPrefs.getString("lon_0", "");
		  // With no saved location nothing is fetched: the widget stays on "Actualizando..." with the
		  // refresh button shown again.
		  if (!"".equals(loc)) {
			  // Creamos un objeto para dar vuelta al código sin trabarlo.
			  String url = "http://www.weather-feed.example/servicios/obtener-pronostico.php?loc=" +
					  	URLEncoder.encode(loc) + "&lat=" + lat + "&lon=" + lon;
			  WidgetPronoCargador cargador = new WidgetPronoCargador(url, 
					  loc, context, appWidgetManager, appWidgetIds[i]);
			  cargador.execute();
		  } else {
			  remoteViews.setViewVisibility(R.id.widgetPronoActualizar, View.VISIBLE);
			  appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		  }
	  }
    }
  }

  /* Servicio encargado de actualizar el widget.
   */
  public static class UpdateWidgetService extends IntentService {   
    public UpdateWidgetService() {
      super("UpdateWidgetService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
      // Obtenemos el "AppWidgetManager"
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
      // Obtenemos el ID del widget que queremos actualizar...
      int incomingAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
      if(incomingAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        try {
          // A NullPointerException while building the views is swallowed and the update is
          // dropped.
          updateWidget(appWidgetManager,incomingAppWidgetId,intent);
        } catch(NullPointerException ex) {}
      }
    }

    // Función encargada de actualizar el widget.
    public void updateWidget(AppWidgetManager appWidgetManager,int appWidgetId,Intent intent) {
    	// Generamos la vista y su contenido.
        RemoteViews remoteViews = new RemoteViews(getPackageName(),
        		R.layout.widget_prono);
        // CONFIGURAMOS EL "onClick" para los componente
        // Componente que queremos en este caso es el Botón...
        // También lo asociamos a un onClick para que cometa esta función al presionarlo...
        // Tiene que tener un intent único así que el id es el mismo sirve
	    final Intent actualizarIntent = new Intent(getBaseContext(), WidgetProno.class);
	    actualizarIntent.putExtra("ActualizarID",appWidgetId);
	    // Generamos el PendingIntent para lanzarlo
        final PendingIntent pendingIntentSync = PendingIntent.getBroadcast(getBaseContext(), appWidgetId, actualizarIntent, 0);
        // También lo asociamos a un onClick solod el botón de actualizar
        remoteViews.setOnClickPendingIntent(R.id.widgetPronoActualizar, pendingIntentSync);
        // Actualizamos con ese nuevo payload
        appWidgetManager.updateAppWidget(appWidgetId,remoteViews);
    }
  }

}
