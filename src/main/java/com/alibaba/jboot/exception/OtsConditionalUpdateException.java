/*
 * IOException that JbootResult raises for native error code 26001, keeping the native message.
 */
package com.alibaba.jboot.exception;

import java.io.IOException;

public class OtsConditionalUpdateException extends IOException {
  public OtsConditionalUpdateException(String message) {
    super(message);
  }
}
