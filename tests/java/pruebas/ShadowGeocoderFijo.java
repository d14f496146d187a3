package pruebas;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Geocoder del host: contesta a cada instancia lo que la prueba fijó (Robolectric lo hace por instancia). */
@Implements(Geocoder.class)
public class ShadowGeocoderFijo {
    public static List<Address> respuesta = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitud, double longitud, int max) {
        return respuesta;
    }
}
