package app.extras;

import core.Extras;

import java.util.LinkedHashMap;

import checks.NullChecks;

public final class CopyExtras extends Extras {
    public CopyExtras(Extras initialExtras) {
        super();
        NullChecks.checkNotNullParameter(initialExtras, "initialExtras");
        ((LinkedHashMap) this.map).putAll((LinkedHashMap) initialExtras.map);
    }
}
