/*
 * IOException that JbootResult raises for native error code 27000, keeping the native message.
 */
package com.alibaba.jboot.exception;

import java.io.IOException;

public class ServiceHaException extends IOException {
  public ServiceHaException(String message) {
    super(message);
  }
}
