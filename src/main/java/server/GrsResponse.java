/*
 * Immutable pair of HTTP status and body; code 0 with an empty body marks a failure before any
 * reply.
 */
package server;

public class GrsResponse {
    public final int code;
    public final String body;

    public GrsResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
