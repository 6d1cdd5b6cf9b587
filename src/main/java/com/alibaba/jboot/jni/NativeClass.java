package com.alibaba.jboot.jni;

/**
 * Base of every class whose methods are bound to the native library. Each subclass releases its
 * native state in destroy().
 */
public abstract class NativeClass {
  protected abstract void destroy();
}
