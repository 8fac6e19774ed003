/*
 * Callback for a configuration load: one method marks the start, the other receives a GrsResponse.
 */
package app.grs;

import server.GrsResponse;

public interface ConfigLoadListener {
    void onResult(GrsResponse grsResponse);
    void onStart();
}
