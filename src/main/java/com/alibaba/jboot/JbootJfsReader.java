/*
 * Native-backed reader for byte ranges of one path, kept as a path string and a namespace
 * connector pointer. Every read overload reaches the timed read. That method encodes user info,
 * path, offset, length, readOssOnly and randomRead into a direct request buffer, starts the native
 * read into the caller's buffer and blocks on the future, 600 seconds by default. close is
 * idempotent.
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

public class JbootJfsReader extends NativeClass {
	private final String path;
	private final long nsPtr;
	private final UserLoginInfo ugi;
	private boolean closed = false;
	private int DEFAULT_FUTURE_TIMEOUT = 600;

	public JbootJfsReader(UserLoginInfo ugi, JindoRequestPath path) {
		this.ugi = ugi;
		this.path = path.getPath();
		this.nsPtr = path.getNsConnectorPtr();
	}

	public void read(long offset, long length, ByteBuffer buffer) throws IOException {
		read(offset, length, buffer, false, false);
	}

	public void randomRead(long offset, long length, ByteBuffer buffer, boolean readOssOnly) throws IOException {
		read(offset, length, buffer, readOssOnly, true);
	}

	public void read(long offset, long length, ByteBuffer buffer, boolean readOssOnly, boolean randomRead) throws IOException {
		read(offset, length, buffer, readOssOnly, randomRead, DEFAULT_FUTURE_TIMEOUT);
	}

	public void read(long offset, long length, ByteBuffer buffer, boolean readOssOnly, boolean randomRead, int timeout)
			throws IOException {
		ByteBuffer request = new CltReaderRequestWrapper(ugi, new JindoRequestPath(path, nsPtr, null), offset, length, readOssOnly, randomRead).toDirectBuffer();
		try {
			JbootFuture f = read(request, buffer);
			// The buffer is rewound to position 0 with limit length so the caller sees exactly the
			// requested bytes; a length above the capacity makes limit throw.
			buffer.position(0);
			buffer.limit((int) length);
			f.get(timeout, TimeUnit.SECONDS);
		} catch (ExecutionException ee) {
			// Execution failures are rethrown with their cause, while a timeout or interruption is
			// wrapped whole.
			throw new IOException(ee.getCause());
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			JbootBufferFactory.returnBuffer(request);
		}
	}

	public void close() {
		synchronized (this) {
			if (closed) {
				return;
			}
			destroy();
			closed = true;
		}
	}

	@Override
	protected native void destroy();

	private native JbootFuture read(ByteBuffer request, ByteBuffer result);
}
