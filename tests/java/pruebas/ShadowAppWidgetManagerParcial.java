package pruebas;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Parte del host que Robolectric no trae: partiallyUpdateAppWidget, aplicado sobre las vistas que ya hay. */
@Implements(AppWidgetManager.class)
public class ShadowAppWidgetManagerParcial extends ShadowAppWidgetManager {
    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        // Delegates to updateAppWidget, so partial updates show up in getViewFor.
        updateAppWidget(appWidgetId, views);
    }
}
