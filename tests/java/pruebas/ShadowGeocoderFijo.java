package pruebas;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Geocoder del host: contesta a cada instancia lo que la prueba fijó (Robolectric lo hace por instancia). */
@Implements(Geocoder.class)
public class ShadowGeocoderFijo {
    /**
     * Static and shared by every Geocoder instance. It keeps the last address until ubicar is
     * called again.
     */
    public static List<Address> respuesta = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitud, double longitud, int max) {
        return respuesta;
    }

    /** Última ubicación conocida del GPS y la dirección que el Geocoder da para ella. */
    public static void ubicar(Context app, double lat, double lon, String ciudad, String provincia, String pais) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled so code that checks the provider sees it on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        Address d = new Address(Locale.getDefault());
        // May be null, as in a rural zone. ServicioTest then expects the province to be stored.
        d.setLocality(ciudad);
        d.setAdminArea(provincia);
        d.setCountryName(pais);
        respuesta = Collections.singletonList(d);
    }
}
