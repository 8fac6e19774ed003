/*
 * Subclass of Extras that starts as a copy of another instance, taking all entries of its map.
 */
package app.extras;

import core.Extras;

import kotlin.jvm.internal.Intrinsics;

public final class CopyExtras extends Extras {
    public CopyExtras(Extras initialExtras) {
        super();
        // A null argument is rejected here, before its map is read.
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        this.map.putAll(initialExtras.map);
    }
}
