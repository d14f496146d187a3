/*
 * Gives the alert widget's list a row provider per request, built from the application context and
 * intent.
 */
package com.norvonia.pronosticoext;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetAlertasListaServicio extends RemoteViewsService {
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetAlertasListProvider(getApplicationContext(), intent);
	}
	
}
