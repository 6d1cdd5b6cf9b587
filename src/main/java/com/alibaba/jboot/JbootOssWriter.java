/*
 * Writes one path to object storage through native code and records the request id, etag and
 * version id the service reports. Each call encodes the user and path into a direct buffer, calls
 * a native method that returns a future, and blocks on it with a timeout in seconds. An
 * ExecutionException is unwrapped to its cause, and other exceptions are wrapped as IOException.
 * directUpload and finalizeFile read a reply from the future and update the stored identifiers.
 * The request buffer goes back to JbootBufferFactory on every exit, and close releases native
 * state once.
 */
package com.alibaba.jboot;

import bigboot.protocol.type.CltFlushMultipartUploadReply;
import bigboot.protocol.type.CltOssDirectUploadResponse;
import bigboot.protocol.type.CltOssWriteCloseResponse;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.future.ByteBufferFuture;
import com.alibaba.jboot.jni.NativeClass;
import com.alibaba.jboot.protocols.CltWriterCacheRequestWrapper;
import com.alibaba.jboot.protocols.CommonJRequestWrapper;
import com.alibaba.jfs.JindoRequestPath;
import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class JbootOssWriter extends NativeClass {
    private final JindoRequestPath path;
    private final UserLoginInfo ugi;
    /**
     * Set by close under the object's monitor; writeDirect rejects work once it is true.
     */
    private boolean closed = false;
    /**
     * Only returned to callers; no method here acquires it.
     */
    private ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    /**
     * Filled, together with etag and versionId, from the last directUpload reply or the last
     * finalizeFile reply that carried a request id; null before either.
     */
    private String requestId;
    private String etag;
    private String versionId;
    /**
     * In seconds; the overloads without a timeout wait up to 600.
     */
    private int DEFAULT_FUTURE_TIMEOUT = 600;

    public JbootOssWriter(UserLoginInfo ugi, JindoRequestPath path) {
        this.ugi = ugi;
        this.path = path;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getEtag() {
        return etag;
    }

    public String getVersionId() {
        return versionId;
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
     * Synchronized with close and finalizeFile(), checks closed first and uses the default
     * timeout. The request carries the block index, writeRam and two flags fixed to true.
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
                throw new IOException(ee.getCause());
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Takes no lock; callers that need ordering between writes can use getWriterLock.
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
            // ByteBufferFuture turns the native future into the reply bytes, which are parsed as a
            // CltOssDirectUploadResponse.
            ByteBufferFuture f = new ByteBufferFuture(directUpload(request, buffer));
            ByteBuffer result = f.get(timeoutInSecond, TimeUnit.SECONDS);
            CltOssDirectUploadResponse response = CltOssDirectUploadResponse.getRootAsCltOssDirectUploadResponse(result);
            // All three identifiers are replaced from every successful reply, without the empty
            // check that finalizeFile applies.
            this.requestId = response.requestId();
            this.etag = response.etag();
            this.versionId = response.versionId();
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
        // Serialized with writeDirect and close on the object's monitor; the timed overload takes
        // no lock.
        synchronized (this) {
            finalizeFile(DEFAULT_FUTURE_TIMEOUT);
        }
    }

    public void finalizeFile(int timeoutInSecond) throws IOException {
        ByteBuffer request = new CommonJRequestWrapper(ugi, path).toDirectBuffer();
        try {
            ByteBufferFuture f = new ByteBufferFuture(finalizeInternal(request));
            ByteBuffer result = f.get(timeoutInSecond, TimeUnit.SECONDS);
            CltOssWriteCloseResponse response = CltOssWriteCloseResponse.getRootAsCltOssWriteCloseResponse(result);

            // StringUtils.isEmpty is true for null or an empty string, so a close reply without a
            // request id keeps the identifiers from an earlier directUpload instead of clearing
            // them.
            if (!StringUtils.isEmpty(response.requestId())) {
                this.requestId = response.requestId();
                this.etag = response.etag();
                this.versionId = response.versionId();
            }
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Returns early on a repeat call, so destroy runs at most once.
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
     * Each native call starts the operation and returns a future; the futures from
     * finalizeInternal, directUpload and flushMultipartUploadInternal complete with reply bytes
     * that the public methods parse.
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
