package com.norvonia.sondeos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Entrega por content:// (con permiso de lectura concedido en el intent) las imágenes que se
 * comparten, guardadas en la carpeta Pictures propia de la app; otra app no puede leerlas por su ruta.
 */
public class ImagenesCompartidas extends ContentProvider {

	public static final String AUTORIDAD = "com.norvonia.sondeos.imagenes";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File carpeta = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		try {
			// Sólo archivos de esa carpeta
			File archivo = new File(carpeta, String.valueOf(uri.getLastPathSegment())).getCanonicalFile();
			if (archivo.getParentFile().equals(carpeta.getCanonicalFile()))
				return ParcelFileDescriptor.open(archivo, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		// Every file is reported as PNG, which is what getLocalBitmapUri writes.
		return "image/png";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only openFile serves data. Query, insert, delete and update do nothing.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
