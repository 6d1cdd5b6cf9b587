/*
 * IOException that JbootResult raises for native error code 23003, keeping the native message.
 */
package com.alibaba.jboot.exception;

import java.io.IOException;

public class ConnectionDownException extends IOException {
  public ConnectionDownException(String message) {
    super(message);
  }
}
