/*
 * Keeps a group's live sessions in two concurrent maps, one by session id and one by client id,
 * where the client map holds a NetSessions per client. It also holds the authenticators, handlers,
 * pipelines, decoders and encoders taken from the builder. addSession and removeSession do not
 * change the maps themselves: they queue a command on the TaskWorker picked from the client id's
 * hash, so all commands for one client go to the same worker. Each command fetches or creates that
 * client's NetSessions, updates both maps, fires the session service callbacks, and drops the
 * client entry once it is empty.
 */
package org.zj2.lite.sdk.net.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiFunction;

import org.zj2.lite.common.util.NumUtil;
import org.zj2.lite.common.util.StrUtil;
import org.zj2.lite.sdk.net.message.NetMessage;
import org.zj2.lite.sdk.net.message.NetMessageDecoder;
import org.zj2.lite.sdk.net.message.NetMessageEncoder;
import org.zj2.lite.sdk.net.session.handler.EmptySessionErrorHandler;
import org.zj2.lite.sdk.net.session.handler.EmptySessionService;
import org.zj2.lite.sdk.net.session.handler.NetSessionAuthenticator;
import org.zj2.lite.sdk.net.session.handler.NetSessionErrorHandler;
import org.zj2.lite.sdk.net.session.handler.NetSessionMessageHandlerWrapper;
import org.zj2.lite.sdk.net.session.handler.NetSessionService;
import org.zj2.lite.util.DynamicArray;
import org.zj2.lite.util.filter.HandleFilterPipeline;
import org.zj2.lite.util.thread.TaskWorker;

/**
 * 网络会话组
 */
public class NetSessionGroup {
    /**
     * Initial capacity shared by both session maps.
     */
    private static final int INITIALIZE_CAPACITY = 1024 * 10;

    /**
     * Used with compute: it creates the NetSessions for a client the first time the client is seen
     * and otherwise keeps the existing one.
     */
    private static final BiFunction<String, NetSessions, NetSessions> SESSIONS_COMPUTE = (clientId, sessions) -> {
        return sessions == null ? new NetSessions(clientId) : sessions;
    };

    private final TaskWorker[] workers;
    private final int workerMask;
    private final NetSessionGroupKey groupKey;
    private final Map<String, NetSession> sessionMap;
    private final Map<String, NetSessions> sessionClientGroup;

    protected final DynamicArray<NetSessionAuthenticator> authenticators;
    protected final NetSessionService sessionService;
    protected final NetSessionErrorHandler errorHandler;
    protected final DynamicArray<NetSessionMessageHandlerWrapper> messageHandlers;
    protected final HandleFilterPipeline<NetMessage, Object> decodePipeline;
    protected final HandleFilterPipeline<Object, NetMessage> encodePipeline;
    protected final DynamicArray<NetMessageDecoder> messageDecoders;
    protected final DynamicArray<NetMessageEncoder> messageEncoders;
    protected final NetSessionGroupService groupService;

    public NetSessionGroup(NetSessionGroupBuilder builder) {
        this.groupKey = builder.groupKey;
        this.workers = TaskWorker.createWorkers(NumUtil.plus.ceilPower2(builder.workerSize));
        // Indexing by hash & mask reaches every worker only when the array length is a power of
        // two; for example, 8 workers give mask 7 and indexes 0..7.
        this.workerMask = workers.length - 1;
        this.authenticators = new DynamicArray<>(builder.authenticators);
        // A missing service or error handler is replaced by a shared empty instance, so later
        // calls need no null checks.
        this.sessionService = builder.sessionService == null ? EmptySessionService.INSTANCE : builder.sessionService;
        this.errorHandler = builder.errorHandler == null ? EmptySessionErrorHandler.INSTANCE : builder.errorHandler;
        this.messageHandlers = new DynamicArray<>(builder.messageHandlers);
        this.decodePipeline = builder.decodePipelineBuilder.build();
        this.encodePipeline = builder.encodePipelineBuilder.build();
        this.messageDecoders = new DynamicArray<>(builder.messageDecoders);
        this.messageEncoders = new DynamicArray<>(builder.messageEncoders);
        this.sessionMap = new ConcurrentHashMap<>(INITIALIZE_CAPACITY);
        this.sessionClientGroup = new ConcurrentHashMap<>(INITIALIZE_CAPACITY);
        this.groupService = new NetSessionGroupService(this);
    }

    public NetSessionGroupKey groupKey() {
        return groupKey;
    }

    public void addAuthenticator(NetSessionAuthenticator authenticator) {
        if (authenticator != null) {
            authenticators.add(authenticator);
        }
    }

    public NetSession getSession(String sessionId) {
        return sessionMap.get(sessionId);
    }

    public DynamicArray<NetSession> getSessions(String clientId) {
        NetSessions sessions = sessionClientGroup.get(clientId);
        // An unknown client gets a shared empty array; a known one gets an unmodifiable view
        // rather than the live collection.
        return sessions == null ? DynamicArray.<NetSession>emptyArray() : sessions.unmodifiableArray();
    }

    public void addSession(NetSession session) {
        // Only queues the work, so the session may not be registered yet when this returns.
        worker(session).execute(new AddSessionCommand(this, session));
    }

