/*
 * Runs a background polling loop that, every fifteen minutes, fetches an XML feed of soundings,
 * posts a notification for new ones that meet the user's conditions, and then refreshes the saved
 * location. A single Timer drives each pass. onStartCommand schedules it once, and the task skips
 * passes during the configured quiet hours or while a previous pass is still flagged.
 * notificarTodo reads the coordinates from default shared preferences and hands them to
 * notificarSondeos, which calls abrirXMLRemoto and mostrarNotificacion. actualizarGeoUbicacion
 * then writes new coordinates and a place label back to the same preferences, so each pass uses
 * the coordinates saved by the pass before it.
 */
package com.norvonia.sondeos;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/* Servicio
Este servicio verifica el geolocalizado y la aparición de nuevos sondeos para notificarlo al
usuario.
 */

public class Servicio extends Service {
    private static final String TAG = "Servicio";
    /**
     * Period passed to scheduleAtFixedRate in milliseconds: 15 × 60 × 1000 = 900000.
     */
    private final int INTERVAL = 900000; // Intervalo entre búsqueda de sondeos (ms): 15 minutos
    /**
     * One Timer means every pass runs one after another on its single background thread.
     */
    private Timer timer = new Timer();
    /**
     * Set by the first onStartCommand so that repeated start requests don't schedule a second task
     * on the same timer.
     */
    private boolean bRunning;
    /**
     * True while notificarTodo runs; a tick that finds it set does nothing, and notificarTodo
     * clears it even after a failure because its exceptions are swallowed.
     */
    private boolean bNotificando;

