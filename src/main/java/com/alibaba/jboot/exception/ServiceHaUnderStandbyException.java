/*
 * IOException that JbootResult raises for native error code 27002, keeping the native message.
 */
package com.alibaba.jboot.exception;

import java.io.IOException;

public class ServiceHaUnderStandbyException extends IOException {
  public ServiceHaUnderStandbyException(String message) {
    super(message);
  }
}
