package android.support.v4.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/** Stand-in: ContextCompat under its shortened name. */
public class a_2 {

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
