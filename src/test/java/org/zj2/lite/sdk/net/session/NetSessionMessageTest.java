/*
 * Drives a group's inbound and outbound message pipelines and its error reporting. On receive, a
 * message passes the decode filter, then decoders in order until one returns non-null. The decoded
 * object goes to each handler of a matching type on the session's worker thread, and the raw
 * message is released. On send, an object passes the encoders, then the encode filter, and reaches
 * rawSend on the worker. Failures at each step go to the error handler, whose strings are read
 * from queues because they may arrive on worker threads.
 */
package org.zj2.lite.sdk.net.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.zj2.lite.sdk.net.message.NetMessage;
import org.zj2.lite.sdk.net.message.NetPingMessage;
import org.zj2.lite.sdk.net.message.NetPongMessage;
import org.zj2.lite.sdk.net.promise.DefResultPromise;
import org.zj2.lite.sdk.net.session.handler.NetSessionErrorHandler;
import org.zj2.lite.sdk.net.session.handler.NetSessionMessageHandler;

class NetSessionMessageTest {
    /**
     * Thread-safe list, because filters and codecs may record steps on a worker thread while the
     * test reads the list.
     */
    private final List<String> steps = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> handled = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> errors = new LinkedBlockingQueue<>();

    private final NetSessionGroup group = new NetSessionGroupBuilder(new NetSessionGroupKey(3))
            .addDecodeFilter((session, message, isEncode) -> {
                steps.add("decode filter " + isEncode);
                return message;
            })
            .addMessageDecoder((session, message) -> null)
            .addMessageDecoder((session, message) -> {
                String text = ((TestSession.Message) message).text;
                steps.add("decoder");
                if (text.equals("bad")) {
                    throw new IllegalArgumentException(text);
                }
                // "bad" throws to produce a decode error. "number" decodes to Integer 7, which no
                // String handler takes, giving "no handler 7".
                return text.equals("number") ? (Object) 7 : text;
            })
            .addMessageHandler(new TextHandler())
            .addMessageHandler(new TextHandler())
            .addMessageEncoder((session, message) -> {
                steps.add("encoder");
                if (message.equals("bad")) {
                    throw new IllegalArgumentException("bad");
                }
                // A non-String yields null, which the group reports as an encode error for that
                // object, as with 5 and 6 below.
                return message instanceof String ? new TestSession.Message((String) message) : null;
            })
            .addEncodeFilter((session, message, isEncode) -> {
                steps.add("encode filter " + isEncode);
                return message;
            })
            .errorHandler(new NetSessionErrorHandler() {
                @Override
                public void onMessageEncodeError(NetSession session, Object message, Throwable error) {
                    errors.add("encode " + message);
                }

                @Override
                public void onMessageDecodeError(NetSession session, NetMessage message, Throwable error) {
                    errors.add("decode " + error.getMessage());
                }

                @Override
                public void onNotFoundMessageDecoder(NetSession session, NetMessage message) {
                    errors.add("no decoder");
                }

                @Override
                public void onNotFoundMessageHandler(NetSession session, Object messageObject) {
                    errors.add("no handler " + messageObject);
                }
            }).build();

    private class TextHandler implements NetSessionMessageHandler<String> {
        @Override
        public void handle(NetSession session, String message) {
            // Records whether handling ran on the session's worker thread.
            handled.add(message + " " + session.isWorkerThread());
        }
    }

