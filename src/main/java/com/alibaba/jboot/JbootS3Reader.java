package com.alibaba.jboot;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.jni.NativeClass;
import com.alibaba.jboot.protocols.CltReaderRequestWrapper;
import com.alibaba.jfs.JindoRequestPath;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A Reader used by JbootS3.
 */
public class JbootS3Reader extends NativeClass {
  /**
   * virtual path to read
   */
  private final String path;
  /**
   * native namespace connector pointer
   */
  private final long nsPtr;
  /**
   * user and group information
   */
  private final UserLoginInfo ugi;
  /**
   * flag of this S3 reader is closed or not.
   */
  private boolean closed = false;
  /**
   * Timeout in seconds, used by the read overloads that take no timeout argument.
   */
  private int DEFAULT_FUTURE_TIMEOUT  = 600;

  /**
   * Constructor of JbootS3Reader.
   *
   * @param ugi user and group information of user.
   * @param path path to read.
   */
  public JbootS3Reader(UserLoginInfo ugi, JindoRequestPath path) {
    this.ugi = ugi;
    this.path = path.getPath();
    this.nsPtr = path.getNsConnectorPtr();
  }

  /**
   * read data content in a known area.
   *
   * @param targetOffset read start offset
   * @param targetLength read length
   * @param directBuffer  the byte buffer to hold read data.
   * @throws IOException
   */
  public void read(long targetOffset, long targetLength, ByteBuffer directBuffer) throws IOException {
    // Reads sequentially and does not force a read from remote storage.
    read(targetOffset, targetLength, directBuffer, false, false);
  }

  /**
   * read data content in a known area.
   *
   * @param targetOffset read start offset
   * @param targetLength read length
   * @param directBuffer  the byte buffer to hold read data.
   * @param forceOss force to read from remote storage.
   * @throws IOException
   */
  public void randomRead(long targetOffset, long targetLength, ByteBuffer directBuffer, boolean forceOss)
      throws IOException {
    read(targetOffset, targetLength, directBuffer, forceOss, true);
  }

  public void read(long targetOffset, long targetLength, ByteBuffer directBuffer, boolean forceOss, boolean randomRead) throws IOException {
    read(targetOffset, targetLength, directBuffer, forceOss, randomRead, DEFAULT_FUTURE_TIMEOUT);
  }

  /**
   * targetLength is cast to int for the buffer limit. It must fit in an int and must not exceed
   * the buffer capacity, or setting the limit fails and the failure surfaces as an IOException.
   * The request buffer always goes back to JbootBufferFactory, even on failure.
   */
  public void read(long targetOffset, long targetLength, ByteBuffer directBuffer,
                   boolean forceOss, boolean randomRead, int timeout) throws IOException {
    ByteBuffer request = new CltReaderRequestWrapper(ugi, new JindoRequestPath(path, nsPtr, null), targetOffset, targetLength, forceOss, randomRead).toDirectBuffer();
    try {
      JbootFuture f = read(request, directBuffer);
      directBuffer.position(0);
      directBuffer.limit((int)targetLength);
      // Waits up to timeout seconds. A timeout or interrupt is wrapped in an IOException, and an
      // ExecutionException is unwrapped to its cause.
      f.get(timeout, TimeUnit.SECONDS);
    } catch (ExecutionException ee) {
      throw new IOException(ee.getCause());
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      JbootBufferFactory.returnBuffer(request);
    }
  }

  /**
   * block io close
   */
  public void close()  {
    // close can be called more than once, and destroy() runs at most once per reader, under this
    // reader's lock.
    synchronized (this) {
      if (closed) {
        return;
      }
      destroy();
      closed = true;
    }
  }

  private native JbootFuture read(ByteBuffer request, ByteBuffer directBuffer);
  @Override
  protected native void destroy();
}
