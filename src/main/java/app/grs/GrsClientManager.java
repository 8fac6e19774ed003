/*
 * Holds process-wide static state: a concurrent map with initial capacity 16 and a plain lock
 * object.
 */
package app.grs;

import java.util.concurrent.ConcurrentHashMap;

public abstract class GrsClientManager {
    public static final ConcurrentHashMap clients = new ConcurrentHashMap(16);
    public static final Object lock = new Object();
}
