/*
 * Writes one path through native code. Each write, flush and finalize operation builds a direct
 * request buffer holding user info and path, plus block index and writeRam for writeDirect. It
 * passes that buffer and any data buffer to a native method returning a future and waits up to a
 * timeout, 600 seconds by default. An ExecutionException is rethrown as its cause, other failures
 * are wrapped as IOException, and the request buffer is returned in finally. flushMultipartUpload
 * parses the native result into a reply; close destroys the native side once.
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

public class JbootHdfsWriter extends NativeClass {
	private final JindoRequestPath path;
	private final UserLoginInfo ugi;
	private boolean closed = false;
	/**
	 * Handed out only by getWriterLock, and no method here acquires it, so it serves callers that
	 * coordinate their own access to this writer.
	 */
	private ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	/**
	 * Wait in seconds used by the overloads that take no timeout argument.
	 */
	private int DEFAULT_FUTURE_TIMEOUT = 600;

	public JbootHdfsWriter(UserLoginInfo ugi, String path) {
		this.ugi = ugi;
		this.path = new JindoRequestPath(path, null);
	}

	public JbootHdfsWriter(UserLoginInfo ugi, JindoRequestPath path) {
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
		return this.rwl;
	}

	public void writeDirect(ByteBuffer buffer, long blockIdx, boolean writeRam) throws IOException {
		// Only this method checks closed. It holds the monitor for the whole wait, so it cannot
		// overlap close or the no-argument finalizeFile.
		synchronized (this) {
			if (closed) throw new IOException("JbootBlockletWriter is closed");

			ByteBuffer request = new CltWriterCacheRequestWrapper(ugi, path, blockIdx, true, true, writeRam)
					.toDirectBuffer();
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
	 * Sends a request carrying only user info and path, with the data buffer alongside. It takes
	 * no lock and does not check closed.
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

	/**
	 * Builds the same request and waits the same way as write, but hands the data to the native
	 * directUpload instead of writeInternal.
	 */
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
			// ByteBufferFuture wraps the native future so that get yields the result buffer, which
			// getRootAsCltFlushMultipartUploadReply then reads into the reply.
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

	/**
	 * Flush sends no data buffer and has no default-timeout overload, so callers always pass the
	 * wait.
	 */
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
		// This overload holds the monitor for the whole wait; calling the timed overload directly
		// does not.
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

	public void close() {
		synchronized (this) {
			// The flag is checked under the monitor, so destroy runs at most once however often
			// close is called.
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
	 * Native entry points; each returns a JbootFuture that the public methods above block on.
	 */
	private native JbootFuture writeInternal(ByteBuffer request, ByteBuffer data);

	private native JbootFuture writeDirect(ByteBuffer request, ByteBuffer buffer);

	private native JbootFuture flushInternal(ByteBuffer request);

	private native JbootFuture finalizeInternal(ByteBuffer request);

	private native JbootFuture flushMultipartUploadInternal(ByteBuffer request);

	private native JbootFuture directUpload(ByteBuffer request, ByteBuffer data);

	@Override
	protected native void destroy();
}
