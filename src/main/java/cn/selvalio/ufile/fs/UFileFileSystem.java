/*
 * SCHEME is a public, non-final static, so a value set through any construction is what every
 * later reader sees.
 */
package cn.selvalio.ufile.fs;

/**
 * 文件系统的父类。SCHEME 是这一族文件系统的 scheme，子类在构造时覆盖它。
 */
public class UFileFileSystem {

  public static String SCHEME = "ufile";

  public UFileFileSystem() {
  }
}
