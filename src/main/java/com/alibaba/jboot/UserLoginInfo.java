package com.alibaba.jboot;

/**
 * User and group information.
 */
public interface UserLoginInfo {

  /**
   * Get user short name.
   *
   * @return short user name.
   */
  String getShortUserName();
}
