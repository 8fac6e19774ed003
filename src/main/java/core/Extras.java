/*
 * Holds a raw LinkedHashMap that keeps entries in insertion order.
 */
package core;

import java.util.LinkedHashMap;

public class Extras {
    public final LinkedHashMap map = new LinkedHashMap();
}
