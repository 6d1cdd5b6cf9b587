/*
 * IOException that JbootResult raises for native codes 25008, 25010, 25014, 25015 and 25025.
 */
package com.alibaba.jboot.exception;

import java.io.IOException;

public class ShouldReturnFalseException extends IOException {
  public ShouldReturnFalseException(String message) {
    super(message);
  }
}
