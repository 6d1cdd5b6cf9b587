package com.alibaba.jboot;

import java.util.HashMap;
import java.util.Map;

/**
 * Short texts for native error codes, which JbootResult puts before the native message.
 */
public class ErrorCode {
  public static final Map<Integer, String> ERROR_CODE_MAP = new HashMap<>();

  static {
    ERROR_CODE_MAP.put(25000, "File already exists");
    ERROR_CODE_MAP.put(25001, "Directory already exists");
    ERROR_CODE_MAP.put(25002, "No such file or directory");
  }
}
