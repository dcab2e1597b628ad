/*
 * Callback that receives an integer message code with an untyped payload.
 */
package com.mividex.management.utility;

public interface MessageListener {
    void handleMessage(int message, Object data);
}
