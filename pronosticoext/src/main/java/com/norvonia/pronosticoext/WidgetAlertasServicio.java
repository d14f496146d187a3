package com.norvonia.pronosticoext;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Started per widget to fetch alerts; the loader task stops it once the list is filled.
 */
public class WidgetAlertasServicio extends Service {
	// Variables globales para el provider (es global para poder acceder desde ambos).
	public static ArrayList<WidgetAlertaItem> listItemList = new ArrayList<WidgetAlertaItem>();
	// Datos locales.
	private int widgetId;
	private String modo = "1"; // 1 = localidad actual, 2 = localidad especificada.
	
	// Esta función es obligatoria y debe estar definida por el alcance de servicio remoto.
	@Override
	public IBinder onBind(Intent intent) {
		return null; // No retornará nada.
	}
	
	// Esta función se ejecutará cuando se invoque el servicio.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int res = 0;
		// A null intent means a restart with no request, so START_STICKY_COMPATIBILITY is
		// returned and nothing is fetched.
		if (intent == null) res = START_STICKY_COMPATIBILITY;
		else {
			if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				// Recordaremos el ID de este widget.
				widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				// Empezaremos a obtener las alertas meteorológicas.
				obtenerAlertas();
			}
			// A start without a widget id still returns the default start mode but fetches
			// nothing.
			res = super.onStartCommand(intent, flags, startId);
		}
		return res;
	  }
	
	
	/* Función que se encarga de descargar el XML con las alertas.
	 */
	private void obtenerAlertas() {
		// Obtendremos las preferencias y, dependiendo del modo, el URL a utilizar.
		// Obtenemos las configuraciones de la aplicación.
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String url;
		// Modo de transmesión del widget: alertas para localización actual o localidad específica.
		modo = sharedPrefs.getString("widget"+widgetId+"_modo", "1");
		if (modo.equals("1")) { // Utilizaremos URL normal, de Provider.
			url = "http://www.weather-feed.example/servicios/obtener-alertas.php";
		}
		else { // Modo 2, utilizaremos lat y lon para forzar predicción.
			// Mode 2 uses the first saved location's coordinates; they go into the query unencoded
			// and may be empty strings.
			String lat = sharedPrefs.getString("lat_0", ""); // Usaremos el "location marker".
			String lon = sharedPrefs.getString("lon_0", "");
			url = "http://www.weather-feed.example/servicios/obtener-alertas.php?lat=" + lat + "&lon=" + lon;
		}
		// Iniciamos el cargador de alertas.
		WidgetAlertasCargador cargador = new WidgetAlertasCargador(url, this, widgetId);
		cargador.execute();
	}
	
}
