package com.norvonia.pronosticoext;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Downloads the forecast XML for one location and redraws the forecast widget from its report and
 * observation elements.
 */
public class WidgetPronoCargador extends AsyncTask<Void, Void, Document> {
	// Variables locales.
	private String url, loc;
	private Context context;
	private AppWidgetManager manager;
	private int widgetId;
	
	// Constructor. Inicializa variables y datos necesarios.
	public WidgetPronoCargador(String url, String loc, Context context, AppWidgetManager manager, int widgetId) {
		this.url = url;
		this.loc = loc;
		this.context = context;
		this.manager = manager;
		this.widgetId = widgetId;
	}
	
	
	// Función que lee el XML desde un URL y devuelve el arbol como Document.
	public Document abrirXMLRemoto(String url) {
		String result = null;
		Document doc = null;
		
		// Invocaremos el URL
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			result = EntityUtils.toString(httpEntity);
			httpClient.getConnectionManager().shutdown(); // Cierra la conexión de este cliente
			// Same ISO-8859-1 round trip as the alerts loader; keep both the same so text is
			// decoded the same way.
			result = new String(result.getBytes("ISO-8859-1"));
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		// Parsearemos el XML
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Evitamos la resolución de entidades externas si el parser lo permite.
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e) { }
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
		    // A failed download leaves result null; the NPE catch below turns that into a null
		    // document.
		    is.setCharacterStream(new StringReader(result));
	        doc = db.parse(is);
		}
		catch (ParserConfigurationException e) { }
		catch (SAXException e) { }
		catch (IOException e) { }
		catch (NullPointerException e) { }
		if (doc != null) Log.d("com.norvonia.prono","WidgetPronoCargador: Documento XML creado!");
		return doc;
	}

	
	// Función invocada para obtener el XML en un hilo del navegador (que no es Main).
	@Override
	protected Document doInBackground(Void... params) {
		Document doc = null;
		try {
			// Intenta obtener el XML
			Log.d("com.norvonia.prono","WidgetProno: Abriremos url " + url);
			doc = abrirXMLRemoto(url);
		} catch (Exception e) {
			Log.d("com.norvonia.pron...","Error: no se obtuvo un XML: " + e.getMessage());
			e.printStackTrace();
		}
		return doc;
	}
	
	
	// Al finalizar la función anterior mostrará el pronóstico en el widget.
	@Override
	protected void onPostExecute(Document result) {
		super.onPostExecute(result);
		if (result != null) {
			try {
				// Actualizaremos el pronóstico
				// Configuramos el widget.
				final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget_prono);
				int id;
				// Definiremos el texto de localidad y mostraremos nuestro contenido.
				NodeList nl = result.getElementsByTagName("report");
				remoteViews.setTextViewText(R.id.pronoLocalidad, loc);
				// Buscaremos la observación actual
				NodeList nlo = result.getElementsByTagName("observation");
				// Reads only the first observation; if there is none or an attribute is missing, the
				// catch below handles it as a failed download. Decimals are cut, so "21.7" shows as "21°".
				remoteViews.setTextViewText(R.id.pronoTemperatura, nlo.item(0).getAttributes().getNamedItem("temperature").getNodeValue().split("\\.")[0] + "°");
				remoteViews.setTextViewText(R.id.pronoCondicion, nlo.item(0).getAttributes().getNamedItem("sky").getNodeValue());
				// unix_date is in seconds, so it is multiplied by 1000L as a long to get milliseconds.
				// Integer.parseInt limits it to int range.
				Date time = new Date(Integer.parseInt(nl.item(0).getAttributes().getNamedItem("unix_date").getNodeValue().split("\\.")[0])*1000L);
				DateFormat df = new SimpleDateFormat ( "dd/MM HH:mm");
				remoteViews.setTextViewText(R.id.pronoActualizado, df.format(time));
				// Obtenemos el número de icono proporcionado.
				String icon = nlo.item(0).getAttributes().getNamedItem("icon").getNodeValue();
				// Cambiaremos el wallpaper dependiendo de las condiciones.
				String cielo = "despejado";
				String[] parciales = { "3", "4", "6", "14", "15", "17", "18", "19" };
				String[] nublados = { "7", "11", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "32", "33", "34", "35" };
				if (Arrays.asList(parciales).contains(icon)) cielo = "parcial";
				// The nublados test runs last, so it wins if an icon code were in both lists; any
				// other code stays "despejado".
				if (Arrays.asList(nublados).contains(icon)) cielo = "nublado";
				String momento = "";
				// Any daylight value other than "D" selects the night wallpaper, for example
				// "wallpaper_parcial_noche_768".
				if (!nlo.item(0).getAttributes().getNamedItem("daylight").getNodeValue().equals("D")) momento = "_noche";
				// getIdentifier returns 0 when no drawable has that name.
				id = context.getResources().getIdentifier("wallpaper_" + cielo + momento + "_768", "drawable", context.getPackageName());
				// Luego cambiaremos en número de icono por un iconito animado interesante.
				remoteViews.setImageViewResource(R.id.prono_widget_bg, id);
				id = context.getResources().getIdentifier("prono" + icon, "drawable", context.getPackageName());
				remoteViews.setImageViewResource(R.id.pronoImageView, id);
				// Al presionar el widget abriremos la aplicación.
		        final Intent i = new Intent(context, MainActivity.class);
				i.putExtra("ver", "");
		        final PendingIntent pi = PendingIntent.getActivity(context, widgetId, i, 0);
		        remoteViews.setOnClickPendingIntent(R.id.widget_prono_layout, pi);	        
		        // También lo asociamos a un onClick para que cometa esta función al presionarlo...
		        // Tiene que tener un intent único así que el id es el mismo sirve
			    final Intent actualizarIntent = new Intent(context,WidgetProno.class);
			    actualizarIntent.putExtra("ActualizarID",widgetId);
			    // Generamos el PendingIntent para lanzarlo
		        final PendingIntent pendingIntentSync = PendingIntent.getBroadcast(context,widgetId,actualizarIntent,0);
		        // También lo asociamos a un onClick solod el botón de actualizar
		        remoteViews.setOnClickPendingIntent(R.id.widgetPronoActualizar,pendingIntentSync);
		        remoteViews.setViewVisibility(R.id.widgetPronoVacio, View.INVISIBLE);
		        remoteViews.setViewVisibility(R.id.widgetPronoActualizar, View.VISIBLE);
				// Por último, invocaremos la actualización del widget.
				Log.d("com.norvonia.prono","Actualizando Prono Widget " + widgetId);
		        // Sólo este widget: cada uno conserva sus propias acciones.
		        manager.updateAppWidget(widgetId, remoteViews);
			} catch (NullPointerException e) {
				// Falta el reporte, la observación o uno de sus atributos: se trata como una descarga fallida.
				Log.d("com.norvonia.prono", "WidgetPronoCargador: pronóstico incompleto");
				result = null;
			}
		}
		// Descarga o lectura fallida: vuelve el botón de actualizar para reintentar.
		if (result == null) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_prono);
			remoteViews.setViewVisibility(R.id.widgetPronoActualizar, View.VISIBLE);
			manager.partiallyUpdateAppWidget(widgetId, remoteViews);
		}
	}
	
}
