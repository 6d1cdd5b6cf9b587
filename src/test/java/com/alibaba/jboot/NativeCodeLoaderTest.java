/*
 * Checks how NativeCodeLoader extracts the bundled native library into a folder. An identical
 * regular file is reused untouched, while a file with other bytes or a symbolic link is left alone
 * and a uniquely named copy is written next to it. A missing resource shows up through getError,
 * not as a thrown exception.
 */
package com.alibaba.jboot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

public class NativeCodeLoaderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String libName() {
    // The file name tracks getVersion, so the version and the bundled resource must agree.
    return "libjboot-" + NativeCodeLoader.getVersion() + ".so";
  }

  private static byte[] bundledLibrary() throws Exception {
    try (InputStream in = NativeCodeLoader.class.getResourceAsStream("/com/alibaba/jboot/native/" + libName())) {
      assertNotNull("no library resource for the VERSION resource's version", in);
      byte[] bytes = new byte[in.available()];
      assertEquals(bytes.length, in.read(bytes));
      return bytes;
    }
  }

  @Test
  public void extractedLibraryIsReusedWhileIdentical() throws Exception {
    File folder = tmp.getRoot();
    NativeCodeLoader.loadLibrary(folder);
    File lib = new File(folder, libName());
    // The first load writes the resource's bytes to the plain library name.
    assertArrayEquals(bundledLibrary(), Files.readAllBytes(lib.toPath()));
    long modified = lib.lastModified();

    NativeCodeLoader.loadLibrary(folder);
    // One file and an unchanged modification time show that the second load neither rewrote the
    // file nor made a copy.
    assertEquals(1, folder.list().length);
    assertEquals(modified, lib.lastModified());
  }

  @Test
  public void differentLibraryIsLeftAloneAndACopyIsLoaded() throws Exception {
    File folder = tmp.getRoot();
    File other = new File(folder, libName());
    Files.write(other.toPath(), "another build".getBytes());

    NativeCodeLoader.loadLibrary(folder);
    // The foreign file keeps its content; the loader never overwrites it.
    assertEquals("another build", new String(Files.readAllBytes(other.toPath())));
    // The copy name adds a dash and 36 characters, the length of a UUID's text form, which is 32
    // hex digits and four hyphens.
    File[] copies = folder.listFiles((dir, name) -> name.matches("libjboot-.+-[0-9a-f-]{36}\\.so"));
    assertEquals(1, copies.length);
    assertArrayEquals(bundledLibrary(), Files.readAllBytes(copies[0].toPath()));
  }

  @Test
  public void linkAtTheLibraryNameIsNotReused() throws Exception {
    File folder = tmp.getRoot();
    File target = tmp.newFile("identical.so");
    Files.write(target.toPath(), bundledLibrary());
    target.setExecutable(true);
    Files.createSymbolicLink(new File(folder, libName()).toPath(), target.toPath());

    // Even though the link points to identical bytes, it is not reused, and a copy is still
    // written.
    NativeCodeLoader.loadLibrary(folder);
    File[] copies = folder.listFiles((dir, name) -> name.matches("libjboot-.+-[0-9a-f-]{36}\\.so"));
    assertEquals(1, copies.length);
  }

  @Test
  public void missingLibraryResourceIsReportedByGetError() throws Exception {
    URL classes = NativeCodeLoader.class.getProtectionDomain().getCodeSource().getLocation();
    // A null parent keeps the test's classpath out of the loader, and the fresh class copy starts
    // with its own static state.
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
      Class<?> isolated = loader.loadClass(NativeCodeLoader.class.getName());
      // The calls go through reflection because the isolated class is a different Class object
      // from the one this test imports.
      isolated.getMethod("load").invoke(null);
      String error = (String) isolated.getMethod("getError").invoke(null);
      assertTrue(error, error.contains("resource /com/alibaba/jboot/native/" + libName() + " not found"));
    }
  }
}
