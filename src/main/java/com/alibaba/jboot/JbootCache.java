package com.alibaba.jboot;

import com.alibaba.jboot.jni.NativeClass;

/**
 * Jboot cache.
 */
public class JbootCache extends NativeClass {
  /**
   * Every construction calls JbootNative.initOnceNativeClass for this class.
   */
  public JbootCache() {
    JbootNative.initOnceNativeClass(this.getClass());
  }

  // static native method
  private synchronized static native void init();

  // destructor of native method
  @Override
  protected native void destroy();
}
