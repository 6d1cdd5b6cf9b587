/*
 * Log levels ordered from lowest to highest priority, so declaration order gives the ordinal()
 * ranking.
 */
package cn.selvalio.ufile.fs.tools;

/**
 * 日志级别(优先级从低到高)
 *
 */
enum LOGLEVEL {
  TRACE,
  DEBUG,
  INFO,
  ERROR
}
