package com.alibaba.jboot;

import com.alibaba.jboot.jni.NativeClass;

/**
 * A Writer used by JbootS3, bound to the native operation by JbootS3.create.
 */
public class JbootS3Writer extends NativeClass {
  @Override
  protected native void destroy();
}
