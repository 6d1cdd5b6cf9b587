/*
 * IOException that JbootResult raises for native error code 24004, keeping the native message.
 */
package com.alibaba.jboot.exception;

import java.io.IOException;

public class NodeServerBreakException extends IOException {
  public NodeServerBreakException(String message) {
    super(message);
  }
}
