package com.alibaba.jfs;

/**
 * A path and the pointer of the native namespace connector that serves it.
 */
public class JindoRequestPath {
  private final String path;
  private final long nsConnectorPtr;

  /**
   * A path built from a string alone carries no connector.
   */
  public JindoRequestPath(String path, Object context) {
    this(path, 0, context);
  }

  public JindoRequestPath(String path, long nsConnectorPtr, Object context) {
    this.path = path;
    this.nsConnectorPtr = nsConnectorPtr;
  }

  public String getPath() {
    return path;
  }

  public long getNsConnectorPtr() {
    return nsConnectorPtr;
  }
}
