/*
 * Shows a weather forecast page in a WebView for one place, picked from an action-bar spinner, and
 * sends the page's links to dedicated screens. When launched with a "ver" extra, onCreate first
 * forwards to the radar or alerts screen. It then starts a service and fills the spinner, either
 * from the device position (geocoded into a label and written to preferences) or from the saved
 * preference. Filling the spinner triggers its selection callback, which loads the forecast URL
 * built from mLocation, mLat and mLon. Opening the options screen sets mActualizar, so onResume
 * rebuilds the spinner and reloads the page.
 */
package com.norvonia.pronosticoext;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Current place label and its coordinates, kept as strings; every forecast URL and every extra
     * passed to the child screens is built from these three.
     */
    private String mLocation = "";
    private String mLat = "";
    private String mLon = "";
    /**
     * Loading dialog; it is set back to null once dismissed so that the next spinner selection
     * knows to show a new one.
     */
    private ProgressDialog pd = null;
    /**
     * Last spinner position whose page was loaded; starting at -1 makes the first selection, at
     * position 0, differ and load the page.
     */
    private int mSpinnerItem = -1;
    /**
     * Set when the options screen is opened; onResume reloads only while it is true and then
     * clears it.
     */
    private Boolean mActualizar = false;
    /**
     * At most one listener is kept registered: obtenerGeoUbicacion removes the previous one before
     * creating another, and onDestroy removes the last.
     */
    private LocationListener locationListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (pd == null) {
            // Indeterminate and cancelable, so back dismisses it; otherwise it stays open until
            // onPageFinished runs.
            pd = ProgressDialog.show(this, "", "Cargando...", true);
            pd.setCancelable(true);
        }

        // -- PARA Radar y Satelite
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String ver = getIntent().getStringExtra("ver");

            // These branches read the stored values straight from preferences, before
            // agregarUbicaciones capitalizes the label, so the forwarded location keeps its stored
            // case.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            mLocation = prefs.getString("location_0","");
            mLat = prefs.getString("lat_0","");
            mLon = prefs.getString("lon_0","");

            if (ver.equals("radsat")) {
                String packageName = "com.norvonia.radar";
                // When the external radar app is installed, its launch intent opens it with no
                // extras; only the in-app fallback receives the place and coordinates.
                Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
                if (i == null) {
                    i = new Intent(this, RadSatActivity.class);
                    i.putExtra("location", mLocation);
                    i.putExtra("lat", mLat);
                    i.putExtra("lon", mLon);
                }
                startActivity(i);
            }

            // -- PARA Alertas
            if (ver.equals("alertas")) {
                Intent i = new Intent(this, AlertasActivity.class);
                // The id is forwarded only when present, and NavegadorActivity appends it to the
                // alerts URL only in that case.
                if (getIntent().getStringExtra("id") != null)
                    i.putExtra("id", getIntent().getStringExtra("id"));
                i.putExtra("location", mLocation);
                i.putExtra("lat", mLat);
                i.putExtra("lon", mLon);
                startActivity(i);
            }
        }

        // -- ARRANCAR SERVICIO
        Intent serv = new Intent(this, Servicio.class);
        // Started on every creation, whichever branch above ran; the rest of onCreate still builds
        // the forecast screen underneath any forwarded screen.
        startService(serv);

        // -- CONFIGURAR APPBAR
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_view_location);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(R.mipmap.ic_actionbar);

        final Spinner spinnerLocation = (Spinner) findViewById(R.id.spinnerLocation);
        final Activity activity = this;

        // Installed before the spinner gets an adapter below, so the first selection made when the
        // list is filled reaches this callback and loads the page.
        spinnerLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Reselecting the current position does nothing; this is what keeps the reset
                // through setSelection(mSpinnerItem) below from reloading the page or reopening
                // the options.
                if (MainActivity.this.mSpinnerItem != position) {
                    // - Evitar muestra de ventana cuando se ejecuta en primera carga
                    if (spinnerLocation.getSelectedItem().toString().equals(getString(R.string.manage_locations))) {
                        // The manage item is never left selected: the spinner goes back to the
                        // last loaded position and the location options open instead.
                        spinnerLocation.setSelection(MainActivity.this.mSpinnerItem);
                        mostrarOpcionesLocalidad();
                    } else {
                        if (pd == null) {
                            pd = ProgressDialog.show(activity, "", "Cargando...", true);
                            pd.setCancelable(true);
                        }

                        WebView wv_main = (WebView) findViewById(R.id.wvMain);

                        // The visible label, already capitalized by agregarUbicaciones, becomes
                        // the loc parameter, so a saved "san carlos de bariloche" is sent as
                        // loc=San Carlos De Bariloche; lat and lon keep the values stored
                        // alongside it.
                        MainActivity.this.mLocation = spinnerLocation.getSelectedItem().toString();

                        // WebView -----------------------------------------------------------------
                        wv_main.loadUrl(getString(R.string.base_url) + "pronostico.aspx?loc=" + MainActivity.this.mLocation + "&lat=" + MainActivity.this.mLat + "&lon=" + MainActivity.this.mLon);

                        MainActivity.this.mSpinnerItem = position;
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // --------------------------------------------------
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so with no stored preference the device position is tried first.
        Boolean followMyLocation = prefs.getBoolean("follow_location",true);
        if (followMyLocation) {
            obtenerGeoUbicacion();
        } else {
            agregarUbicaciones();
        }

        // INFO: Ajustar WebView
        // -- CONFIGURAR WEBVIEW
        final WebView wv_main = (WebView) findViewById(R.id.wvMain);
        // The cache is disabled and cleared so that each load fetches the current forecast instead
        // of a stored copy.
        wv_main.getSettings().setAppCacheEnabled(false);
        wv_main.clearCache(true);
        wv_main.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv_main.getSettings().setJavaScriptEnabled(true);
        wv_main.getSettings().setPluginState(WebSettings.PluginState.ON);
        wv_main.setVerticalScrollBarEnabled(true);
        wv_main.setHorizontalScrollBarEnabled(false);

        // -- MANEJAR LOGS DE JS
        wv_main.setWebChromeClient(new WebChromeClient() {
            // Returning true marks page console messages as handled, so they are not passed on to
            // the default logging.
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return true;
            }
        });

        // -- PARA MANEJAR LA NAVEGACION
        wv_main.setWebViewClient(new WebViewClient() {

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The failed load is stopped and replaced by a local HTML message; when that page
                // finishes, onPageFinished closes the loading dialog.
                view.stopLoading();
                Toast.makeText(view.getContext(), "Error de conexión", Toast.LENGTH_LONG).show();
                view.loadData("<br /><br /><center><b>Ha ocurrido un problema al conectar con PronosticoExtendido.net.</b><br />Verifica tu conectividad con Internet.</center>", "text/html", "utf-8");
            }

            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page; the null check keeps later pages from touching a
                // dialog that is already closed.
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                    pd = null;
                }
            }

            // Returning false lets the WebView load the URL itself; returning true cancels it
            // there and starts the matching screen instead. Matching is by substring in the order
            // below, so the first page name found in the URL wins.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean res;
                // localidad.aspx se carga dentro del propio WebView
                if (url.contains("localidad.aspx")) {
                    res = false;
                } else {
                    res = true;
                    // - Mostrar pronmostico por hora
                    if (url.contains("por-hora.aspx")) {
                        // Ir a PorHoraActivity (con datos de 'location')
                        Intent intent = new Intent(activity, PorHoraActivity.class);
                        // The link's own query string is dropped; the target screen rebuilds loc,
                        // lat and lon from these extras.
                        intent.putExtra("location", mLocation);
                        intent.putExtra("lat", mLat);
                        intent.putExtra("lon", mLon);
                        startActivity(intent);
                    } else if (url.contains("15-dias.aspx")) {
                        Intent intent = new Intent(activity, PronoDiasActivity.class);
                        intent.putExtra("location", mLocation);
                        intent.putExtra("lat", mLat);
                        intent.putExtra("lon", mLon);
                        startActivity(intent);
                    } else if (url.contains("alertas.aspx")) {
                        Intent intent = new Intent(activity, AlertasActivity.class);
                        intent.putExtra("location", mLocation);
                        intent.putExtra("lat", mLat);
                        intent.putExtra("lon", mLon);
                        startActivity(intent);
                    } else if (url.contains("radsat.aspx")) {
                        String packageName = "com.norvonia.radar";
                        Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
                        if (i == null) {
                            i = new Intent(activity, RadSatActivity.class);
                            i.putExtra("location", mLocation);
                            i.putExtra("lat", mLat);
                            i.putExtra("lon", mLon);
                        }
                        startActivity(i);
                    } else if (url.contains("opciones.aspx")) {
                        // Opens the full options screen; mostrarOpciones also sets mActualizar, so
                        // the forecast reloads on return.
                        mostrarOpciones();
                    } else {
                        // - Usar app interna ---------
                        Intent intent = new Intent(activity, NavegadorActivity.class);
                        // The marker joins an existing query string with "&".
                        intent.putExtra("url", url + (url.contains("?") ? "&" : "?") + "fuente=android_app");
                        startActivity(intent);
                    }
                }

                return res;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // True only after returning from an options screen that this activity opened; any other
        // resume leaves the page as it is.
        if (mActualizar) {
            final Spinner spinnerLocation = (Spinner) findViewById(R.id.spinnerLocation);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Boolean followMyLocation = prefs.getBoolean("follow_location",true);
            // The follow setting is read again because the options screen may have changed it.
            if (followMyLocation) {
                obtenerGeoUbicacion();
            } else {
                agregarUbicaciones();
            }

            final WebView wv_main = (WebView) findViewById(R.id.wvMain);

            // After the rebuild, position 0 holds the saved label, and that position may equal
            // mSpinnerItem, in which case the spinner callback skips it; so the page is loaded
            // here directly.
            this.mLocation = spinnerLocation.getSelectedItem().toString();

            // WebView -----------------------------------------------------------------
            wv_main.loadUrl(getString(R.string.base_url) + "pronostico.aspx?loc=" + this.mLocation + "&lat=" + this.mLat + "&lon=" + this.mLon);

            this.mActualizar = false;
        }
    }

    @Override
    protected void onDestroy() {
        // El localizador de ubicaciones se quita con la actividad
        if (locationListener != null)
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
    }

    // ---MOSTRAR OPCIONES-----------
    private void mostrarOpciones() {
        Intent i = new Intent(this, PrefsActivity.class);
        startActivity(i);

        this.mActualizar = true;
    }

    private void mostrarOpcionesLocalidad() {
        Intent i = new Intent(this, PrefsActivity.class);
        // Limits PrefsActivity to the location fragment, the only name its isValidFragment
        // accepts; without this extra both preference files are shown.
        i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName());
        startActivity(i);

        this.mActualizar = true;
    }
    // ---------------------

    // ---AGREGAR UBICACIONES-----------------
    @SuppressWarnings("ConstantConditions")
    private void agregarUbicaciones() {
        // Built fresh on each call; the spinner gets a new adapter, so earlier entries are
        // replaced rather than added to.
        List<String> locations = new ArrayList<String>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String loc = prefs.getString("location_0","");
        String lat = prefs.getString("lat_0", "");
        String lon = prefs.getString("lon_0", "");

        // - Capitalizar la primera letra de cada palabra
        StringBuilder b = new StringBuilder(loc);
        // An empty saved label adds no place entry and leaves mLocation, mLat and mLon unchanged.
        if (!"".equals(loc)) {
            int i = 0;
            do {
                // Uppercases the character at i, then moves i just past the next space. An indexOf
                // result of -1 makes i zero and ends the loop, and the length check stops a
                // trailing space from indexing past the end. For "san carlos de bariloche", i goes
                // 0, 4, 11, 14, then 0. Only first letters change; the other letters keep their
                // case.
                b.replace(i, i + 1, b.substring(i, i + 1).toUpperCase());
                i =  b.indexOf(" ", i) + 1;
            } while (i > 0 && i < b.length());

            locations.add(b.toString());

            this.mLocation = b.toString();
            this.mLat = lat;
            this.mLon = lon;
        }

        // - Agregar item: 'Administrar localidades'
        locations.add(getString(R.string.manage_locations));

        Spinner spinnerLocation = (Spinner) findViewById(R.id.spinnerLocation);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.actionbar_spinner_item, locations);
        spinnerLocation.setAdapter(adapter);

        // A single entry means only the manage item is present, so the options screen opens to let
        // a place be set.
        if (locations.size() == 1) {
            mostrarOpciones();
        }
    }
    // ---------------------------------------

    // ---OBTENER GEOLOCALIZACION-----------
    private void actualizarGeoUbicacion(Location location) {
        // A null position changes nothing.
        if (location != null) {
            String add = getCompleteAddress(location.getLatitude(), location.getLongitude());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Preferences are written before agregarUbicaciones because it reads the label and
            // coordinates back from them; coordinates are stored as Double.toString text, e.g.
            // -31.4 becomes "-31.4".
            prefs.edit().putString("location_0", add).commit();
            prefs.edit().putString("lat_0", Double.toString(location.getLatitude())).commit();
            prefs.edit().putString("lon_0", Double.toString(location.getLongitude())).commit();

            agregarUbicaciones();
        }
    }

    private void obtenerGeoUbicacion() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // - Buscar la ubicacion mas precisa
        List<String> matchingProviders = locationManager.getProviders(true);
        Location mejorUbicacion = null;
        for (String provider : matchingProviders) {
            Location ubicacion = locationManager.getLastKnownLocation(provider);
            if (ubicacion != null) {
                // A lower accuracy value is a smaller error radius, so the position with the
                // smallest value is kept; providers with no last position are skipped.
                if (mejorUbicacion == null || ubicacion.getAccuracy() < mejorUbicacion.getAccuracy()) {
                    mejorUbicacion = ubicacion;
                }
            }
        }

        // With no position at all, a listener waits for one; a position found here is used at
        // once, and no listener is registered.
        if (mejorUbicacion == null) {
            // - Registrar localizador de cambio de ubicaciones (uno solo: el anterior se quita)
            if (locationListener != null) locationManager.removeUpdates(locationListener);
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location ubicacion) {
                    if (ubicacion != null) {
                        // - Obtener informacion del lugar mediante latitud y longitud
                        actualizarGeoUbicacion(ubicacion);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };

            // - Registrar localizador en todos los proveedores habilitados
            for (String provider : matchingProviders) {
                // Requests updates every 2 ms or after 1 m of movement. Until the activity is
                // destroyed, every fix rewrites preferences and rebuilds the spinner.
                locationManager.requestLocationUpdates(provider, 2, 1, locationListener);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // With nothing saved and no position, following is switched off, so later loads use
            // the saved place, and the options screen opens so that one can be entered.
            if (prefs.getString("location_0","").equals("")) {
                prefs.edit().putBoolean("follow_location",false).commit();
                mostrarOpciones();
            } else {
                // - Agregar la ubicacion guardada y 'administrar localidades' al spinner
                agregarUbicaciones();
            }
        } else {
            // - Obtener informacion del lugar mediante latitud y longitud
            actualizarGeoUbicacion(mejorUbicacion);
        }
    }
    // -------------------------------------

    // --OBTENER DIRECCION
    private String getCompleteAddress(double latitude, double longitude) {
        // The default label is returned when geocoding throws or returns null; an empty result
        // list makes get(0) throw, and the catch below gives the same result.
        String strAdd = getString(R.string.default_location);
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null) {
                String city = addresses.get(0).getLocality();
                String state = addresses.get(0).getAdminArea();
                String country = addresses.get(0).getCountryName();
                // The country is compared with the default country resource, ignoring case, and is
                // left out for places in that country. For example, a city "Montevideo" with state
                // "Montevideo" in another country gives "Montevideo, Montevideo, Uruguay".
                if (country.toLowerCase().equals(getString(R.string.default_country).toLowerCase())) {
                    // A locality that is null or the literal text "null" counts as missing, so the
                    // state becomes the first part of the label.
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
            e.printStackTrace();
        }
        return strAdd;
    }
    // ----------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            mostrarOpciones();
            res = true;
        }

        else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

}
