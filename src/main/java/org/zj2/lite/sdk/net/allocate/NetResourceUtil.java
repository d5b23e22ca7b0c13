/*
 * Frees raw resources by type: Closeable ones are closed, Releasable ones released, and direct
 * ByteBuffers freed by calling their internal cleaner through reflection. The two reflective
 * methods are looked up once when the class loads. If either stays null, freeing a direct buffer
 * does nothing.
 */
package org.zj2.lite.sdk.net.allocate;

import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj2.lite.common.Releasable;
import org.zj2.lite.common.util.ClassUtil;

public class NetResourceUtil {

    static final Logger log = LoggerFactory.getLogger("org.zj2.lite.sdk.net.allocator");

    private static Method cleanerMethod = null;
    private static Method cleanMethod = null;

    static {
        try {
            // Looks up the JDK-internal buffer class by name; if it is absent, the catch leaves
            // both methods null.
            Class<?> type = Class.forName("java.nio.DirectByteBuffer");
            cleanerMethod = ClassUtil.getMethod(type, "cleaner");
            if (cleanerMethod != null) {
                // clean is resolved on the cleaner method's declared return type, not on the
                // runtime class of any cleaner object.
                cleanMethod = ClassUtil.getMethod(cleanerMethod.getReturnType(), "clean");
            }
        } catch (ClassNotFoundException e) {
            // ignore
        }
    }

    /**
     * 释放一个直接 ByteBuffer。如果该 ByteBuffer 是堆内存缓冲区,则不执行任何操作。
     *
     * @param buffer 要释放的 ByteBuffer。
     *               <p>
     *               该方法通过反射调用底层的 cleaner 来释放直接内存缓冲区。
     */
    public static void freeBuffer(ByteBuffer buffer) {
        if (!buffer.isDirect()) {
            // 堆内存不需要特殊处理。
            return;
        }

        if (cleanerMethod == null || cleanMethod == null) {
            // 如果无法获取到 cleaner 方法,则无法手动释放直接内存缓冲区。
            return;
        }

        try {
            // 调用 buffer.cleaner() 获取 cleaner对象。
            Object cleaner = cleanerMethod.invoke(buffer);
            if (cleaner != null) {
                // 调用 cleaner.clean() 来释放直接内存缓冲区。
                cleanMethod.invoke(cleaner);
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            // 忽略反射调用过程中的异常。
        }
    }

    /**
     * 释放给定的资源对象。
     * <p>
     * 该方法根据资源类型不同采取不同的释放策略：
     * - 如果资源实现了Closeable接口，则调用其close方法；
     * - 如果资源实现了Releasable接口，则调用其release方法；
     * - 如果资源是一个ByteBuffer实例，则调用freeBuffer进行释放；
     * - 对于其他类型的资源，默认不执行任何操作。
     *
     * @param resource 要释放的资源对象，可以是Closeable、Releasable或ByteBuffer类型
     */
    public static void freeResource(Object resource) {
        try {
            // Checks run in this order, so an object that is both Closeable and Releasable is only
            // closed. Any Throwable is logged and swallowed, so a failing close never propagates
            // to the caller, including a Cleaner action.
            if (resource instanceof Closeable) {
                ((Closeable) resource).close();
            } else if (resource instanceof Releasable) {
                ((Releasable) resource).release();
            } else if (resource instanceof ByteBuffer) {
                freeBuffer((ByteBuffer) resource);
            }
        } catch (Throwable e) {
            log.error("resource release error", e);
        }
    }

}
