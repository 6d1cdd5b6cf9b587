/*
 * A UFileFileSystem whose constructor, after super(), sets SCHEME to "us3".
 */
package cn.selvalio.us3.fs;

import cn.selvalio.ufile.fs.UFileFileSystem;

public class US3FileSystem extends UFileFileSystem {

  public static String SCHEME = "us3";

  public US3FileSystem() {
    super();
    super.SCHEME = SCHEME;
  }
}
