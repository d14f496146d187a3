/*
 * Runs in the background and, every ten minutes outside the user's quiet-hours window, looks up
 * the device's most precise last known location. It stores that location with a geocoded place
 * name in default preferences. It then checks remote XML feeds for lightning, featured items,
 * alerts, short-term warnings and hail around that point. Each round runs on the single thread of
 * a java.util.Timer: obtenerGeoUbicacion calls the five notificar methods in turn, each of which
 * fetches its feed through abrirXMLRemoto and posts a system notification through
 * mostrarNotificacion. bNotificando marks a round in progress and is cleared when the round ends
 * or throws a RuntimeException. Per-id boolean preferences remember which feed items were already
 * notified.
 */
package com.norvonia.pronosticoext;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Servicio extends Service {

    private static final String TAG = "Servicio";
    /**
     * 1*60*10*1000 = 600,000 ms, used as the timer period; the first run has delay 0, so a round
     * starts as soon as the task is scheduled.
     */
    private final int INTERVAL = 1*60*10*1000; // Cada 10 minutos
    /**
     * Created with the instance; its one background thread runs every round, so the blocking
     * network and geocoder calls below stay off the main thread.
     */
    private Timer timer = new Timer();
    /**
     * Set on the first start request so that later start requests to the same instance do not
     * schedule a second task on the timer.
     */
    private boolean bRunning;
    /**
     * True while a round is in progress; a tick that finds it set does nothing.
     */
    private boolean bNotificando;

    @Override
    public IBinder onBind(Intent intent) {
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
        // A second start request to a running instance skips scheduling and only returns the
        // superclass result.
        if(!bRunning) {
            bRunning = true;
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Verifica si está activado el servicio en modo silencio y sino arranca
                    if (!bNotificando && !modoSilencio()) {
                        Log.d(TAG, "El servicio arranca: obtenerGeoUbicacion()");
                        // Set before the round starts; obtenerGeoUbicacion clears it on both of
                        // its branches and the catch below clears it on failure.
                        bNotificando = true;
                        try {
                            // A SecurityException from the location calls, a NumberFormatException
                            // from a preference or feed value, or a missing attribute is a
                            // RuntimeException and ends the round here, skipping the remaining
                            // notificar calls until the next tick.
                            obtenerGeoUbicacion();
                        } catch (RuntimeException e) {
                            // Un error en esta vuelta (p. ej. un feed sin un atributo) no detiene el timer
                            Log.e(TAG, "obtenerGeoUbicacion", e);
                            bNotificando = false;
                        }
                    }
                }
            }, 0, INTERVAL);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /* Verifica si se cumple la condición del modo silencio. Caso contrario
     * devuelve FALSO */
    private Boolean modoSilencio() {
        // Preferences are read on every tick, so a change to the quiet-hours settings applies from
        // the next round without restarting the service.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Quiet hours are off unless notif_silenciar has been set to true.
        if(!prefs.getBoolean("notif_silenciar", false)) {
            return false;
        } else {
            // Hora local del día en ms, como los rangos
            Calendar cal = Calendar.getInstance();
            // Milliseconds since local midnight; for example, 03:30:15 gives
            // ((3*60+30)*60+15)*1000 = 12,615,000, which lies inside the default range of
            // 3,600,000 to 32,400,000.
            long now = ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND)) * 1000L;
            long rango1 = prefs.getLong("notif_rango_1", 1*60*60*1000); // 1 am
            long rango2 = prefs.getLong("notif_rango_2", 9*60*60*1000); // 9 am
            // Both bounds are exclusive, so exactly 01:00:00 is not silent; the window does not
            // wrap past midnight, so it can only match when rango1 is less than rango2.
            return (now > rango1 && now < rango2);
        }
    }

    /* Traducir coordenadas a dirección */
    private String getCompleteAddress(double latitud, double longitud) {
        // Returned unchanged whenever geocoding throws before one of the assignments below.
        String strAdd = getString(R.string.default_location);
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Blocking lookup that asks for at most one result.
            List<Address> addresses = geocoder.getFromLocation(latitud, longitud, 1);
            // An empty list passes this check; get(0) then throws IndexOutOfBoundsException, and
            // the catch returns the default label.
            if (addresses != null) {
                String ciudad = addresses.get(0).getLocality();
                String estado = addresses.get(0).getAdminArea();
                String pais = addresses.get(0).getCountryName();
                // Country names are compared case-insensitively with default_country, and a match
                // is left out of the label; a null country throws NullPointerException and yields
                // the default.
                if(pais.toLowerCase().equals(getString(R.string.default_country).toLowerCase())) {
                    // Locality can be null or the literal text "null"; in both cases only the
                    // admin area is used, for example "S, P" abroad instead of "C, S, P".
                    if(ciudad == null || ciudad.toLowerCase().equals("null")) {
                        strAdd = estado;
                    } else {
                        strAdd = ciudad+", "+estado;
                    }
                } else {
                    if(ciudad == null || ciudad.toLowerCase().equals("null")) {
                        strAdd = estado+", "+pais;
                    } else {
                        strAdd = ciudad+", "+estado+", "+pais;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is only printed, and the method still returns a usable label.
            e.printStackTrace();
        }
        return strAdd;
    }

    private void obtenerGeoUbicacion() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = null;

        // Elige la última ubicación conocida más precisa entre los proveedores activos
        List<String> providers = locationManager.getProviders(true);
        for (String p:providers) {
            Location l = locationManager.getLastKnownLocation(p);
            if(l!=null) {
                if(location==null) {
                    location = l;
                } else {
                    // getAccuracy is a radius in meters, so a smaller value is more precise; on a
                    // tie the provider listed first is kept.
                    if(l.getAccuracy()<location.getAccuracy()) {
                        location = l;
                    }

                }
            }
        }

        // Location stays null when no enabled provider has a cached fix, so no feed is queried in
        // that round.
        if(location!=null) {
            // Encontro ubicación, aunque sea muy poco precisa ejecuta la notificación
            Log.d(TAG, "obtenerGeoUbicacion: Ubicación encontrada. Notificando todo...");

            String currentLocation = getCompleteAddress(location.getLatitude(), location.getLongitude());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Each value is committed synchronously under location_0, lat_0 and lon_0, with
            // coordinates stored as decimal strings.
            prefs.edit().putString("location_0", currentLocation).commit();
            prefs.edit().putString("lat_0", Double.toString(location.getLatitude())).commit();
            prefs.edit().putString("lon_0", Double.toString(location.getLongitude())).commit();

            // The five checks run one after another on the timer thread, each with its own
            // blocking HTTP request; an exception in one skips the ones after it.
            notificarRayos(location.getLatitude(), location.getLongitude());
            notificarDestacados(location.getLatitude(), location.getLongitude());
            notificarAlertas(location.getLatitude(), location.getLongitude());
            notificarAvisos(location.getLatitude(), location.getLongitude());
            notificarGranizo(location.getLatitude(), location.getLongitude());
            bNotificando = false;

        } else {
            Log.d(TAG, "obtenerGeoUbicacion: No se encontraron ubicaciones. Cancelando todo");
            bNotificando = false;
        }
    }

    /* Pide un archivo XML remoto y lo devuelve como un Document */
    public Document abrirXMLRemoto(String direccion) {
        // Stays null on any network, charset or parse failure; every caller checks for null before
        // reading the document.
        Document doc = null;
        String xml = null;

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Sent as a POST with all parameters in the query string and no body.
            HttpPost httpPost = new HttpPost(direccion);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            // EntityUtils.toString uses the charset declared by the response, or ISO-8859-1 when
            // none is declared.
            xml = EntityUtils.toString(httpEntity);
            httpClient.getConnectionManager().shutdown(); // Cierra la conexión de este cliente
            // Encoding back to ISO-8859-1 restores the received bytes one to one, and new String
            // decodes them with the platform default charset (UTF-8 on Android). For example,
            // UTF-8 bytes C3 A9 first read as "Ã©" come back as "é".
            xml = new String(xml.getBytes("ISO-8859-1")); // Decodificar datos con acentos
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // No resolver entidades externas del documento remoto
        try {
            // These are SAX feature URIs; if they are rejected, parsing still goes ahead with the
            // parser's defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // El parser no admite estas opciones
        }
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // If the fetch failed, xml is null and the StringReader constructor throws
            // NullPointerException, which the last catch absorbs, leaving doc null.
            is.setCharacterStream(new StringReader(xml));
            // Malformed XML ends in SAXException, which is swallowed, so doc stays null.
            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        } catch (IOException e) {
        } catch (NullPointerException e) {
        }

        if(doc!=null) {
            Log.d(TAG, "abrirXMLRemoto: Documento XML creado!");
        }

        return doc;
    }

    public void notificarRayos(double latCentral, double lonCentral) {
        // Obtiene los rayos
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Lightning notifications are on unless rayos_notif has been set to false.
        if(prefs.getBoolean("rayos_notif", true)) {
            // Distance in km, stored as a string preference; a non-numeric value throws
            // NumberFormatException and ends the round.
            int maxDist = Integer.parseInt(prefs.getString("rayos_max_dist", getString(R.string.rayos_def_max_dist)));
            // The box extends maxDist/200 degrees on each side of the center; for example, maxDist
            // 100 gives latMin = lat + 0.5 and latMax = lat - 0.5.
            double latMin = latCentral + 0.5*((float)maxDist/100);
            double lonMin = lonCentral + 0.5*((float)maxDist/100);
            double latMax = latCentral - 0.5*((float)maxDist/100);
            double lonMax = lonCentral - 0.5*((float)maxDist/100);


            Document doc = abrirXMLRemoto("http://www.servicio-meteo.example/servicios/obtener-rayos.php?latMin="+latMin+"&lonMin="+lonMin+"&latMax="+latMax+"&lonMax="+lonMax);
            if(doc!=null) {
                // Starts at maxDist, so only strikes strictly closer than maxDist can lower it.
                float minDist = maxDist;
                NodeList nl = doc.getElementsByTagName("coordinates");
                for(int nElem=0; nElem<nl.getLength(); nElem++) {
                    // Each text is split on commas; element 0 is read as longitude and element 1
                    // as latitude, and any further value is ignored.
                    String[] val = nl.item(nElem).getTextContent().split(",");
                    double lat = Double.parseDouble(val[1]);
                    double lon = Double.parseDouble(val[0]);
                    float[] dist = new float[1];
                    // Writes the distance in meters between the strike and the center into
                    // dist[0].
                    Location.distanceBetween(lat, lon, latCentral, lonCentral, dist);
                    dist[0] = dist[0]/1000; // Metros en Kilometros
                    if(dist[0]<minDist) {
                        minDist = dist[0];
                    }
                }
                if(minDist<maxDist) {
                    // Rounds to the nearest 10 km with a floor of 1: 23.4 km gives round(2.34)*10
                    // = 20, and 4 km gives round(0.4) = 0, shown as 1. Uses notification id 0 and
                    // opens the radsat view.
                    mostrarNotificacion("Rayo a tierra detectado", "RadSat detectó rayos a menos de "+Math.max(1, Math.round(minDist/10)*10)+" km de tu ubicación.", "RadSat detectó rayos a tierra cerca tuyo", R.mipmap.ic_rayo, 0, "radsat");
                }
            }
        }
    }

    public void notificarAlertas(double latCentral, double lonCentral) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "0" turns alerts off and "1" fetches the feed without coordinates; any other value sends
        // the current position.
        String notifAlertas = prefs.getString("alertas_notif", "2"); // 2 por ubicación
        if(!notifAlertas.equals("0")) {
            Document doc;
            if(notifAlertas.equals("1")) { // 1 all-alerts
                doc = abrirXMLRemoto("http://www.servicio-meteo.example/servicios/obtener-alertas.php");
            } else {
                doc = abrirXMLRemoto("http://www.servicio-meteo.example/servicios/obtener-alertas.php?lat="+latCentral+"&lon="+lonCentral);
            }

            if(doc!=null) {
                NodeList nl = doc.getElementsByTagName("alerta");
                int cant = 0;
                int notificarIndice = -1;

                for(int nElem=0; nElem<nl.getLength(); nElem++) {
                    // Every alerta element needs an id attribute. The key alerta_notif_<id>
                    // defaults to true, which means the item has not been notified yet.
                    String item_id = nl.item(nElem).getAttributes().getNamedItem("id").getNodeValue();
                    if(prefs.getBoolean("alerta_notif_"+item_id, true)) { // Verifica si ya notificó
                        // Keeps the index of the last new element, which is used only when exactly
                        // one element is new.
                        notificarIndice = nElem;
                        cant++;
                        SharedPreferences.Editor editPrefs = prefs.edit();
                        // Marked as notified before anything is posted, so if the posting step
                        // throws, the item is not offered again.
                        editPrefs.putBoolean("alerta_notif_"+item_id, false);
                        editPrefs.commit();
                    }
                }
                if(notifAlertas.equals("1")) { // 1 all-alerts

                    // With two or more new items a count summary is shown; with exactly one, its
                    // tipo and hora attributes are shown; with none, nothing. Notification id 1
                    // makes a newer alert notification replace the previous one.
                    if(cant>1) {
                        mostrarNotificacion("Alertas vigentes", "Hay " + cant + " nuevas alertas meteorológicas.", cant+" alertas meteorológicas vigentes", R.mipmap.ic_alerta, 1, "alertas");
                    } else if(notificarIndice>-1) {

                        mostrarNotificacion("Alerta vigente", "Alerta por "+nl.item(notificarIndice).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase()+" ("+nl.item(notificarIndice).getAttributes().getNamedItem("hora").getNodeValue().toLowerCase()+" horas).", "Nueva alerta meteorológica vigente", R.mipmap.ic_alerta, 1, "alertas");
                    }
                } else { // 2 por ubicación
                    if(cant>1) {
                        mostrarNotificacion("Alertas vigentes", "Hay " + cant + " nuevas alertas meteorológicas para tu ubicación.", cant+" alertas meteorológicas para tu ubicación", R.mipmap.ic_alerta, 1, "alertas");
                    } else if(notificarIndice>-1) {
                        mostrarNotificacion("Alerta vigente", "Alerta por "+nl.item(notificarIndice).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase()+" ("+nl.item(notificarIndice).getAttributes().getNamedItem("hora").getNodeValue().toLowerCase()+" horas).", "Nueva alerta meteorológica para tu ubicación", R.mipmap.ic_alerta, 1, "alertas");
                    }
                }
            }
        }
    }

    public void notificarDestacados(double latCentral, double lonCentral) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the same three modes as alerts, read from its own destacados_notif key.
        String notifDestacados = prefs.getString("destacados_notif", "2"); // 2 por ubicación
        if(!notifDestacados.equals("0")) {
            Document doc;
            if(notifDestacados.equals("1")) { // 1 all-alerts
                doc = abrirXMLRemoto("http://www.servicio-meteo.example/servicios/obtener-destacados.php");
            } else {
                doc = abrirXMLRemoto("http://www.servicio-meteo.example/servicios/obtener-destacados.php?lat="+latCentral+"&lon="+lonCentral);
            }

            if(doc!=null) {
                NodeList nl = doc.getElementsByTagName("destacado");
                int cant = 0;
                int notificarIndice = -1;
                String notificarEncabezado = "";
                String notificarTitulo = "";

                for(int nElem=0; nElem<nl.getLength(); nElem++) {
                    String item_id = nl.item(nElem).getAttributes().getNamedItem("id").getNodeValue();
                    if(prefs.getBoolean("destacado_notif_"+item_id, true)) { // Verifica si ya notificó
                        notificarIndice = nElem;
                        // Only the encabezado and titulo of the last new item are kept, so several
                        // new items still produce a single notification without a count.
                        notificarEncabezado = nl.item(nElem).getAttributes().getNamedItem("encabezado").getNodeValue();
                        notificarTitulo = nl.item(nElem).getAttributes().getNamedItem("titulo").getNodeValue();
                        cant++;
                        SharedPreferences.Editor editPrefs = prefs.edit();
                        editPrefs.putBoolean("destacado_notif_"+item_id, false);
                        editPrefs.commit();
                    }
                }
                if(notificarIndice>-1) {
                    // Posted with notification id 4, using the same text as body and ticker and
                    // opening the alertas view.
                    mostrarNotificacion(notificarEncabezado, notificarTitulo, notificarTitulo, R.mipmap.ic_launcher, 4, "alertas");
                }
            }
        }
    }

    public void notificarAvisos(double latCentral, double lonCentral) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the alertas_notif key, so warnings follow the alerts mode setting.
        String notifAvisos = prefs.getString("alertas_notif", "2"); // 2 por ubicación
        if(!notifAvisos.equals("0")) {
            Document doc;
            if(notifAvisos.equals("1")) { // 1 all-alerts
                doc = abrirXMLRemoto("http://www.servicio-meteo.example/servicios/obtener-avisos.php");
            } else {
                doc = abrirXMLRemoto("http://www.servicio-meteo.example/servicios/obtener-avisos.php?lat="+latCentral+"&lon="+lonCentral);
            }

            if(doc!=null) {
                NodeList nl = doc.getElementsByTagName("aviso");
                int cant = 0;
                int notificarIndice = -1;

                for(int nElem=0; nElem<nl.getLength(); nElem++) {
                    String item_id = nl.item(nElem).getAttributes().getNamedItem("id").getNodeValue();
                    // The aviso_notif_ prefix keeps warning ids separate from alert and featured
                    // ids that share the same value.
                    if(prefs.getBoolean("aviso_notif_"+item_id, true)) { // Verifica si ya notificó
                        notificarIndice = nElem;
                        cant++;
                        SharedPreferences.Editor editPrefs = prefs.edit();
                        editPrefs.putBoolean("aviso_notif_"+item_id, false);
                        editPrefs.commit();
                    }
                }

                if(notifAvisos.equals("1")) { // 1 all-alerts

                    if(cant>1) {
                        // Warnings use notification id 2, so each new warning notification
                        // replaces the previous one.
                        mostrarNotificacion("Avisos a corto plazo", "Hay " + cant + " nuevos avisos a corto plazo.", cant+" avisos a corto plazo", R.mipmap.ic_alerta, 2, "alertas");
                    } else if(notificarIndice>-1) {

                        mostrarNotificacion("Aviso a corto plazo", "Aviso por "+nl.item(notificarIndice).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase()+".", "Nuevo aviso a corto plazo", R.mipmap.ic_alerta, 2, "alertas");
                    }
                } else { // 2 por ubicación
                    if(cant>1) {
                        mostrarNotificacion("Avisos a corto plazo", "Hay " + cant + " avisos a corto plazo para tu ubicación.", cant+" avisos a corto plazo para tu ubicación", R.mipmap.ic_alerta, 2, "alertas");
                    } else if(notificarIndice>-1) {
                        mostrarNotificacion("Aviso a corto plazo", "Aviso por "+nl.item(notificarIndice).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase()+".", "Nuevo aviso a corto plazo para tu ubicación", R.mipmap.ic_alerta, 2, "alertas");
                    }
                }
            }
        }
    }

    public void notificarGranizo(double latCentral, double lonCentral) {
        // Obtiene el granizo
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs.getBoolean("granizo_notif", true)) {
            // Same bounding-box scheme as lightning, but sized by granizo_max_dist.
            int maxDist = Integer.parseInt(prefs.getString("granizo_max_dist", getString(R.string.granizo_def_max_dist)));
            double latMin = latCentral + 0.5*((float)maxDist/100);
            double lonMin = lonCentral + 0.5*((float)maxDist/100);
            double latMax = latCentral - 0.5*((float)maxDist/100);
            double lonMax = lonCentral - 0.5*((float)maxDist/100);


            Document doc = abrirXMLRemoto("http://www.servicio-meteo.example/servicios/obtener-granizo.php?latMin="+latMin+"&lonMin="+lonMin+"&latMax="+latMax+"&lonMax="+lonMax);
            if(doc!=null) {
                float minDist = maxDist;
                NodeList nl = doc.getElementsByTagName("granizo");
                for(int nElem=0; nElem<nl.getLength(); nElem++) {
                    // Hail positions come from lat and lon attributes rather than from coordinate
                    // text; a missing attribute throws NullPointerException and ends the round.
                    double lat = Double.parseDouble(nl.item(nElem).getAttributes().getNamedItem("lat").getNodeValue());
                    double lon = Double.parseDouble(nl.item(nElem).getAttributes().getNamedItem("lon").getNodeValue());
                    float[] dist = new float[1];
                    Location.distanceBetween(lat, lon, latCentral, lonCentral, dist);
                    dist[0] = dist[0]/1000; // Metros en Kilometros
                    if(dist[0]<minDist) {
                        minDist = dist[0];
                    }
                }
                if(minDist<maxDist) {
                    // Uses the same 10 km rounding as lightning, notification id 3 and the radsat
                    // view.
                    mostrarNotificacion("Posibilidad de granizo", "RadSat detectó posible granizo a menos de "+Math.max(1, Math.round(minDist/10)*10)+" km de tu ubicación.", "RadSat detectó posible granizo cerca tuyo", R.mipmap.ic_granizo, 3, "radsat");
                }
            }
        }
    }


    /**
     * id is both the notification id, so a later call with the same id replaces the shown
     * notification, and the basis of the PendingIntent request code.
     */
    public void mostrarNotificacion(String titulo, String cuerpo, String texto, int icono, int id, String ver) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(titulo);
        mBuilder.setContentText(cuerpo);
        mBuilder.setTicker(texto);
        mBuilder.setSmallIcon(icono);
        // Tapping the notification removes it.
        mBuilder.setAutoCancel(true);
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("ver", ver); // Extra: alertas o radsat
        // Código de petición = -1 - id: cada notificación conserva su propio "ver" y ninguna pisa el de un widget (ids positivos)
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, -1 - id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, mBuilder.build());
    }

    @Override
    public void onDestroy() {
        if (timer != null){
            // Cancelling removes the scheduled task; a round already running still completes, and
            // this timer cannot be scheduled again.
            timer.cancel();
        }
        super.onDestroy();
    }

}
