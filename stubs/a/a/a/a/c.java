package a.a.a.a;

import android.content.Context;

import io.fabric.sdk.android.Fabric;

/** Stand-in: Fabric under its shortened name. */
public class c {

    public static Fabric a(Context context, Object... kits) {
        return Fabric.with(context, kits);
    }
}
