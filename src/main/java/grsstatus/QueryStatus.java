/*
 * Mutable result flags of a lookup; GrsUrlQuery.getServiceUrls sets state to 1 when it serves
 * unexpired cached URLs.
 */
package grsstatus;

public class QueryStatus {
    public int state;
    public boolean fromLocal;

    public QueryStatus(int state, boolean fromLocal) {
        this.state = state;
        this.fromLocal = fromLocal;
    }
}
