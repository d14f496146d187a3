/*
 * Plain holder for one alert's fields; provincias starts empty, the others null.
 */
package com.norvonia.pronosticoext;

public class WidgetAlertaItem {
    public String tipo;
    public String color;
    public String hora;
    public String provincias;
    public String id;

    public WidgetAlertaItem() {
        provincias = "";
    };
}
