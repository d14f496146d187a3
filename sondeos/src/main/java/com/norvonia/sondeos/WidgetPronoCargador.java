/*
 * Downloads a weather XML report on a background thread and draws it into one home-screen widget.
 * doInBackground calls abrirXMLRemoto, which posts to the URL, re-decodes the body and parses it
 * into a DOM Document, returning null on any failure. onPostExecute then runs on the UI thread: it
 * reads the first report and observation elements, sets texts and images, and attaches tap
 * actions. A null document or a missing node instead triggers a partial update that only shows the
 * refresh button again.
 */
package com.norvonia.sondeos;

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

public class WidgetPronoCargador extends AsyncTask<Void, Void, Document>{
	
	private String url;
	private String loc;
	private Context context;
	private AppWidgetManager manager;
	/**
	 * Used both as the widget to update and as the PendingIntent request code, so each widget gets
	 * its own tap intents.
	 */
	private int widgetId;
	
	public WidgetPronoCargador(String url, String loc, Context context, AppWidgetManager manager, int widgetId) {
		this.url = url;
		this.loc = loc;
		this.context = context;
		this.manager = manager;
		this.widgetId = widgetId;
	}

	public Document abrirXMLRemoto(String url){

		Document doc = null;
		String xml = null;

		try{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			xml = EntityUtils.toString(httpEntity);
			httpClient.getConnectionManager().shutdown(); // Cierra la conexión de este cliente
			// EntityUtils decodes as ISO-8859-1 when the response names no charset, so re-encoding
			// to those bytes and decoding with the platform default charset recovers UTF-8 text,
			// for example accented place names.
			xml = new String(xml.getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// If the download failed, xml is still null, so the StringReader throws
		// NullPointerException; that is caught below and the method returns null.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try {

			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);

		} catch (ParserConfigurationException e) {
			return doc;
		} catch (SAXException e) {
			return doc;
		} catch (IOException e) {
			return doc;
		} catch (NullPointerException e) {
			return doc;
		}

		if(doc != null) Log.d("com.norvonia.prono", "WidgetPronoCargador: Documento XML creado!");

		return doc;
	}

	@Override
	protected Document doInBackground(Void... params) {

		Document document;

		try
		{
			//Actualiza Prono
			Log.d("com.norvonia.prono", "WidgetProno: Abriremos url " + url);

			document = abrirXMLRemoto(
				url
			);
		}
		catch (Exception e)
		{
			Log.d("com.norvonia.pron...", "Error: no se obtuvo un XML: " + e.getMessage());
			e.printStackTrace();
			document = null;
		}

		return document;
	}

	@Override
	protected void onPostExecute(Document result) {
		super.onPostExecute(result);
		if (result != null) {
			try {

				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_prono);

				NodeList nl = result.getElementsByTagName("report");
				// Mostramos la localidad
				remoteViews.setTextViewText(R.id.pronoLocalidad, loc);
				// Datos de la observacion actual
				NodeList nlo = result.getElementsByTagName("observation");
				// escribir temperatura, quitando decimales
				remoteViews.setTextViewText(R.id.pronoTemperatura, nlo.item(0).getAttributes().getNamedItem("temperature").getNodeValue().split("\\.")[0] + "°");

				remoteViews.setTextViewText(R.id.pronoCondicion, nlo.item(0).getAttributes().getNamedItem("sky").getNodeValue());

				// unix_date is in seconds. Multiplying by 1000L forces long arithmetic, since
				// 1400000000 * 1000 would overflow an int before becoming milliseconds.
				Date time = new Date(Integer.parseInt(nl.item(0).getAttributes().getNamedItem("unix_date").getNodeValue().split("\\.")[0]) * 1000L);
				DateFormat df = new SimpleDateFormat("dd/MM HH:mm");
				remoteViews.setTextViewText(R.id.pronoActualizado, df.format(time));

				String icon = nlo.item(0).getAttributes().getNamedItem("icon").getNodeValue();

				// Icon codes outside both lists keep the clear-sky background. The two lists share
				// no code, so their order does not matter.
				String cielo = "despejado";
				String[] parciales = {"3", "4", "6", "14", "15", "17", "18", "19"};
				String[] nublados = {"7", "11", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "32", "33", "34", "35"};

				if (Arrays.asList(parciales).contains(icon)) {
					cielo = "parcial";
				}
				if (Arrays.asList(nublados).contains(icon)) {
					cielo = "nublado";
				}

				String momento = "";
				// Any daylight value other than "D" selects the night variant. For example, icon
				// "7" with "N" gives wallpaper_nublado_noche_768.
				if (!nlo.item(0).getAttributes().getNamedItem("daylight").getNodeValue().equals("D")) {
					momento = "_noche";
				}

				int id;

				// getIdentifier resolves the drawable by name at runtime and returns 0 when no
				// resource has that name.
				id = context.getResources().getIdentifier(
					"wallpaper_" + cielo + momento + "_768",
					"drawable",
					context.getPackageName()
				);
				remoteViews.setImageViewResource(R.id.prono_widget_bg, id);

				// The icon code maps straight to a drawable name, for example "7" becomes
				// "prono7".
				id = context.getResources().getIdentifier(
					"prono" + icon,
					"drawable",
					context.getPackageName()
				);

				remoteViews.setImageViewResource(R.id.pronoImageView, id);

				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("ver", "");

				// With flags 0, a matching PendingIntent that already exists for this request code
				// is reused as is.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, 0);
				remoteViews.setOnClickPendingIntent(R.id.widget_prono_layout, pendingIntent);

				Intent intentSync = new Intent(context, WidgetProno.class);

				// Carries the widget's id so that the broadcast for the refresh button names which
				// widget to reload.
				intentSync.putExtra("ActualizarID", widgetId);

				PendingIntent pendingSync = PendingIntent.getBroadcast(context, widgetId, intentSync, 0);
				remoteViews.setOnClickPendingIntent(R.id.widgetPronoActualizar, pendingSync);

				// Hides the placeholder shown before any data has loaded.
				remoteViews.setViewVisibility(R.id.widgetPronoVacio, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.widgetPronoActualizar, View.VISIBLE);

				Log.d("com.norvonia.prono", "Actualizando Prono Widget " + widgetId);

				// Sólo este widget: cada uno conserva sus propias acciones
				manager.updateAppWidget(widgetId, remoteViews);
			} catch (NullPointerException e) {
				// Falta el reporte, la observación o uno de sus atributos: como una descarga fallida
				Log.d("com.norvonia.prono", "WidgetPronoCargador: pronóstico incompleto");
				// Clearing result sends control into the fallback below, so incomplete data is
				// handled the same way as a failed download.
				result = null;
			}
		}
		// Descarga o lectura fallida: vuelve el botón de actualizar para reintentar
		if (result == null) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_prono);
			remoteViews.setViewVisibility(R.id.widgetPronoActualizar, View.VISIBLE);
			// The partial update changes only the button's visibility and keeps whatever content
			// and click actions the widget already shows.
			manager.partiallyUpdateAppWidget(widgetId, remoteViews);
		}
	}
}
