/*
 * Native admin operations, each taking a request buffer and returning a JbootFuture. The
 * constructor passes this class to JbootNative.initOnceNativeClass. The private static init builds
 * a JbootCache, which runs that class's constructor whenever init is called.
 */
package com.alibaba.jboot;

import com.alibaba.jboot.jni.NativeClass;

import java.nio.ByteBuffer;

public class OssAdmin extends NativeClass {
  public OssAdmin() {
    JbootNative.initOnceNativeClass(this.getClass());
  }

  private static void init() {
    new JbootCache();
  }

  public native JbootFuture archive(ByteBuffer request);

  public native JbootFuture keyCreate(ByteBuffer request);
  public native JbootFuture keyList(ByteBuffer request);
  public native JbootFuture keyRoll(ByteBuffer request);

  public native JbootFuture reportSummary(ByteBuffer request);
  public native JbootFuture recover(ByteBuffer request);

  // destructor of native method
  @Override
  protected native void destroy();
}
