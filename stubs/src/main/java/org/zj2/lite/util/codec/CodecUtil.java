// Stand-in for the maker's library class org.zj2.lite.util.codec.CodecUtil, which no registry serves.
package org.zj2.lite.util.codec;

import java.nio.ByteBuffer;

public class CodecUtil {
    public static final CodecUtil plus = new CodecUtil();

    private static final ThreadLocal<CodecBuffer> BUFFERS = ThreadLocal.withInitial(CodecBuffer::new);

    /**
     * This thread's scratch buffers.
     */
    public CodecBuffer getBuffer() {
        return BUFFERS.get();
    }

    public static class CodecBuffer {
        private final byte[] heapBuffer = new byte[8192];
        private final ByteBuffer directBuffer = ByteBuffer.allocateDirect(8192);

        public byte[] heapBuffer() {
            return heapBuffer;
        }

        public ByteBuffer directBuffer() {
            return directBuffer;
        }
    }
}
