package com.alibaba.jboot;

import java.io.PrintWriter;
import java.io.StringWriter;

public class JbootUtils {
  /**
   * The throwable's description followed by its stack trace.
   */
  public static String stringifyException(Throwable e) {
    StringWriter out = new StringWriter();
    e.printStackTrace(new PrintWriter(out));
    return out.toString();
  }
}
