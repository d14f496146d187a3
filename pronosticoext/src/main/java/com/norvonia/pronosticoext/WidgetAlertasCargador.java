package com.norvonia.pronosticoext;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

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
 * Downloads and parses the alerts XML off the main thread, then refills the service's shared alert
 * list and tells the widget it can redraw.
 */
public class WidgetAlertasCargador extends AsyncTask<Void, Void, Document> {
	// Variables locales.
	private String url;
	private WidgetAlertasServicio service;
	private int widgetId;
	
	// Constructor. Inicializa variables y datos necesarios.
	public WidgetAlertasCargador(String url, WidgetAlertasServicio service, int widgetId) {
		this.url = url;
		this.service = service;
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
			// Re-encodes the body through ISO-8859-1 bytes into the platform default charset;
			// changing either charset changes how accented text comes out.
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
			// Turning off DOCTYPE declarations also rules out entity expansion; if the parser
			// rejects the feature, parsing goes on without it.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e) { }
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
		    // If the download failed, result is still null and the StringReader throws, which the
		    // NullPointerException catch turns into a null document.
		    is.setCharacterStream(new StringReader(result));
	        doc = db.parse(is);     
		}
		catch (ParserConfigurationException e) { }
		catch (SAXException e) { }
		catch (IOException e) { }	
		catch (NullPointerException e) { }
	    if (doc != null) Log.d("com.norvonia.prono","abrirXMLRemoto: Documento XML creado!");
		// Returns null on any network or parse failure; callers must treat null as "no data".
		return doc;
	}

	
	// Función invocada para obtener el XML en un hilo del navegador (que no es Main).
	@Override
	protected Document doInBackground(Void... params) {
		Document doc = null;
		try {
			// Intenta obtener el XML
			doc = abrirXMLRemoto(url);
		} catch (Exception e) {
			Log.d("com.norvonia.pron...","Error: no se obtuvo un XML: " + e.getMessage());
			e.printStackTrace();
		}
		return doc;
	}
	
	// Al finalizar la función anterior cargará la lista de alertas y avisará al widget.
	@Override
	protected void onPostExecute(Document result) {
		super.onPostExecute(result);
		// Borraremos la actual lista de alertas.
		service.listItemList.clear();
		Log.d("com.norvonia.prono..","iniciando obtenerAlertas()");
		if (result != null) {
			// Contamos la cantidad de alertas
			NodeList nl = result.getElementsByTagName("alerta");
			try {
				for (int i=0;i<nl.getLength();i++) { // Iteración por cada alerta
					WidgetAlertaItem item = new WidgetAlertaItem();
					// Each alerta element must carry id, tipo, color, hora and provincias; at the first
					// one missing an attribute the reading stops and the widget shows the alerts read so far.
					item.id = nl.item(i).getAttributes().getNamedItem("id").getNodeValue();
					item.tipo = nl.item(i).getAttributes().getNamedItem("tipo").getNodeValue();
					item.color = nl.item(i).getAttributes().getNamedItem("color").getNodeValue();
					item.hora = nl.item(i).getAttributes().getNamedItem("hora").getNodeValue();
					item.provincias = nl.item(i).getAttributes().getNamedItem("provincias").getNodeValue();
					service.listItemList.add(item);
				}
			} catch (NullPointerException e) {
				Log.d("com.norvonia.prono..","Alerta incompleta en el XML");
			}
		}
		// Enviaremos un mensaje de vuelta al servicio, para avisar que terminamos.
		Intent widgetUpdateIntent = new Intent();
		widgetUpdateIntent.setAction("com.norvonia.pronosticoext.alertas_cargadas");
		widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId); // Aviso para un ID de widget esecrito.
		// Also on a failed download: the widget is redrawn (with an empty list) and the service stops.
		service.sendBroadcast(widgetUpdateIntent);
		// Lo forzamos a que se destruya (el servicio).
		service.stopSelf();
	}
	
}
