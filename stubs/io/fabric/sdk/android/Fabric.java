package io.fabric.sdk.android;

import android.content.Context;

/** Stand-in for the Fabric kit loader: it keeps the kits it is given and starts nothing. */
public class Fabric {

    private static Fabric singleton;
    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
