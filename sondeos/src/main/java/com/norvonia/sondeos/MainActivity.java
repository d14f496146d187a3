/*
 * Shows a remote page in a WebView for one station picked from a spinner in the action bar, with
 * the station names and ids taken from arrays chosen by a region preference. onCreate starts
 * Servicio if it is not running and reads region, station position, coordinates and language from
 * the default SharedPreferences. It then fills the spinner with cargarListado and loads the page
 * with cargarWeb; a new spinner choice and a return from PrefsActivity repeat that pair. The
 * WebView client turns special links into the options screen or an image share, and closes the
 * shared progress dialog pd when a page finishes.
 */
package com.norvonia.sondeos;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

	/**
	 * Rebuilt by every cargarListado call from the current region's name array.
	 */
	public ArrayAdapter<CharSequence> mAdapter = null;
	/**
	 * Latitude and longitude stay as the stored strings and go into the URL unchanged; they are
	 * empty when nothing was saved.
	 */
	private String mLat = "";
	private String mLon = "";
	private String mIdioma = "en";
	/**
	 * A region code from "1" to "9" picks that region's arrays; any other value, including the
	 * default "0", uses sondeosEstaciones and sondeosIDs.
	 */
	private String mRegion = "0";
	/**
	 * One shared progress dialog, set back to null once dismissed so that the next load can create
	 * a new one.
	 */
	private ProgressDialog pd = null;
	/**
	 * Index into both the names array and the ids array of the current region.
	 */
	private int  mSpinnerItem = -1;
	/**
	 * Set when the settings screen opens, so that onResume reloads the list and the page once on
	 * return.
	 */
	private Boolean mActualizar = false;
	/**
	 * True until the first page of this activity instance finishes, so the rating check runs once
	 * per onCreate.
	 */
	private Boolean mLanzamiento = true;
	/**
	 * Set when the page follows a link ending in png; it allows one back step in onBackPressed.
	 */
	private Boolean mAtras = false;
	// Picasso guarda el Target con una referencia débil: se retiene aquí hasta que llega la imagen
	private Target mCompartir = null;

	@SuppressWarnings("deprecation")
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Mostrar diálogo espera
		if (pd == null) {
			pd = ProgressDialog.show(this, "", getString(R.string.cargando), true);
			pd.setCancelable(true);
		}

		// Lanzar servicio
		mLanzamiento = true;
		// Starts Servicio only when the running-services list does not already contain it.
		if (!isMyServiceRunning(Servicio.class)) {
	        Intent serv = new Intent(this, Servicio.class);
	        startService(serv);
		}

		final AppCompatActivity activity = this;

		// Barra de acción
		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.actionbar_view_location);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.mipmap.ic_actionbar);

		// Banner
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// Estilo WebView
		WebView webView = (WebView) findViewById(R.id.wvMain);
		WebSettings webSettings = webView.getSettings();
		// Cache is disabled and cleared, so every load fetches the page from the network.
		webSettings.setAppCacheEnabled(false);
		webView.clearCache(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		// Returning true marks console messages as handled, so page console output is not logged.
		webView.setWebChromeClient(new WebChromeClient()
		{
		    @Override
		    public boolean onConsoleMessage(ConsoleMessage cm) {
		        // Silenciar mensajes de consola
		        return true;
		    }
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        // Handle the error
		    	view.stopLoading();
		    	Toast.makeText(view.getContext(), "Error de conexión", Toast.LENGTH_LONG).show();
		    	view.loadData(
		    			"<br /><br /><center><b>Ha ocurrido un problema al conectar con ClimaRemoto.example.</b><br />"+
		    			"Verifica tu conectividad con Internet.</center>",
		    			"text/html", "utf-8");
		    }

			@Override
			public void onPageFinished(WebView view, String url) {
		        // Cerrar diálogo espera
		        try {
				    // Any exception while dismissing is ignored; nulling pd lets onItemSelected
				    // create a fresh dialog.
				    if (pd!=null) {
				        pd.dismiss();
				        pd = null;
				    }
		        } catch (Exception e){}
		        // Rating
		        if (mLanzamiento) {
		        	// Runs only on the first finished page after onCreate.
		        	CalificarApp calificarApp = new CalificarApp();
		        	calificarApp.appLaunched(activity);
		        	mLanzamiento = false;
		        }
			}
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL, and false lets it load.
				if (url.contains("opciones.aspx")) {
					mostrarOpciones();
        		} else {
		        	if (url.contains("compartir")) {
		        		try {
		        			// The part after the first "%7C" (an encoded "|") is the image URL, so
		        			// "a/compartir%7Cb%7Cc" shares "b". A URL without the separator
		        			// throws, and the share is skipped silently.
		        			shareItem(url.split("%7C")[1]);
		        		} catch (Exception e) { }
		        	} else {
		            	// Permitir otras url
		            	if (url.endsWith("png")) {
		            		// Only png links allow going back; see onBackPressed.
		            		mAtras = true;
		            	}
			            return false;
		        	}
        		}
		        return true;
		    }
		});

		// Cargar valores
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Position and region must be read before cargarListado, which uses both.
		mSpinnerItem = preferences.getInt("loc_0", 0);
		mRegion = preferences.getString("sondeos_origen", "0");
		// Cargar listado según región
		cargarListado();
		// Cargar web al cambiar de estación
		Spinner spinnerLocation = (Spinner) findViewById(R.id.spinnerLocation);
		// The spinner also reports the selection made by setSelection in cargarListado; comparing
		// with mSpinnerItem keeps that report from reloading the page that onCreate already loads.
		spinnerLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (mSpinnerItem != position) {
			        // Mostrar diálogo espera
					if (pd == null) {
				        pd = ProgressDialog.show(activity, "", getString(R.string.cargando), true);
				        pd.setCancelable(true);
					}
					mSpinnerItem = position;
					cargarWeb();
			    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
			        // commit writes synchronously, so a later read of "loc_0" in onResume sees the
			        // new position.
			        preferences.edit().putInt("loc_0", mSpinnerItem).commit();
				}
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> parentView) { }
	    });

		mLat = preferences.getString("lat_0", "");
		mLon = preferences.getString("lon_0", "");
		// Idioma por defecto
		String idiomaDefecto = "en";
		// The default is "es" or "pt" when the system language contains it, and "en" otherwise; a
		// stored "idioma" value overrides it.
		if (Locale.getDefault().getLanguage().contains("es"))
			idiomaDefecto = "es";
		if (Locale.getDefault().getLanguage().contains("pt"))
			idiomaDefecto = "pt";
		// Idioma seleccionado
		mIdioma = preferences.getString("idioma", idiomaDefecto);
		// Runs after lat, lon and language are read, since cargarWeb puts all of them in the URL.
		cargarWeb();
	}

	public void shareItem(String url) {
	    // Assigning to mCompartir keeps the target reachable until Picasso calls back; a failed
	    // load does nothing.
	    Picasso.with(this).load(url).into(mCompartir = new Target() {

	        @Override
	        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
	            Intent i = new Intent(Intent.ACTION_SEND);
	            i.setType("image/*");
	            // getLocalBitmapUri returns null when writing fails, so the stream extra may be
	            // null.
	            i.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(bitmap));
	            // Lets the chosen app read the content URI.
	            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            startActivity(Intent.createChooser(i, getString(R.string.compartir)));
	        }

	        @Override
	        public void onBitmapFailed(Drawable errorDrawable) {
	        }

	        @Override
	        public void onPrepareLoad(Drawable placeHolderDrawable) {
	        }
	    });
	}

	/*
	 * Get access to the URI for the bitmap
	 */
	public Uri getLocalBitmapUri(Bitmap bmp) {
	    Uri bmpUri = null;
			    try {
			        // The timestamp in the name gives each share its own file in the app's
			        // external pictures directory.
			        File file =  new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
			        FileOutputStream out = new FileOutputStream(file);
			        // PNG is lossless, so compress ignores the quality value 90.
			        bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			        out.close();
			        // content:// de ImagenesCompartidas: la app elegida no puede leer esta carpeta por su ruta
			        bmpUri = Uri.parse("content://" + ImagenesCompartidas.AUTORIDAD + "/" + file.getName());
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
	    return bmpUri;
	}

	protected void cargarListado() {
		Spinner spinnerLocation = (Spinner) findViewById(R.id.spinnerLocation);
		// The default list applies to region "0" and to any unknown code.
		int res = R.array.sondeosEstaciones;
		// Cambiar listado según región
		if (mRegion.equals("1")) {res = R.array.nombresSA;} // Sudamérica
		if (mRegion.equals("2")) {res = R.array.nombresNA;} // Norteamérica
		if (mRegion.equals("3")) {res = R.array.nombresEuropa;} // Europa
		if (mRegion.equals("5")) {res = R.array.nombresAfrica;} // África
		if (mRegion.equals("4")) {res = R.array.nombresAsia;} // Asia
		if (mRegion.equals("6")) {res = R.array.nombresPacificoSur;} // Pacífico sur
		if (mRegion.equals("7")) {res = R.array.nombresMedioOriente;} // Medio Oriente
		if (mRegion.equals("8")) {res = R.array.nombresNuevaZelanda;} // Nueva Zelanda
		if (mRegion.equals("9")) {res = R.array.nombresAntartida;} // Antártida
		// Construir listado
		mAdapter = ArrayAdapter.createFromResource(this, res, R.layout.actionbar_spinner_item);
		spinnerLocation.setAdapter(mAdapter);
		// A saved position past the end of a shorter list falls back to 0; for example, position
		// 12 with 10 names becomes 0.
		if (mSpinnerItem > mAdapter.getCount() - 1)
			mSpinnerItem = 0;
		spinnerLocation.setSelection(mSpinnerItem);
	}

	protected void cargarWeb() {
        WebView wv = (WebView) findViewById(R.id.wvMain);
		int res = R.array.sondeosIDs;
		// Cambiar identificadores de listado según región
    	if (mRegion.equals("1")) {res = R.array.idsSA;} // Sudamérica
		if (mRegion.equals("2")) {res = R.array.idsNA;} // Norteamérica
		if (mRegion.equals("3")) {res = R.array.idsEuropa;} // Europa
		if (mRegion.equals("4")) {res = R.array.idsAsia;} // Asia
		if (mRegion.equals("5")) {res = R.array.idsAfrica;} // Africa
		if (mRegion.equals("6")) {res = R.array.idsPacificoSur;} // Pacífico sur
		if (mRegion.equals("7")) {res = R.array.idsMedioOriente;} // Medio Oriente
		if (mRegion.equals("8")) {res = R.array.idsNuevaZelanda;} // Nueva Zelanda
		if (mRegion.equals("9")) {res = R.array.idsAntartida;} // Antártida
		// Uses the same region-to-array mapping as cargarListado, but with the ids arrays.
		String[] ids = getResources().getStringArray(res);
		// The same bound check as in cargarListado, applied to the ids array.
		if (mSpinnerItem > ids.length - 1)
			mSpinnerItem = 0;
		String version = "";
		// The installed package's versionCode is sent as v; it stays empty if the lookup throws.
		try { version = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (Exception ex) {}
        // For example, region "3", position 2 and language "es" give base_url?id=<third Europa
        // id>&lat=…&lon=…&lang=es&region=3&v=<versionCode>.
        wv.loadUrl(getString(R.string.base_url) + "?id=" + ids[mSpinnerItem] + "&lat=" + mLat + "&lon=" + mLon + "&lang=" + mIdioma + "&region=" + mRegion + "&v=" + version);
        wv.clearHistory();
	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE removes the count limit, and the match is by fully qualified class
	    // name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	@Override
	public void onBackPressed() {
		WebView wv = (WebView) findViewById(R.id.wvMain);
		// Goes back one page only after a png link; any other back press closes the activity.
		// Clearing mAtras makes a second press finish.
		if (mAtras && wv != null && wv.canGoBack()) {
			wv.goBack();
			mAtras = false;
		} else
	       finish();
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Only true after mostrarOpciones, so ordinary resumes do not reload.
        if (mActualizar) {
            // Cargar valores
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Region, station and language are read again because the settings screen may have changed them.
            mSpinnerItem = preferences.getInt("loc_0", 0);
            mRegion = preferences.getString("sondeos_origen", "0");
            // Keeps the current language when the preference is missing.
            mIdioma = preferences.getString("idioma", mIdioma);
            // Cargar listado según región
            cargarListado();
            // Cargar web
            cargarWeb();
            // Cleared so that later resumes skip the reload until the settings open again.
            mActualizar = false;
        }
	}

	private void mostrarOpciones() {
		Intent intent = new Intent(MainActivity.this,PrefsActivity.class);
		startActivity(intent);
		// Set after starting PrefsActivity; this activity's onResume runs when the user returns.
		mActualizar = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Opens the same screen as the opciones.aspx link.
		if (id == R.id.action_settings) {
			mostrarOpciones();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
