/*
 * IOException that JbootResult raises for native error code 23004, keeping the native message.
 */
package com.alibaba.jboot.exception;

import java.io.IOException;

public class ConnectionBreakException extends IOException {
  public ConnectionBreakException(String message) {
    super(message);
  }
}
