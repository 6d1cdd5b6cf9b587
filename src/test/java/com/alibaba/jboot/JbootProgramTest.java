/*
 * Runs the Jboot demo main with captured output. It also checks that the native classes behind the
 * admin types are initialized only once however many admin objects are built.
 */
package com.alibaba.jboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

public class JbootProgramTest {
  @Test
  public void mainGreetsWithItsArgumentsAndNamesAnExistingLogFile() {
    // The real stdout is kept so the finally block can restore it even when main throws.
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush makes every println reach the buffer before it is read.
    System.setOut(new PrintStream(out, true));
    try {
      JbootMainTest.main(new String[] {"hello", "world"});
    } finally {
      System.setOut(stdout);
    }
    String[] lines = out.toString().split("\n");
    assertEquals("Hello, this is from Jboot main test: [hello, world]", lines[0]);
    assertTrue(lines[1].startsWith("Log file is: "));
    // The path after the prefix must name an existing regular file, not just any text.
    assertTrue(new File(lines[1].substring("Log file is: ".length())).isFile());
  }

  @Test
  public void adminClassesInitializeTheirNativeClassesOnce() throws Exception {
    // Each admin type is built twice, so a second initialization would show up as a second log
    // line.
    new S3Admin();
    new OssAdmin();
    new S3Admin();
    new OssAdmin();
    assertTrue(JbootNative.classInitSet.contains(JbootS3.class));
    assertTrue(JbootNative.classInitSet.contains(JbootCache.class));
    List<String> log = Files.readAllLines(Paths.get(JbootNative.instance().getLogName()));
    for (String name : new String[] {"JbootS3", "JbootCache"}) {
      // Exactly one "initialized class" line per name proves that repeated construction did not
      // run native initialization again.
      assertEquals(name, 1, log.stream().filter(line -> line.endsWith("initialized class " + name))
          .collect(Collectors.toList()).size());
    }
  }
}
