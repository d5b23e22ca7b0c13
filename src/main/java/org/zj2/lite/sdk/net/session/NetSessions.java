/*
 * Tracks the sessions of one client id, keeping one session per namespace as long as they are
 * added through addSession. addSession replaces, in place, a session whose namespace equals the
 * new one and returns the old session, or else appends and returns null. remove matches by
 * identity and getSession scans for a namespace. Null slots are skipped during these scans.
 */
package org.zj2.lite.sdk.net.session;

import org.zj2.lite.common.util.StrUtil;
import org.zj2.lite.util.DynamicArray;

public class NetSessions extends DynamicArray<NetSession> {

    private final String clientId;

    public NetSessions(String clientId) {
        super(2, 2);
        this.clientId = clientId;
    }

    /**
     * 客户端唯一标记
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * 添加信息
     *
     * @param session new session
     * @return old session
     */
    NetSession addSession(NetSession session) {
        // For example, with sessions for namespaces web and app, adding a new app session
        // overwrites slot 1, returns the old app session and leaves the size at 2.
        String namespace = session.namespace();
        for (int i = 0, len = size(); i < len; i++) {
            NetSession s = rawGet(i);
            if (s == null) {
                continue;
            }
            if (StrUtil.equals(s.namespace(), namespace)) {
                rawSet(i, session);
                return s;
            }
        }
        add(session);
        return null;
    }

    /**
     * 移除会话
     *
     * @param session 需要移除的会话
     * @return 成功返回 true 否则返回false
     */
    boolean remove(NetSession session) {
        for (int i = 0, len = size(); i < len; i++) {
            // Matching uses ==, so a different session object with the same namespace is not
            // removed.
            if (rawGet(i) == session) {
                removeByIdx(i);
                return true;
            }
        }
        return false;
    }

    /**
     * @param namespace 命名空间
     */
    public NetSession getSession(String namespace) {
        // A null namespace returns null without scanning.
        if (namespace == null) {
            return null;
        }
        // Reads the backing array and the size once into locals and scans only the first size
        // slots, casting each one to NetSession.
        final Object[] localArray = this.rawArray();
        final int localSize = this.size();
        if (localSize > 0 && localArray != null) {
            for (int i = 0; i < localSize; i++) {
                NetSession s = (NetSession) localArray[i];
                if (s != null && StrUtil.equals(namespace, s.namespace())) {
                    return s;
                }
            }
        }
        return null;
    }
}
