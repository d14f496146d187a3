/*
 * Sustituto de android.support.v7.app.AppCompatActivity (librería de soporte de Android, que los
 * registros de paquetes de aquí no sirven). Sólo los miembros que llaman las apps: la barra de
 * acción es la del framework (android.app.ActionBar), envuelta en ActionBar.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * This stub accepts any theme. The support library's AppCompatActivity throws in onCreate without
 * a Theme.AppCompat theme.
 */
public class AppCompatActivity extends Activity {

    private ActionBar barra;

    /** La barra de acción del tema, o null si el tema no tiene. */
    public ActionBar getSupportActionBar() {
        if (barra == null && getActionBar() != null) {
            barra = new ActionBar(getActionBar());
        }
        return barra;
    }
}
