/*
 * Mutable, serializable carrier for one incoming connection attempt: the method and URI, the local
 * and remote endpoints, and a map of string parameters, filled through setters and read back
 * through getters.
 */
package org.zj2.lite.sdk.net.session.entity;

import java.io.Serializable;
import java.util.Map;

public class NetConnectRequest implements Serializable {

    /**
     * Fixed serial version, so serialized forms stay compatible while the field set stays the
     * same.
     */
    private static final long serialVersionUID = 5135912290265553475L;

    private String method;
    private String uri;
    private String localAddress;
    private int localPort;
    private String remoteAddress;
    private int remotePort;
    /**
     * May be null until setParams is called; nothing here creates a default map.
     */
    private Map<String, String> params;

    public String getMethod() {
        return this.method;
    }

    public String getUri() {
        return this.uri;
    }

    /**
     * the local address
     */
    public String getLocalAddress() {
        return this.localAddress;
    }

    /**
     * the local port
     */
    public int getLocalPort() {
        return this.localPort;
    }

    /**
     * the remote address
     */
    public String getRemoteAddress() {
        return this.remoteAddress;
    }

    /**
     * the remote port
     */
    public int getRemotePort() {
        return this.remotePort;
    }

    /**
     * Returns the stored map itself, so changes a caller makes are seen by every later reader.
     */
    public Map<String, String> getParams() {
        return this.params;
    }


    public void setMethod(final String method) {
        this.method = method;
    }

    public void setUri(final String uri) {
        this.uri = uri;
    }

    public void setLocalAddress(final String localAddress) {
        this.localAddress = localAddress;
    }

    public void setLocalPort(final int localPort) {
        this.localPort = localPort;
    }

    public void setRemoteAddress(final String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setRemotePort(final int remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * Keeps the caller's map by reference rather than copying it.
     */
    public void setParams(final Map<String, String> params) {
        this.params = params;
    }

}
