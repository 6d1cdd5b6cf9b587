/*
 * Reads byte ranges of one path into a caller's buffer through native code. Every overload ends in
 * the six-argument read. That read encodes offset, length and two flags with the user and path,
 * starts the native read and waits on its future.
 */
package com.alibaba.jboot;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.jni.NativeClass;
import com.alibaba.jboot.protocols.CltReaderRequestWrapper;
import com.alibaba.jfs.JindoRequestPath;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class JbootOssReader extends NativeClass {
    private final String path;
    private final long nsPtr;
    private final UserLoginInfo ugi;
    private boolean closed = false;
    private int DEFAULT_FUTURE_TIMEOUT = 600;

    public JbootOssReader(UserLoginInfo ugi, JindoRequestPath path) {
        this.ugi = ugi;
        this.path = path.getPath();
        // The path string and connector pointer are kept apart and joined into a new
        // JindoRequestPath for each read.
        this.nsPtr = path.getNsConnectorPtr();
    }

    public void read(long offset, long length, ByteBuffer buffer) throws IOException {
        // Plain reads clear both flags; randomRead sets randomRead and passes readOssOnly through.
        read(offset, length, buffer, false, false);
    }

    public void randomRead(long offset, long length, ByteBuffer buffer, boolean readOssOnly)
            throws IOException {
        read(offset, length, buffer, readOssOnly, true);
    }

    public void read(long offset, long length, ByteBuffer buffer, boolean readOssOnly, boolean randomRead)
            throws IOException {
        read(offset, length, buffer, readOssOnly, randomRead, DEFAULT_FUTURE_TIMEOUT);
    }

    public void read(long offset, long length, ByteBuffer buffer, boolean readOssOnly, boolean randomRead, int timeout)
            throws IOException {
        ByteBuffer request = new CltReaderRequestWrapper(
                ugi, new JindoRequestPath(path, nsPtr, null), offset, length, readOssOnly, randomRead)
                .toDirectBuffer();
        try {
            JbootFuture f = read(request, buffer);
            // The buffer is set to position 0 and limit length right after the native read starts,
            // so on return it covers exactly the requested range; for length 1024 that is bytes 0
            // to 1024. length is cast to int and must not exceed the buffer's capacity, otherwise
            // limit throws and the call fails with IOException.
            buffer.position(0);
            buffer.limit((int) length);
            f.get(timeout, TimeUnit.SECONDS);
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }

    }

    public void close() {
        synchronized (this) {
            // A second close returns early, so destroy runs once.
            if (closed) {
                return;
            }
            destroy();
            closed = true;
        }
    }

    private native JbootFuture read(ByteBuffer request, ByteBuffer reply);

    @Override
    protected native void destroy();
}
