package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/** Stand-in: NotificationCompat under its shortened name; d is its Builder. */
public class aa {

    public static class d extends NotificationCompat.Builder {

        public d(Context context) {
            super(context);
        }

        public d a(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        public d b(CharSequence text) {
            setContentText(text);
            return this;
        }

        public d a(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        public d b(PendingIntent intent) {
            setDeleteIntent(intent);
            return this;
        }

        public d a(int icon) {
            setSmallIcon(icon);
            return this;
        }

        public d a(int icon, CharSequence title, PendingIntent intent) {
            addAction(icon, title, intent);
            return this;
        }

        public d a(long[] pattern) {
            setVibrate(pattern);
            return this;
        }

        public d a(Uri sound) {
            setSound(sound);
            return this;
        }

        public d a(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return this;
        }

        public Notification a() {
            return build();
        }
    }
}
