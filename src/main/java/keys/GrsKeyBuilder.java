/*
 * Appends a suffix to a grsParasKey; with suffix "ETag", etagKey gives the key GrsCache stores the
 * ETag under.
 */
package keys;

public final class GrsKeyBuilder {
    public static String concat(String grsParasKey, String suffix) {
        return grsParasKey + suffix;
    }

    public static String etagKey(String grsParasKey, String suffix) {
        return concat(grsParasKey, suffix);
    }
}