    private String next(BlockingQueue<String> queue) throws InterruptedException {
        return queue.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void receivedMessagesAreDecodedAndHandledOnTheWorker() throws InterruptedException {
        TestSession session = new TestSession(group, "r1", "");
        TestSession.Message message = new TestSession.Message("hello");
        group.getGroupService().receiveMessage(session, message);
        // The raw message is already released when receiveMessage returns, while handling happens
        // later on the worker, so handled is polled.
        assertTrue(message.released);
        assertEquals("hello true", next(handled));
        assertEquals("hello true", next(handled));
        // Read after both handler events: decoding ran once for the message before it was handled.
        assertEquals(List.of("decode filter false", "decoder"), steps);
    }

    @Test
    void receiveErrorsReachTheErrorHandler() throws InterruptedException {
        TestSession session = new TestSession(group, "r2", "");
        // A group with no decoders reports onNotFoundMessageDecoder and still releases the
        // message.
        NetSessionGroup bare = new NetSessionGroupBuilder(new NetSessionGroupKey(4)).errorHandler(
                new NetSessionErrorHandler() {
                    @Override
                    public void onNotFoundMessageDecoder(NetSession s, NetMessage message) {
                        errors.add("no decoder");
                    }
                }).build();
        TestSession.Message undecoded = new TestSession.Message("x");
        bare.getGroupService().receiveMessage(new TestSession(bare, "r2", ""), undecoded);
        assertEquals("no decoder", next(errors));
        assertTrue(undecoded.released);

        TestSession.Message bad = new TestSession.Message("bad");
        // The decoder's exception reaches onMessageDecodeError with its message "bad", and the
        // message is still released.
        group.getGroupService().receiveMessage(session, bad);
        assertEquals("decode bad", next(errors));
        assertTrue(bad.released);

        group.getGroupService().receiveMessage(session, new TestSession.Message("number"));
        assertEquals("no handler 7", next(errors));
    }

    @Test
    void sentMessagesAreEncodedAndWrittenOnTheWorker() {
        TestSession session = new TestSession(group, "s1", "");
        // send returns only after rawSend has run, so steps and sent can be checked at once.
        // sentOnWorker later shows every rawSend ran on the worker although send was called from
        // the test thread.
        assertTrue(session.send("hi"));
        assertEquals(List.of("encoder", "encode filter true"), steps);
        assertEquals("hi", ((TestSession.Message) session.sent.get(0)).text);
        assertTrue(((TestSession.Message) session.sent.get(0)).released);

        // asyncSend returns a promise that completes with TRUE once the write is done.
        DefResultPromise<Boolean> promise = (DefResultPromise<Boolean>) session.asyncSend("async");
        assertEquals(Boolean.TRUE, promise.sync().result());
        TestSession.Message raw = new TestSession.Message("raw");
        // A NetMessage is sent as the same instance, without passing through the encoders.
        assertTrue(session.send(raw));
        assertSame(raw, session.sent.get(2));
        // ping and pong send NetPingMessage and NetPongMessage, which land at indices 3 and 4
        // after the three earlier sends.
        assertTrue(session.ping());
        assertTrue(session.pong());
        assertInstanceOf(NetPingMessage.class, session.sent.get(3));
        assertInstanceOf(NetPongMessage.class, session.sent.get(4));
        assertEquals(List.of(true, true, true, true, true), session.sentOnWorker);
    }

    @Test
    void sendErrorsAndClosedSessionsGiveFalse() throws InterruptedException {
        TestSession session = new TestSession(group, "s2", "");
        // An encoder exception makes send return false and is reported with the object that
        // failed.
        assertFalse(session.send("bad"));
        assertEquals("encode bad", next(errors));
        // asyncSend fails its promise with the encoder's exception, and already has by the time it
        // returns.
        DefResultPromise<Boolean> failed = (DefResultPromise<Boolean>) session.asyncSend("bad");
        assertTrue(failed.isFailure());
        assertInstanceOf(IllegalArgumentException.class, failed.error());
        assertEquals("encode bad", next(errors));
        assertFalse(session.send(5));
        assertEquals("encode 5", next(errors));
        assertTrue(((DefResultPromise<Boolean>) session.asyncSend(6)).isFailure());
        assertEquals("encode 6", next(errors));

        // After close, send and ping return false and asyncSend completes with FALSE rather than
        // failing. sent is still empty, showing no failed encode ever reached rawSend either.
        session.close();
        assertTrue(session.isClosed());
        assertFalse(session.send("hi"));
        assertEquals(Boolean.FALSE, session.asyncSend("hi").result());
        assertFalse(session.ping());
        assertTrue(session.sent.isEmpty());
    }
}
