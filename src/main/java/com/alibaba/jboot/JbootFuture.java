package com.alibaba.jboot;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Returned by every asynchronous native call. Native code completes it once, through handleResult
 * or handleError, and the outcome is kept in a JbootResult.
 */
public class JbootFuture {
  private final JbootResult result = new JbootResult();
  private final CountDownLatch done = new CountDownLatch(1);

  void handleResult(Object o) {
    result.handleResult(o);
    done.countDown();
  }

  void handleError(int errorCode, String errorMsg) {
    result.handleError(errorCode, errorMsg);
    done.countDown();
  }

  /**
   * Waits for the outcome. What JbootResult.get() throws comes wrapped in an ExecutionException.
   */
  public Object get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    if (!done.await(timeout, unit)) {
      throw new TimeoutException("no reply from native code in " + timeout + " " + unit);
    }
    try {
      return result.get();
    } catch (Throwable e) {
      throw new ExecutionException(e);
    }
  }
}
