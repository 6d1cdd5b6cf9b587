/*
 * Java face of a native S3-style client. Every operation is a native method that takes its
 * parameters in a request ByteBuffer and returns a JbootFuture for the caller to wait on. A few
 * transfers also pass a direct buffer for data, while create and open hand a JbootS3Writer or
 * JbootS3Reader object to the native side. Native setup is started from the constructor, and
 * destroy overrides NativeClass's teardown with native code.
 */
package com.alibaba.jboot;

import com.alibaba.jboot.jni.NativeClass;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Jboot S3 protocol.
 */
public class JbootS3 extends NativeClass {
  /**
   * Each instance passes its class to JbootNative.initOnceNativeClass before any native method can
   * be called on it.
   */
  public JbootS3() {
    JbootNative.initOnceNativeClass(this.getClass());
  }

  // static native method
  private synchronized static native void init();
  /**
   * Only readObject, putObject and uploadPart take a second direct buffer next to the request;
   * every other operation carries its input in the request buffer alone.
   */
  public native JbootFuture readObject(ByteBuffer request, ByteBuffer directBuffer) throws IOException;
  public native JbootFuture putObject(ByteBuffer request, ByteBuffer directBuffer) throws IOException;

  public native JbootFuture initUploadObject(ByteBuffer request) throws IOException;
  public native JbootFuture uploadPart(ByteBuffer request, ByteBuffer directBuffer) throws IOException;
  public native JbootFuture copyPart(ByteBuffer request) throws IOException;
  public native JbootFuture completeUploadObject(ByteBuffer request) throws IOException;
  public native JbootFuture listMultipartUpload(ByteBuffer request) throws IOException;
  public native JbootFuture abortUploadObject(ByteBuffer request) throws IOException;

  public native JbootFuture mkdir(ByteBuffer request) throws IOException;
  public native JbootFuture rename(ByteBuffer request) throws IOException;
  public native JbootFuture renameNamespace(ByteBuffer request) throws IOException;
  public native JbootFuture delete(ByteBuffer request) throws IOException;
  public native JbootFuture getStatus(ByteBuffer request) throws IOException;
  /**
   * create and open pass a Java writer or reader object to the native side along with the request,
   * instead of a data buffer.
   */
  public native JbootFuture create(ByteBuffer request, JbootS3Writer writer) throws IOException;
  public native JbootFuture open(ByteBuffer request, JbootS3Reader reader) throws IOException;
  public native JbootFuture list(ByteBuffer request) throws IOException;
  public native JbootFuture getFileBlockLocations(ByteBuffer request) throws IOException;
  public native JbootFuture checkPermission(ByteBuffer request) throws IOException;
  public native JbootFuture cache(ByteBuffer request) throws IOException;
  public native JbootFuture uncache(ByteBuffer request) throws IOException;
  public native JbootFuture archive(ByteBuffer request) throws IOException;
  public native JbootFuture unarchive(ByteBuffer request) throws IOException;
  public native JbootFuture checkProgress(ByteBuffer request) throws IOException;
  public native JbootFuture getContentSummary(ByteBuffer request) throws IOException;
  public native JbootFuture getFileChecksum(ByteBuffer request) throws IOException;
  public native JbootFuture getFileChecksum2(ByteBuffer request) throws IOException;
  public native JbootFuture atomicCache(ByteBuffer request) throws IOException;
  public native JbootFuture archiveDir(ByteBuffer request) throws IOException;
  public native JbootFuture restoreDir(ByteBuffer request) throws IOException;
  public native JbootFuture unarchiveDir(ByteBuffer request) throws IOException;

  /**
   * The only future-returning operation that takes no request buffer.
   */
  public native JbootFuture destroyCache();

  // destructor of native method
  @Override
  protected native void destroy();
}
