/*
 * Provides one shared instance, EMPTY, built once when the class is initialized; its constructor
 * adds no entries.
 */
package app.extras;

import core.Extras;

public final class EmptyExtras extends Extras {
    public static final EmptyExtras EMPTY;

    public EmptyExtras() {
    }

    static {
        EmptyExtras emptyExtras = new EmptyExtras();
        EMPTY = emptyExtras;
    }
}
