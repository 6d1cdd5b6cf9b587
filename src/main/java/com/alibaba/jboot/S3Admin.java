/*
 * Native admin operations that take a request buffer and return a JbootFuture. The constructor
 * passes this class to JbootNative.initOnceNativeClass. The private static init builds a JbootS3,
 * whose constructor does the same for JbootS3.
 */
package com.alibaba.jboot;

import com.alibaba.jboot.jni.NativeClass;

import java.nio.ByteBuffer;

public class S3Admin extends NativeClass {

  public S3Admin() {
    JbootNative.initOnceNativeClass(this.getClass());
  }

  private static void init() {
    new JbootS3();
  }

  public native JbootFuture archive(ByteBuffer request);
  public native JbootFuture metaDiff(ByteBuffer request);
  public native JbootFuture metaSync(ByteBuffer request);

  public native JbootFuture keyCreate(ByteBuffer request);
  public native JbootFuture keyList(ByteBuffer request);
  public native JbootFuture keyRoll(ByteBuffer request);

  public native JbootFuture reportSummary(ByteBuffer request);

  // destructor of native method
  @Override
  protected native void destroy();
}
