/*
 * Shared error handler whose every callback keeps the interface default, which does nothing.
 */
package org.zj2.lite.sdk.net.session.handler;

public class EmptySessionErrorHandler implements NetSessionErrorHandler {
    public static final NetSessionErrorHandler INSTANCE = new EmptySessionErrorHandler();

    private EmptySessionErrorHandler() {
        // do nothing
    }
}
