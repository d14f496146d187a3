/*
 * Builds the module's launcher activity as the package manager reports it and runs it through
 * setup and a main-looper idle. It then prints the spinner items, the WebView's last loaded URL
 * and every activity and service the app started. Finally it draws the window's decor view into a
 * bitmap and saves it as a PNG, which NATIVE graphics mode makes real pixels. The qualifiers give
 * a 360×640 dp mdpi screen, so the capture is 360×640 pixels.
 */
package pruebas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Arranca la app del módulo como el lanzador (no es parte de las pruebas; ver README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Arranque {
    @Test
    public void arrancar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, postCreate, resume and visible, so its
        // views are laid out before they are read.
        Activity a = Robolectric.buildActivity(clase, lanzador).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The id is looked up by name in the app's own package, so the test does not depend on
        // that module's generated R class.
        Spinner s = a.findViewById(a.getResources().getIdentifier("spinnerLocation", "id", app.getPackageName()));
        for (int i = 0; i < s.getCount(); i++) System.out.println("Spinner: " + s.getItemAtPosition(i));
        System.out.println("WebView: " + shadowOf((WebView) a.findViewById(a.getResources().getIdentifier("wvMain", "id", app.getPackageName()))).getLastLoadedUrl());
        // Each call removes one intent from the queue, so the loop prints every started activity
        // once and stops at null.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) System.out.println("Actividad: " + i.getComponent());
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) System.out.println("Servicio: " + i.getComponent());

        View raiz = a.getWindow().getDecorView();
        // Bitmap.createBitmap throws if the decor view has a width or height of zero, so the
        // layout done by setup is needed.
        Bitmap b = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(b));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream f = new FileOutputStream("target/pantalla.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Captura: target/pantalla.png");
    }
}
