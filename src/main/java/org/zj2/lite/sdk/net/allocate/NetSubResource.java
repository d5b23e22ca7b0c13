/*
 * Describes a range, by offset and length, inside a raw resource. The constructor taking only a
 * parent borrows the parent's raw object, so every slice shares it. On release, the range goes
 * back to the parent's recycle, or, with no parent, the raw object itself is freed through
 * NetResourceUtil.
 */
package org.zj2.lite.sdk.net.allocate;

public class NetSubResource<T> extends AbstractNetResource<T> {

    protected final NetAllocatableResource<T> parent;
    protected final T raw;

    public NetSubResource(NetAllocatableResource<T> parent, long resourceOffset, long resourceLength) {
        this(parent, parent.raw(), resourceOffset, resourceLength);
    }

    public NetSubResource(T raw, long resourceOffset, long resourceLength) {
        this(null, raw, resourceOffset, resourceLength);
    }

    public NetSubResource(NetAllocatableResource<T> parent, T raw, long resourceOffset, long resourceLength) {
        super(resourceOffset, resourceLength);

        this.parent = parent;
        this.raw = raw;
    }

    public NetResource<T> parent() {
        return parent;
    }

    @Override
    protected void releaseImpl() {
        if (parent != null) {
            parent.recycle(resourceOffset, resourceLength);
        } else {
            NetResourceUtil.freeResource(raw);
        }
    }

    @Override
    public T raw() {
        return raw;
    }
}
