/*
 * Enumerates the three file write modes: PUT, PART and FINISH.
 */
package cn.selvalio.ufile.fs.tools;

/**
 * 文件写入模式
 *
 */
enum WriteMode {
  PUT,
  PART,
  FINISH
}
