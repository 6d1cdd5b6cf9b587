/*
 * Constructing a US3FileSystem rewrites the static UFileFileSystem.SCHEME, and that value stays in
 * place for later code running in the same JVM.
 */
package cn.selvalio.us3.fs;

import static org.junit.Assert.assertEquals;

import cn.selvalio.ufile.fs.UFileFileSystem;
import org.junit.Test;

public class US3FileSystemTest {
  @Test
  public void constructingOneSetsTheFamilySchemeToUs3() {
    new US3FileSystem();
    assertEquals("us3", UFileFileSystem.SCHEME);
  }
}
