/*
 * Builds the rows of the alert widget's list from the static list in WidgetAlertasServicio, which
 * WidgetAlertasCargador fills. The row count and each row are read straight from that shared list
 * when asked, and onDataSetChanged does nothing. Each row shows type, time and provinces, colors
 * the type text, and opens MainActivity with the alert id.
 */
package com.norvonia.pronosticoext;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

public class WidgetAlertasListProvider implements RemoteViewsService.RemoteViewsFactory {
	// Datos locales.
	private Context context = null;
	private int appWidgetId;
	
	// Constructor.
	public WidgetAlertasListProvider(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	}
	
	@Override
	public void onCreate() {}
	
	@Override
	public void onDataSetChanged() {}
	
	@Override
	public void onDestroy() {}
	
	@Override
	public int getCount() {
		return WidgetAlertasServicio.listItemList.size();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	// Necesario utilzar "RemoteViews" para generar cada una de las filas del listview.
	@Override
	public RemoteViews getViewAt(int position) {
		final RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_alertas_item);
		WidgetAlertaItem alerta = WidgetAlertasServicio.listItemList.get(position);
		remoteView.setTextViewText(R.id.tipo, "Alerta: " + alerta.tipo);
		remoteView.setTextViewText(R.id.hora, alerta.hora);
		remoteView.setTextViewText(R.id.provincias, alerta.provincias);
		// Arreglamos el color de los textos-
		if (alerta.color.length()<6) { // Quiere decir que hay que duplicar cada letra.
			// Expands a short color such as "#F80" into "#FF8800" by keeping the first character
			// and doubling the next three. The result is written back into the shared item, so
			// later calls skip this step.
			alerta.color = alerta.color.substring(0, 1) + alerta.color.substring(1,2) +
					alerta.color.substring(1,2) + alerta.color.substring(2,3) + alerta.color.substring(2,3) +
					alerta.color.substring(3,4) + alerta.color.substring(3,4);
		}
		remoteView.setInt(R.id.tipo, "setTextColor", Color.parseColor(alerta.color));
		
		// Colocaremos el intent del item de la lista
		Intent newIntent = new Intent(context, MainActivity.class);
		newIntent.putExtra("ver", "alertas");
		newIntent.putExtra("id", alerta.id);
		// Fills in the template intent for the row, so a tap passes the view name and this alert's
		// id.
		remoteView.setOnClickFillInIntent(R.id.listRow, newIntent);
		
		// Regresamos la vista generada
		return remoteView;
	}
	
	@Override
	public RemoteViews getLoadingView() {
		return null;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
}
