/*
 * Sustituto de android.support.v7.app.ActionBar (librería de soporte de Android, que los registros
 * de paquetes de aquí no sirven). Pasa cada llamada a la android.app.ActionBar del framework.
 */
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar barra;

    ActionBar(android.app.ActionBar barra) {
        this.barra = barra;
    }

    public void setCustomView(int resId) {
        barra.setCustomView(resId);
    }

    public void setDisplayShowHomeEnabled(boolean mostrar) {
        barra.setDisplayShowHomeEnabled(mostrar);
    }

    public void setDisplayShowTitleEnabled(boolean mostrar) {
        barra.setDisplayShowTitleEnabled(mostrar);
    }

    public void setDisplayShowCustomEnabled(boolean mostrar) {
        barra.setDisplayShowCustomEnabled(mostrar);
    }

    public void setIcon(int resId) {
        barra.setIcon(resId);
    }
}
