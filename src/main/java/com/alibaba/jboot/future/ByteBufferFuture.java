/*
 * Narrows a JbootFuture's answer to a ByteBuffer. The waiting, the timeout and the wrapping of
 * native errors all come from JbootFuture.get.
 */
package com.alibaba.jboot.future;

import com.alibaba.jboot.JbootFuture;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A JbootFuture whose result is a ByteBuffer.
 */
public class ByteBufferFuture {
  private final JbootFuture future;

  public ByteBufferFuture(JbootFuture future) {
    this.future = future;
  }

  public ByteBuffer get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    // A null result passes the cast as null; any other result that is not a ByteBuffer throws
    // ClassCastException here.
    return (ByteBuffer) future.get(timeout, unit);
  }
}
