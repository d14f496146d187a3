/*
 * Sustituto de android.support.v4.app.NotificationCompat (librería de soporte de Android; la de
 * Maven Central no tiene build()). Sólo el Builder con los métodos que llaman las apps, sobre
 * android.app.Notification.Builder del framework.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {

    /**
     * Only seven setters and build() exist here, each passed straight to the framework
     * Notification.Builder; the support library's Builder has many more, such as setPriority or
     * addAction.
     */
    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence titulo) {
            builder.setContentTitle(titulo);
            return this;
        }

        public Builder setContentText(CharSequence texto) {
            builder.setContentText(texto);
            return this;
        }

        public Builder setTicker(CharSequence texto) {
            builder.setTicker(texto);
            return this;
        }

        public Builder setSmallIcon(int icono) {
            builder.setSmallIcon(icono);
            return this;
        }

        public Builder setAutoCancel(boolean cancelar) {
            builder.setAutoCancel(cancelar);
            return this;
        }

        public Builder setSound(Uri sonido) {
            builder.setSound(sonido);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