    public void removeSession(NetSession session) {
        worker(session).execute(new RemoveSessionCommand(this, session));
    }

    /**
     * Loops until compute succeeds, swallowing each exception and backing off through yieldTime
     * between attempts.
     */
    private NetSessions getSessions0(String clientId) {
        for (int i = 0; ; i++) {
            try {
                return sessionClientGroup.compute(clientId, SESSIONS_COMPUTE);
            } catch (Throwable ex) {
                // retry until the map operation succeeds
            }
            yieldTime(i);
        }
    }

    private void removeSessions0(NetSessions sessions) {
        for (int i = 0; ; i++) {
            try {
                // The two-argument remove deletes the entry only while it still maps to this same
                // NetSessions instance, so a newer instance for the client is left in place.
                sessionClientGroup.remove(sessions.getClientId(), sessions);
                return;
            } catch (Throwable ex) {
                // retry until the map operation succeeds
            }
            yieldTime(i);
        }
    }

    protected final void addSession0(NetSession session) {
        for (int i = 0; ; i++) {
            try {
                sessionMap.put(session.sessionId(), session);
                return;
            } catch (Throwable ex) {
                // retry until the map operation succeeds
            }
            yieldTime(i);
        }
    }

    protected final boolean removeSession0(NetSession session) {
        for (int i = 0; ; i++) {
            try {
                // Removal is conditional on the exact instance, and the boolean tells the commands
                // whether this call took it out, so the disconnect callback fires at most once per
                // removal.
                return sessionMap.remove(session.sessionId(), session);
            } catch (Throwable ex) {
                // retry until the map operation succeeds
            }
            yieldTime(i);
        }
    }

    /**
     * The first 100 retries only yield the thread; after that, each retry parks for 1,000,000 ns,
     * which is 1 ms.
     */
    private static void yieldTime(int count) {
        if (count < 100) {
            Thread.yield();
        } else {
            LockSupport.parkNanos(1000000L);
        }
    }

    public NetSessionGroupService getGroupService() {
        return groupService;
    }

    protected TaskWorker worker(NetSession session) {
        return worker(session.clientId());
    }

    protected TaskWorker worker(String clientId) {
        // A null client id always maps to worker 0. A negative hashCode still gives a valid index,
        // because & with the mask clears the sign: -3 & 7 = 5.
        return workers[clientId == null ? 0 : clientId.hashCode() & workerMask];
    }

    protected static abstract class HandleCommand implements Runnable {
        protected final NetSessionGroup sessionGroup;
        protected final NetSession session;

        protected HandleCommand(NetSessionGroup sessionGroup, NetSession session) {
            this.sessionGroup = sessionGroup;
            this.session = session;
        }

        public String clientId() {
            return session.clientId();
        }

        @Override
        public final void run() {
            // Fetch-or-create runs before handle, so a first session for a client finds its
            // NetSessions ready.
            NetSessions sessions = sessionGroup.getSessions0(clientId());
            try {
                handle(sessionGroup, sessions, session);
            } finally {
                // In finally, so even if handle throws, a client left with no sessions is removed
                // from the client map instead of lingering.
                if (sessions.isEmpty()) {
                    sessionGroup.removeSessions0(sessions);
                }
            }
        }

        protected abstract void handle(NetSessionGroup sessionGroup, NetSessions sessions, NetSession session);
    }

    protected static class AddSessionCommand extends HandleCommand {
        protected AddSessionCommand(NetSessionGroup sessionGroup, NetSession session) {
            super(sessionGroup, session);
        }

        @Override
        protected void handle(NetSessionGroup sessionGroup, NetSessions sessions, NetSession session) {
            NetSession oldSession = sessions.getSession(session.namespace());
            // If the namespace already holds a session whose id StrUtil.leftCompare ranks at or
            // above the new id, the new session is closed and never registered.
            if (oldSession != null && StrUtil.leftCompare(oldSession.sessionId(), session.sessionId()) >= 0) {
                session.close();
                return;
            }
            // The session is registered in the client group first and then in the id map;
            // connected is then fired with true only when nothing was replaced.
            sessions.addSession(session);
            sessionGroup.addSession0(session);
            sessionGroup.sessionService.onSessionConnected(session, oldSession == null);
            if (oldSession != null) {
                // The replaced session is taken out of the id map and closed by try-with-resources
                // whether or not this call removed it; disconnected fires with true only if it
                // did.
                boolean removed = sessionGroup.removeSession0(oldSession);
                try (oldSession) {
                    if (removed) {
                        sessionGroup.sessionService.onSessionDisconnected(oldSession, true);
                    }
                }
            }
        }
    }

    protected static class RemoveSessionCommand extends HandleCommand {
        protected RemoveSessionCommand(NetSessionGroup sessionGroup, NetSession session) {
            super(sessionGroup, session);
        }

        @Override
        protected void handle(NetSessionGroup sessionGroup, NetSessions sessions, NetSession session) {
            // Removed from the client group and the id map; try-with-resources always closes the
            // session, and disconnected fires with false only when this call removed it from the
            // map.
            sessions.remove(session);
            boolean removed = sessionGroup.removeSession0(session);
            try (session) {
                if (removed) {
                    sessionGroup.sessionService.onSessionDisconnected(session, false);
                }
            }
        }
    }
}
