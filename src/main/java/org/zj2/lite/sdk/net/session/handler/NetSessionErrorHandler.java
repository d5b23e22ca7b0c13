package org.zj2.lite.sdk.net.session.handler;

import org.zj2.lite.sdk.net.message.NetMessage;
import org.zj2.lite.sdk.net.session.NetSession;

/**
 * Handle the errors happened in {@link NetSession}.
 */
public interface NetSessionErrorHandler {

    /**
     * Handle the error happened in encoding a custom object into a {@link NetMessage}.
     *
     * @param session the bound session
     * @param message the encoding object
     * @param error the thrown error
     */
    default void onMessageEncodeError(final NetSession session, final Object message, final Throwable error) {
        // do nothing.
    }

    /**
     * Handle the error happened in decoding a {@link NetMessage} into a custom object.
     *
     * @param session the bound session
     * @param message the net message
     * @param error the thrown error
     */
    default void onMessageDecodeError(final NetSession session, final NetMessage message, final Throwable error) {
        // do nothing.
    }

    /**
     * Handle the situation that no available decoder found to the {@link NetMessage}.
     *
     * @param session the bound session
     * @param message the net message
     */
    default void onNotFoundMessageDecoder(final NetSession session, final NetMessage message) {
        // do nothing.
    }

    /**
     * Handle the situation that no {@link NetSessionMessageHandler} found to the message object.
     *
     * @param session the bound session
     * @param messageObject the decoded message object
     */
    default void onNotFoundMessageHandler(final NetSession session, final Object messageObject) {
        // do nothing.
    }
}
