package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Stand-in: TaskStackBuilder under its shortened name, wrapping the real one. */
public class ap {

    private final TaskStackBuilder builder;

    private ap(TaskStackBuilder builder) {
        this.builder = builder;
    }

    public static ap a(Context context) {
        return new ap(TaskStackBuilder.create(context));
    }

    public ap a(Class<?> sourceActivityClass) {
        builder.addParentStack(sourceActivityClass);
        return this;
    }

    public ap a(Intent nextIntent) {
        builder.addNextIntent(nextIntent);
        return this;
    }

    public PendingIntent a(int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags);
    }
}
