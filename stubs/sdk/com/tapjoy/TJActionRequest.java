// Stand-in for Tapjoy's action request (com.tapjoy.TJActionRequest).
package com.tapjoy;

public interface TJActionRequest {
    void completed();

    void cancelled();
}
