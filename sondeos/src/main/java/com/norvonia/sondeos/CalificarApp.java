/*
 * Keeps a launch count and a first-launch time in the private calificarapp preferences, updated on
 * every appLaunched call, and shows the rating dialog on each launch once both thresholds are met.
 * Setting no_preguntar makes later calls return before they count anything.
 */
package com.norvonia.sondeos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/* CalificarApp
Cuenta los lanzamientos y los días desde el primero; pasados ambos umbrales pide calificar la app.
Tras "Calificar" o "No, gracias" no vuelve a pedirlo.
 */
public class CalificarApp {
    private static final int DIAS_HASTA_PEDIR = 3;
    private static final int LANZAMIENTOS_HASTA_PEDIR = 5;
    /**
     * One day in milliseconds; the 24L makes this product, and DIAS_HASTA_PEDIR * DIA, long
     * arithmetic.
     */
    private static final long DIA = 24L * 60 * 60 * 1000;

    public void appLaunched(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("calificarapp", Activity.MODE_PRIVATE);
        if (prefs.getBoolean("no_preguntar", false)) return;

        long lanzamientos = prefs.getLong("lanzamientos", 0) + 1;
        long primero = prefs.getLong("primer_lanzamiento", 0);
        // Zero means no launch was recorded yet, so the time of this call becomes the first
        // launch.
        if (primero == 0) primero = System.currentTimeMillis();
        // The count is saved before the check, so launches keep counting while the day threshold
        // is not yet reached.
        prefs.edit().putLong("lanzamientos", lanzamientos).putLong("primer_lanzamiento", primero).commit();

        // For example, on the fifth launch with the first one at time T, the dialog shows only
        // from T + 3 * 86400000 = T + 259200000 ms.
        if (lanzamientos >= LANZAMIENTOS_HASTA_PEDIR && System.currentTimeMillis() >= primero + DIAS_HASTA_PEDIR * DIA) {
            mostrarDialogo(activity, prefs);
        }
    }

    private void mostrarDialogo(final Activity activity, final SharedPreferences prefs) {
        new AlertDialog.Builder(activity)
                .setTitle("Calificar la app")
                .setMessage("Si te gusta la app, ¿nos ayudas calificándola? ¡Gracias!")
                .setPositiveButton("Calificar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("no_preguntar", true).commit();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton("Más tarde", null)
                .setNegativeButton("No, gracias", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Like Calificar, this stops all later prompts; Más tarde has no listener,
                        // so the next launch that meets the thresholds asks again.
                        prefs.edit().putBoolean("no_preguntar", true).commit();
                    }
                })
                .show();
    }
}
