/*
 * IOException that JbootResult raises for native error code 27001, keeping the native message.
 */
package com.alibaba.jboot.exception;

import java.io.IOException;

public class ServiceHaUnderInitException extends IOException {
  public ServiceHaUnderInitException(String message) {
    super(message);
  }
}
