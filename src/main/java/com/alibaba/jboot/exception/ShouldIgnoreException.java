/*
 * IOException that JbootResult raises for native error code 25026, keeping the native message.
 */
package com.alibaba.jboot.exception;

import java.io.IOException;

public class ShouldIgnoreException extends IOException {
  public ShouldIgnoreException(String message) {
    super(message);
  }
}
