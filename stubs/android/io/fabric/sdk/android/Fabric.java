// Stand-in for Fabric's SDK, which no registry serves: holds the kits that the app hands it and
// reports nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static Fabric singleton;

    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) singleton = new Fabric(kits);
        return singleton;
    }
}
