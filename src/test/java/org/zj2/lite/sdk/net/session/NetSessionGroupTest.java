/*
 * Checks how a session group authenticates connect requests and registers sessions by client id
 * and namespace. The shared group's session service turns connect and disconnect callbacks into
 * strings in a blocking queue. These callbacks arrive asynchronously, so tests read them through
 * nextEvent. Authenticators are asked in the order they were added. Among sessions with the same
 * client and namespace, the newer one replaces the registered one, and an older one is turned
 * away.
 */
package org.zj2.lite.sdk.net.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.zj2.lite.sdk.net.session.entity.NetConnectRequest;
import org.zj2.lite.sdk.net.session.handler.NetSessionAuthenticator;
import org.zj2.lite.sdk.net.session.handler.NetSessionService;

class NetSessionGroupTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Three workers. Callbacks are recorded as "connected <namespace> <newConnection>" and
     * "disconnected <namespace> <override>".
     */
    private final NetSessionGroup group = new NetSessionGroupBuilder(new NetSessionGroupKey(1)).workerSize(3)
            .sessionService(new NetSessionService() {
                @Override
                public void onSessionConnected(NetSession session, boolean newConnection) {
                    events.add("connected " + session.namespace() + " " + newConnection);
                }

                @Override
                public void onSessionDisconnected(NetSession session, boolean override) {
                    events.add("disconnected " + session.namespace() + " " + override);
                }
            }).build();

    /**
     * Accepts only requests whose "name" parameter equals name, and answers with the given info,
     * which may be null.
     */
    private static NetSessionAuthenticator authenticator(String name, NetSessionInfo info) {
        return new NetSessionAuthenticator() {
            @Override
            public boolean accept(NetConnectRequest request) {
                return name.equals(request.getParams().get("name"));
            }

            @Override
            public NetSessionInfo authenticate(NetConnectRequest request) {
                return info;
            }
        };
    }

    private String nextEvent() throws InterruptedException {
        // Returns null after five seconds with no event, so a missing callback fails the assertion
        // instead of hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void firstAcceptingAuthenticatorDecides() {
        NetSessionInfo alice = new TestSession.Info("alice", "");
        // "a" is accepted by the first authenticator and yields alice. "b" is accepted by the
        // second, whose null answer stands, so the third is never asked. "c" is accepted by none,
        // which also gives null.
        NetSessionGroup authGroup = new NetSessionGroupBuilder(new NetSessionGroupKey(2))
                .addAuthenticator(authenticator("a", alice))
                .addAuthenticator(authenticator("b", null))
                .addAuthenticator(authenticator("b", alice)).build();
        NetConnectRequest request = new NetConnectRequest();
        request.setParams(Map.of("name", "a"));
        assertSame(alice, authGroup.getGroupService().authenticate(request));
        request.setParams(Map.of("name", "b"));
        assertNull(authGroup.getGroupService().authenticate(request));
        request.setParams(Map.of("name", "c"));
        assertNull(authGroup.getGroupService().authenticate(request));
    }

    @Test
    void sessionsAreRegisteredOnePerClientAndNamespace() throws InterruptedException {
        TestSession first = new TestSession(group, "c1", "a");
        // Adding a session through the group service fires a connected callback with newConnection
        // true.
        group.getGroupService().addSession(first);
        assertEquals("connected a true", nextEvent());
        assertSame(first, group.getSession(first.sessionId()));
        // The per-client list handed out cannot be changed by callers.
        assertThrows(UnsupportedOperationException.class, () -> group.getSessions("c1").add(first));

        // older is created before newer but added only after it. Adding newer for the same client
        // and namespace as first reports connected with newConnection false, then first's
        // disconnect with override true, and unregisters first.
        TestSession older = new TestSession(group, "c1", "a");
        TestSession newer = new TestSession(group, "c1", "a");
        group.addSession(newer);
        assertEquals("connected a false", nextEvent());
        assertEquals("disconnected a true", nextEvent());
        assertNull(group.getSession(first.sessionId()));

        // Adding older after newer leaves older closed and unregistered, and no callback comes
        // before other's "connected b true".
        group.addSession(older);
        TestSession other = new TestSession(group, "c1", "b");
        group.addSession(other);
        assertEquals("connected b true", nextEvent());
        assertTrue(first.isClosed());
        assertTrue(older.isClosed());
        assertNull(group.getSession(older.sessionId()));
        // Client c1 now holds one session per namespace, newer for "a" and other for "b", with
        // newer first.
        assertEquals(2, group.getSessions("c1").size());
        assertSame(newer, group.getSessions("c1").get(0));

        // Removing a registered session reports a disconnect with override false. Removing it
        // again, or removing the already replaced first, fires nothing, as the empty 100 ms poll
        // confirms.
        group.removeSession(newer);
        assertEquals("disconnected a false", nextEvent());
        group.removeSession(newer);
        group.removeSession(first);
        group.removeSession(other);
        assertEquals("disconnected b false", nextEvent());
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
        // Removal also closes the removed session.
        assertTrue(newer.isClosed());
        assertTrue(group.getSessions("c1").isEmpty());
    }

    @Test
    void attributesAreKeptPerSession() {
        // Each NetSessionAttrKey instance is its own key. An unset key reads null, and values are
        // kept per key on a session that was never added to the group.
        NetSessionAttrKey name = new NetSessionAttrKey();
        NetSessionAttrKey age = new NetSessionAttrKey();
        TestSession session = new TestSession(group, "c2", "");
        session.attr(age, 42);
        assertNull(session.attr(name));
        session.attr(name, "x");
        assertEquals("x", session.attr(name));
        assertEquals(Integer.valueOf(42), session.attr(age));
        assertFalse(session.isClosed());
    }
}
