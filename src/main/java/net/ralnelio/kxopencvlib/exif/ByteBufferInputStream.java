/*
 * Adapts a ByteBuffer to an InputStream. Each read consumes bytes from the buffer's current
 * position, and returns -1 once none remain.
 */
package net.ralnelio.kxopencvlib.exif;

import java.io.InputStream;
import java.nio.ByteBuffer;

class ByteBufferInputStream extends InputStream {
    private ByteBuffer mBuf;
    public ByteBufferInputStream(ByteBuffer buf) {
        mBuf = buf;
    }
    public int read() {
        return !mBuf.hasRemaining() ? -1 : mBuf.get() & 0xFF;
    }

    public int read(byte[] bytes, int off, int len) {
        if (!mBuf.hasRemaining()) {
            return -1;
        }
        // A request larger than what is left is cut short. For example, len 10 with 4 bytes
        // remaining copies 4 and returns 4.
        int count = Math.min(len, mBuf.remaining());
        mBuf.get(bytes, off, count);
        return count;
    }
}