    @Override
    public IBinder onBind(Intent intent) {
        // Devolviendo null, no se permite a actividades conectarse al servicio
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bRunning = false;
        bNotificando = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!bRunning) {
            bRunning = true;
            // A delay of 0 makes the first pass run at once, then every INTERVAL after that.
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    if (!bNotificando && !modoSilencio()) {
                        // |modoSilencio| no está activado
                        Log.d(TAG, "El servicio arranca: obtenerGeoUbicacion()");
                        bNotificando = true;
                        // Notification uses the lat_0/lon_0 already stored, so it must run before
                        // actualizarGeoUbicacion overwrites them for the next pass.
                        notificarTodo();
                        actualizarGeoUbicacion();
                    }
                }
            }, 0, INTERVAL);
        }
        // Returns the base Service's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads notif_silenciar and, only when it is on, compares the current local time of day with
     * the notif_rango_1 and notif_rango_2 bounds, both in milliseconds since midnight, with
     * defaults of 01:00 and 09:00.
     */
    private Boolean modoSilencio() {
        /* Devuelve true si |modoSilencio| está activado y el tiempo actual está en el rango de
        tiempo estipulado
         */
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean silencio = setting.getBoolean("notif_silenciar", false);
        if (!silencio) return false;
        /* Si |silencio| no es true, no existe el rango de tiempo y no afectará a
        notificaciones
        */
        // Hora local del día en ms, como los rangos
        Calendar cal = Calendar.getInstance();
        // At 02:30:00 this gives (2·60+30)·60+0 = 9000 s, or 9000000 ms, which lies strictly
        // between the defaults 3600000 and 32400000, so the pass is silenced; exactly 01:00:00 is
        // not silenced because both ends are excluded.
        long horaActual = ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND)) * 1000L;
        long tiempoInicio = setting.getLong("notif_rango_1", (long) 1 * 60 * 60 * 1000);
        long tiempoFin = setting.getLong("notif_rango_2", (long) 9 * 60 * 60 * 1000);
        return (horaActual > tiempoInicio && horaActual < tiempoFin);
    }

    /**
     * Builds a place label from the first reverse-geocoding result: the country is dropped when it
     * matches the default_country string, ignoring case, and the city is dropped when the geocoder
     * gives none or the text "null". Any failure, including an I/O error, an empty result list or
     * a missing country, leaves the default_location string.
     */
    private String getCompleteAddress(double latitude, double longitude) {
        String strAdd = getString(R.string.default_location);
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Ciudad, Estado, País usando geocodificación inversa
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null) {
                String city = addresses.get(0).getLocality();
                String state = addresses.get(0).getAdminArea();
                String country = addresses.get(0).getCountryName();
                // A result with city "A" and state "B" in the default country gives "A, B"; in
                // another country it gives "A, B, Country".
                if (country.toLowerCase().equals(getString(R.string.default_country).toLowerCase())) {
                    if (city == null || city.toLowerCase().equals("null")) {
                        strAdd = state;
                    } else {
                        strAdd = city + ", " + state;
                    }
                } else {
                    if (city == null || city.toLowerCase().equals("null")) {
                        strAdd = state + ", " + country;
                    } else {
                        strAdd = city + ", " + state + ", " + country;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(); // getFromLocation() puede fallar con errores de entrada/salida
        }
        return strAdd;
    }

    /**
     * Passes the stored coordinates (empty strings if none was ever saved) to notificarSondeos,
     * then clears bNotificando so the next tick can start a new pass.
     */
    private void notificarTodo() {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
        String fLat = setting.getString("lat_0", "");
        String fLon = setting.getString("lon_0", "");

        try {
            notificarSondeos(fLat, fLon);
        } catch (Exception e) {
            // Evitar excepciones
            // Nada.
        }
        bNotificando = false;
    }

    /**
     * Picks the last known fix with the smallest accuracy radius among enabled providers, without
     * requesting a new fix. It stores that fix's place label and coordinates under location_0,
     * lat_0 and lon_0, which the next pass and the widget read. Nothing is written when no
     * provider has a fix, and any exception, such as a missing location permission, is swallowed.
     */
    private void actualizarGeoUbicacion() {
        try {
            LocationManager locman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location mejorLoc = null;
            List<String> proveedores = locman.getProviders(true);
            for (String proveedor : proveedores) {
                Location loc = locman.getLastKnownLocation(proveedor);
                if (loc != null && (mejorLoc == null || loc.getAccuracy() < mejorLoc.getAccuracy())) {
                    // Quedarse con la ubicación más precisa entre los distintos proveedores
                    mejorLoc = loc;
                }
            }
            if (mejorLoc != null) {
                // Sólo serán usadas las ubicaciones disponibles. Actualizar ubicación...
                Log.d(TAG, "actualizarGeoUbicacion: Ubicación encontrada. Actualizando...");
                String loc = getCompleteAddress(mejorLoc.getLatitude(), mejorLoc.getLongitude());
                SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
                setting.edit().putString("location_0", loc).commit();
                // Coordinates are stored as Double.toString text, which notificarSondeos parses
                // back with Double.parseDouble.
                setting.edit().putString("lat_0", Double.toString(mejorLoc.getLatitude())).commit();
                setting.edit().putString("lon_0", Double.toString(mejorLoc.getLongitude())).commit();
            } else {
                Log.d(TAG, "obtenerGeoUbicacion: No se encontraron ubicaciones");
            }
        } catch (Exception e) {
            // Evitar excepcciones
            // Nada.
        }
    }

    /**
     * POSTs to the URL, reads the whole body as text and parses it into a DOM, returning null when
     * either the request or the parse fails.
     */
    public Document abrirXMLRemoto(String url) {
        Document doc = null;
        String response = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            HttpResponse httpResponse = httpclient.execute(httppost);
            HttpEntity httpEntity = httpResponse.getEntity();
            response = EntityUtils.toString(httpEntity);
            httpclient.getConnectionManager().shutdown(); // Cierra la conexión de este cliente
            // EntityUtils decodes as ISO-8859-1 when the response names no charset, so taking the
            // bytes back in that charset restores the raw bytes, and the String constructor
            // decodes them again with the platform default charset.
            response = new String(response.getBytes("ISO-8859-1")); // Decodificar datos con acentos
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // No procesar DOCTYPE ni entidades externas del XML recibido
        dbf.setExpandEntityReferences(false);
        try {
            // If the parser rejects this feature, the exception is ignored and parsing goes on
            // with only entity expansion turned off.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // El analizador no admite la opción
        }
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // If the request failed, response is still null and StringReader throws
            // NullPointerException, which the catch below turns into a null result.
            is.setCharacterStream(new StringReader(response));
            doc = db.parse(is);
        } catch (ParserConfigurationException | SAXException | IOException | NullPointerException e) {
            return doc;
        }

        if (doc != null) {
            Log.d(TAG, "abrirXMLRemoto: Documento XML creado!");
        }
        return doc;
    }

    /**
     * Chooses the feed by the sondeos_notif mode, then walks every sondeo element. It counts how
     * many show instability or threat, notifies those that pass the sondeos_condicion rule, and
     * marks each notified id so it is not announced again. Several matches produce one summary
     * notification; a single match produces a detailed one.
     */
    public void notificarSondeos(String fLat, String fLon) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
        // Comprobar si la notificación de sondeos está desactivada (0) o activada (1, 2)
        String config = setting.getString("sondeos_notif", "2");
        if (config.equals("0")) return;
        // Si |config| es 2, se necesita el geolocalizado
        else if (config.equals("2")) {
            if (fLat.equals("") || fLon.equals("")) return;
        }
        double lat = 0;
        double lon = 0;
        // Comprobar si |fLat| y |fLon| son números válidos (el feed general, 1, no los usa)
        try {
            lat = Double.parseDouble(fLat);
            lon = Double.parseDouble(fLon);
        } catch (Exception e) {
            // A parse failure ends the pass except in mode 1, where the coordinates are not used;
            // any mode other than 0, 1 or 2 also needs valid numbers, and an empty string fails to
            // parse.
            if (!config.equals("1")) return;
        }
        try {
            // Comprobar la condición de notificación de sondeos
            String configC = setting.getString("sondeos_condicion", "2");
            Document docS;
            // Abrir el documento XML. Si |config| es 1, no usará el geolocalizado
            if (config.equals("1")) {
                // Publicado en el feed general de los sondeos
                docS = abrirXMLRemoto("http://www.servicio-meteo.example/servicios/obtener-sondeos-xml.php");
            } else {
                // Publicado en el feed cercano a un geolocalizado
                docS = abrirXMLRemoto("http://www.servicio-meteo.example/servicios/obtener-sondeos-xml.php?lat=" + lat + "&lon=" + lon);
            }
            if (docS != null) {
                // Se tiene el documento con sondeos más actuales
                NodeList nl;
                nl = docS.getElementsByTagName("sondeo");
                int cantidad = 0;
                int indice = -1;
                int conRiesgo = 0;
                int conInstabilidad = 0;
                for (int i = 0; i < nl.getLength(); i++) {
                    // A missing attribute makes getNamedItem return null, and the resulting
                    // exception ends the whole pass in the outer catch; soundings already marked
                    // in this pass stay marked.
                    String sondeo = nl.item(i).getAttributes().getNamedItem("id").getNodeValue();
                    // Ids are notifiable by default; once notified, the key is set to false, and
                    // no code here sets it back to true.
                    Boolean notificar = setting.getBoolean("sondeo_notif_" + sondeo, true);
                    // Notificar sólo si está activada la notificación de este sondeo
                    if (notificar) {
                        // Verificar si se cumple con la condición
                        String amenaza = nl.item(i).getAttributes().getNamedItem("amenaza").getNodeValue();
                        String mucape = nl.item(i).getAttributes().getNamedItem("mucape").getNodeValue();
                        String granizo = nl.item(i).getAttributes().getNamedItem("granizo").getNodeValue();
                        String superceldas = nl.item(i).getAttributes().getNamedItem("superceldas").getNodeValue();
                        String tornados = nl.item(i).getAttributes().getNamedItem("tornados").getNodeValue();
                        // ¿Se cumple con la condición de inestab. y amenaza?
                        Boolean esta_instable = !(mucape.equals("0") || mucape.equals("-0") || mucape.equals("nan"));
                        Boolean en_amenaza = !amenaza.equals("NINGUNA") || !(granizo.equals("0") || granizo.equals("-0") || granizo.equals("nan")) ||
                                !(superceldas.equals("0") || superceldas.equals("-0") || superceldas.equals("nan")) ||
                                !(tornados.equals("0") || tornados.equals("-0") || tornados.equals("nan"));
                        // Both counters include every enabled sounding, even those the condition
                        // then skips, and they decide the wording below.
                        if (esta_instable) conInstabilidad++;
                        if (en_amenaza) conRiesgo++;
                        if (configC.equals("1") && !en_amenaza) {
                            // Si la condición es notificar sólo con amenaza de severa y no está en
                            // amenaza, no se cumple
                            continue;
                        }
                        if (configC.equals("2") && !en_amenaza && !esta_instable) {
                            // Si la condición es amenaza o instabilidad y no se cumple
                            // con ambas, no se dará notificación
                            continue;
                        }
                        // indice keeps the last matching position, which is used only when exactly
                        // one sounding matched.
                        indice = i;
                        ++cantidad;
                        // Marcar el sondeo como notificado
                        SharedPreferences.Editor editPrefs = setting.edit();
                        editPrefs.putBoolean("sondeo_notif_" + sondeo, false);
                        editPrefs.commit();
                    }
                }
                // Every notification uses id 1, so a newer one replaces the older one on screen.
                if (cantidad > 1) {
                    // Se encontraron varios sondeos para notificar
                    if (conRiesgo > 0) {
                        mostrarNotificacion("Nuevos sondeos con riesgo", "Hay " + cantidad + " sondeos, " + conRiesgo + " con riesgo.",
                                cantidad + " sondeos, " + conRiesgo + " con riesgo", R.mipmap.ic_sondeo, 1, "sondeos");
                    } else if (conInstabilidad > 0) {
                        mostrarNotificacion("Nuevos sondeos con inestabilidad", "Hay " + cantidad + " sondeos, " + conInstabilidad + " con inestabilidad.",
                                cantidad + " sondeos, " + conInstabilidad + " con inestabilidad", R.mipmap.ic_sondeo, 1, "sondeos");
                    } else {
                        mostrarNotificacion("Nuevos sondeos", "Hay " + cantidad + " nuevos sondeos publicados.", cantidad + " sondeos publicados", R.mipmap.ic_sondeo, 1, "sondeos");
                    }
                } else if (indice > -1){
                    // Notificar con un solo mensaje
                    if (conRiesgo > 0) {
                        // The detail follows a fixed priority: named threat, then tornados,
                        // superceldas and granizo; if the chosen entry has none of these, no
                        // notification is shown.
                        if (!nl.item(indice).getAttributes().getNamedItem("amenaza").getNodeValue().equals("NINGUNA")) {
                            mostrarNotificacion("Nuevo sondeo con vigilancia", "Sondeo de " + nl.item(indice).getAttributes().getNamedItem("descripcion").getNodeValue() +
                                    ": " + nl.item(indice).getAttributes().getNamedItem("amenaza").getNodeValue() + ".", "Nuevo sondeo con vigilancia publicado", R.mipmap.ic_sondeo, 1, "sondeos");
                        } else {
                            if (!(nl.item(indice).getAttributes().getNamedItem("tornados").getNodeValue().equals("0") || nl.item(indice).getAttributes().getNamedItem("tornados").getNodeValue().equals("-0")
                                    || nl.item(indice).getAttributes().getNamedItem("tornados").getNodeValue().equals("nan"))) {
                                mostrarNotificacion("Nuevo sondeo con riesgo", "Sondeo de " + nl.item(indice).getAttributes().getNamedItem("descripcion").getNodeValue() +
                                                ": " + nl.item(indice).getAttributes().getNamedItem("tornados").getNodeValue() + " de tornados.", "Nuevo sondeo con riesgo de tornados publicado",
                                        R.mipmap.ic_sondeo, 1, "sondeos");
                            } else if (!(nl.item(indice).getAttributes().getNamedItem("superceldas").getNodeValue().equals("0") ||
                                    nl.item(indice).getAttributes().getNamedItem("superceldas").getNodeValue().equals("-0") || nl.item(indice).getAttributes().getNamedItem("superceldas").getNodeValue().equals("nan"))) {
                                mostrarNotificacion("Nuevo sondeo con riesgo", "Sondeo de " + nl.item(indice).getAttributes().getNamedItem("descripcion").getNodeValue() +
                                                ": " + nl.item(indice).getAttributes().getNamedItem("superceldas").getNodeValue() + " de superceldas.", "Nuevo sondeo con riesgo de superceldas publicado",
                                        R.mipmap.ic_sondeo, 1, "sondeos");
                            } else if (!(nl.item(indice).getAttributes().getNamedItem("granizo").getNodeValue().equals("0") || nl.item(indice).getAttributes().getNamedItem("granizo").getNodeValue().equals("-0")
                                    || nl.item(indice).getAttributes().getNamedItem("granizo").getNodeValue().equals("nan"))) {
                                mostrarNotificacion("Nuevo sondeo con riesgo", "Sondeo de " + nl.item(indice).getAttributes().getNamedItem("descripcion").getNodeValue() +
                                                ": " + nl.item(indice).getAttributes().getNamedItem("granizo").getNodeValue() + " de granizo.", "Nuevo sondeo con riesgo de granizo publicado",
                                        R.mipmap.ic_sondeo, 1, "sondeos");
                            }
                        }
                    } else if (conInstabilidad > 0) {
                        mostrarNotificacion("Nuevo sondeo con inestabilidad", "Sondeo de " + nl.item(indice).getAttributes().getNamedItem("descripcion").getNodeValue() +
                                ": " + nl.item(indice).getAttributes().getNamedItem("mucape").getNodeValue() + " J/Kg de MUCAPE.", "Nuevo sondeo con inestabilidad publicado", R.mipmap.ic_sondeo, 1, "sondeos");
                    } else {
                        mostrarNotificacion("Nuevo sondeo", "Sondeo de " + nl.item(indice).getAttributes().getNamedItem("descripcion").getNodeValue() + " publicado.",
                                "Nuevo sondeo publicado", R.mipmap.ic_sondeo, 1, "sondeos");
                    }
                }
            }
        } catch (Exception e) {
            // Evitar excepciones
            // Nada.
        }
    }

    /**
     * Builds an auto-cancelling notification with the default sound whose tap opens MainActivity
     * with the extra "ver". Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
     * replaces its extras on each call.
     */
    public void mostrarNotificacion(String titulo, String contenido, String aviso, int icono, int id, String ver) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(titulo);
        mBuilder.setContentText(contenido);
        mBuilder.setTicker(aviso);
        mBuilder.setSmallIcon(icono);
        mBuilder.setAutoCancel(true);
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("ver", ver);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, mBuilder.build());
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the timer so no new pass starts after the service is destroyed; a pass
        // already running finishes.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
}
