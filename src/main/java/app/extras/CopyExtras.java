package app.extras;

import core.Extras;

import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class CopyExtras extends Extras {
    public CopyExtras(Extras initialExtras) {
        super();
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        ((LinkedHashMap) this.map).putAll((LinkedHashMap) initialExtras.map);
    }
}
