/*
 * Wraps a native file writer for one path. Each public call encodes a request for the stored user
 * and path into a direct buffer, and passes it with any data buffer to a native method that
 * returns a JbootFuture. The call then blocks on that future for a timeout in seconds. An
 * ExecutionException becomes an IOException carrying the underlying cause, while a timeout or any
 * other exception is wrapped whole. The request buffer goes back to JbootBufferFactory once the
 * wait ends, and close releases native state through destroy, after which writeDirect refuses to
 * run.
 */
package com.alibaba.jboot;

import bigboot.protocol.type.CltFlushMultipartUploadReply;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.future.ByteBufferFuture;
import com.alibaba.jboot.jni.NativeClass;
import com.alibaba.jboot.protocols.CltWriterCacheRequestWrapper;
import com.alibaba.jboot.protocols.CommonJRequestWrapper;
import com.alibaba.jfs.JindoRequestPath;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class JbootJfsWriter extends NativeClass {
    private final JindoRequestPath path;
    private final UserLoginInfo ugi;
    /**
     * Set only by close under the object's monitor; writeDirect reads it under the same monitor.
     */
    private boolean closed = false;
    /**
     * Handed out through getWriterLock; no method of this class acquires it, so any locking around
     * writes is up to the caller.
     */
    private ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    /**
     * Timeout in seconds used by the overloads that take none, so 600 means waiting up to ten
     * minutes.
     */
    private int DEFAULT_FUTURE_TIMEOUT = 600;

    public JbootJfsWriter(UserLoginInfo ugi, String path) {
        this.ugi = ugi;
        // The second argument of JindoRequestPath is null here; the other constructor takes a path
        // the caller already built.
        this.path = new JindoRequestPath(path, null);
    }
    public JbootJfsWriter(UserLoginInfo ugi, JindoRequestPath path) {
        this.ugi = ugi;
        this.path = path;
    }

    public void write(ByteBuffer buffer) throws IOException {
        write(buffer, DEFAULT_FUTURE_TIMEOUT);
    }

    public void directUpload(ByteBuffer buffer) throws IOException {
        directUpload(buffer, DEFAULT_FUTURE_TIMEOUT);
    }

    public ReentrantReadWriteLock getWriterLock() {
        return rwl;
    }

    /**
     * Runs entirely under the object's monitor, so it cannot overlap close, finalizeFile() or
     * another writeDirect, and a closed writer fails before any request is built. The request
     * carries the block index, the writeRam flag and two flags fixed to true, and the wait always
     * uses the default timeout.
     */
    public void writeDirect(ByteBuffer buffer, long blockIdx, boolean writeRam) throws IOException {
        synchronized (this) {
            if (closed) {
                throw new IOException("JbootBlockletWriter is closed");
            }
            ByteBuffer request = new CltWriterCacheRequestWrapper(ugi, path, blockIdx, true, true, writeRam).toDirectBuffer();

            try {
                JbootFuture f = writeDirect(request, buffer);
                f.get(DEFAULT_FUTURE_TIMEOUT, TimeUnit.SECONDS);
            } catch (ExecutionException ee) {
                // Unwraps the cause so the caller sees the native failure rather than the future's
                // wrapper; a TimeoutException from get falls to the next branch instead.
                throw new IOException(ee.getCause());
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                // Runs whether the wait succeeds, fails or times out, so the request buffer is
                // released on every exit.
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Takes no lock, so callers coordinate concurrent writes themselves, for example through
     * getWriterLock.
     */
    public void write(ByteBuffer buffer, int timeoutInSecond) throws IOException {
        ByteBuffer request = new CommonJRequestWrapper(ugi, path).toDirectBuffer();
        try {
            JbootFuture f = writeInternal(request, buffer);
            f.get(timeoutInSecond, TimeUnit.SECONDS);
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    public void directUpload(ByteBuffer buffer, int timeoutInSecond) throws IOException {
        ByteBuffer request = new CommonJRequestWrapper(ugi, path).toDirectBuffer();
        try {
            JbootFuture f = directUpload(request, buffer);
            f.get(timeoutInSecond, TimeUnit.SECONDS);
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    public CltFlushMultipartUploadReply flushMultipartUpload() throws IOException {
        return flushMultipartUpload(DEFAULT_FUTURE_TIMEOUT);
    }

    public CltFlushMultipartUploadReply flushMultipartUpload(int timeoutInSecond) throws IOException {
        ByteBuffer request = new CommonJRequestWrapper(ugi, path).toDirectBuffer();
        try {
            // ByteBufferFuture wraps the native future so that get yields the reply bytes, which
            // are then read as a CltFlushMultipartUploadReply.
            ByteBufferFuture f = new ByteBufferFuture(flushMultipartUploadInternal(request));
            ByteBuffer result = f.get(timeoutInSecond, TimeUnit.SECONDS);
            return CltFlushMultipartUploadReply.getRootAsCltFlushMultipartUploadReply(result);
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    public void flushFile(int timeoutInSecond) throws IOException {
        ByteBuffer request = new CommonJRequestWrapper(ugi, path).toDirectBuffer();
        try {
            JbootFuture f = flushInternal(request);
            f.get(timeoutInSecond, TimeUnit.SECONDS);
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    public void finalizeFile() throws IOException {
        // Holds the object's monitor for the whole finalize, serializing it with writeDirect and
        // close; the timed overload takes no lock.
        synchronized (this) {
            finalizeFile(DEFAULT_FUTURE_TIMEOUT);
        }
    }

    public void finalizeFile(int timeoutInSecond) throws IOException {
        ByteBuffer request = new CommonJRequestWrapper(ugi, path).toDirectBuffer();
        try {
            JbootFuture f = finalizeInternal(request);
            f.get(timeoutInSecond, TimeUnit.SECONDS);
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * A second call returns before destroy, so native state is released at most once.
     */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            destroy();
            closed = true;
        }
    }

    public boolean isClose() {
        return closed;
    }

    /**
     * Each native entry point starts the operation and returns a future that the public methods
     * wait on; request holds the encoded user and path.
     */
    private native JbootFuture writeInternal(ByteBuffer request, ByteBuffer buffer);

    private native JbootFuture writeDirect(ByteBuffer request, ByteBuffer buffer);

    private native JbootFuture flushInternal(ByteBuffer request);

    private native JbootFuture finalizeInternal(ByteBuffer request);

    private native JbootFuture flushMultipartUploadInternal(ByteBuffer request);

    private native JbootFuture directUpload(ByteBuffer request, ByteBuffer buffer);

    @Override
    protected native void destroy();
}
