/*
 * Loads the bundled native library into the JVM, succeeding at most once. It first looks for a
 * file named libjboot-<version><extension> in the directories behind the class loaders' URLs.
 * Otherwise it extracts the jar resource of that name into /tmp, or into java.io.tmpdir if that
 * fails, and loads it with System.load. An existing file at that name is reused only when it
 * matches the bundled bytes and the ownership rules; otherwise a uuid-named file is used. Failures
 * are kept for getError and printed, along with a diagnostic log that is built once per JVM and
 * also written under /tmp.
 */
package com.alibaba.jboot;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

public class NativeCodeLoader {

  /**
   * Set only after loadLibrary returns normally, so after a failure the next load call tries
   * again.
   */
  private static boolean nativeCodeLoaded = false;
  /**
   * Stringified trace of the last failed attempt; a later success does not clear it.
   */
  private static String error;
  private static final String resourcePath = "/com/alibaba/jboot/native/";
  private static final String versionResourcePath = "/com/alibaba/jboot/native/VERSION";
  /**
   * Makes dumpAnalysisLog collect only once per JVM. The text it gathers stays in analysisLogMsg,
   * and load prints it after each call.
   */
  private static boolean isAnalysisLogDumped = false;
  private static StringBuilder analysisLogMsg = new StringBuilder();

  private NativeCodeLoader() {
  }

  public static void load() {
    // The class lock serializes load calls, so two threads do not extract and load at the same
    // time through this method.
    synchronized (NativeCodeLoader.class) {
      try {
        if (!nativeCodeLoaded) {
          loadLibrary();
          nativeCodeLoaded = true;
        }
      } catch (Throwable e) {
        // Every Throwable, including UnsatisfiedLinkError, is swallowed here. load never throws,
        // so callers learn of a failure only through getError.
        String err = JbootUtils.stringifyException(e);
        System.err.println(err);
        error = err;
      } finally {
        // Printed on every call once anything has been collected, even when the library was
        // already loaded.
        String anaLog = analysisLogMsg.toString();
        if (anaLog.length() > 0) {
          System.err.println(anaLog);
        }
      }
    }
  }

  static void checkOSType() {
    String os = System.getProperty("os.name").toLowerCase();
    // Checked before any file work, so Windows fails at once; any other os.name continues.
    if (os.startsWith("windows")) {
      throw new RuntimeException("OS type Windows is not supported. Only MacOS and Linux are supported.");
    }
  }

  static void loadLibrary() {
    checkOSType();
    // A library found next to the class path wins, and nothing is extracted.
    if (tryLoadLibraryFromClasspath()) {
      return;
    }

    File tmpFolder = new File("/tmp");
    try {
      // /tmp is tried first. Any failure there, including one from System.load, moves on to
      // java.io.tmpdir.
      loadLibrary(tmpFolder);
    } catch (Throwable origEx) {
      File tmpFolder2 = new File(System.getProperty("java.io.tmpdir"));
      try {
        loadLibrary(tmpFolder2);
      } catch (Throwable fallbackEx) {
        // throw the original exception instead of the fallback exception
        throw origEx;
      }
    }
  }

  static void loadLibrary(File tmpFolder) {
    String version = getVersion();
    // For example, a VERSION of 1.2 on Linux gives libjboot-1.2.so here and
    // /com/alibaba/jboot/native/libjboot-1.2.so as the resource path.
    String libFileName = "libjboot-" + version + fileExtension();
    File sharedLibFile = new File(tmpFolder, libFileName);
    String libResourcePath = resourcePath + libFileName;

    // A file already at the shared name that fails the check is left alone. A fresh uuid name,
    // which does not exist yet, is used instead; it is extracted below and deleted at JVM exit.
    if (sharedLibFile.exists() && !isExpectedLibrary(sharedLibFile, libResourcePath)) {
      String uuid = UUID.randomUUID().toString();
      sharedLibFile = new File(tmpFolder, "libjboot-" + version + "-" + uuid + fileExtension());
      sharedLibFile.deleteOnExit();
    }

    FileInputStream fileDescriptorHolder = null;
    try {
      if (sharedLibFile.exists()) {
        try {
          // An existing file is held open until the finally block. If opening fails, the load goes
          // on without it.
          fileDescriptorHolder = new FileInputStream(sharedLibFile);
        } catch (Throwable ignored) {
        }
      }

      if (! sharedLibFile.exists()) {
        extractLibraryFile(libResourcePath, sharedLibFile, tmpFolder);
      } else if (! isExpectedLibrary(sharedLibFile, libResourcePath)) {
        // Checked again on the file that is loaded: one put at the name after the first check is not.
        throw new RuntimeException(String.format("find library file at %s but it is not the bundled library", sharedLibFile));
      }

      // Whether reused or extracted, the file must exist and be both readable and executable
      // before System.load.
      if (! sharedLibFile.exists()) {
        throw new RuntimeException(String.format("find library file at %s is not found", sharedLibFile));
      }
      if (! sharedLibFile.canExecute() || ! sharedLibFile.canRead()) {
        throw new RuntimeException(String.format("find library file at %s but cannot read", sharedLibFile));
      }

      try {
        System.load(sharedLibFile.getAbsolutePath());
      } catch (UnsatisfiedLinkError originEx) {
        // A JVM binds a native library file to only one class loader. When another loader already
        // holds it, a uuid-named copy of the same file is loaded instead.
        if (originEx.getMessage().contains("already loaded in another classloader")) {
          try {
            String uuid = UUID.randomUUID().toString();
            String tmpLibFileName = "libjboot-" + version + "-" + uuid + fileExtension();
            File copiedFile = new File(tmpFolder, tmpLibFileName);
            Files.copy(sharedLibFile.toPath(), copiedFile.toPath());
            copiedFile.deleteOnExit();
            setReadable(copiedFile);
            System.load(copiedFile.getAbsolutePath());
          } catch (Throwable quietEx) {
            // If copying or loading the copy fails, both errors go to the analysis log, but the
            // first UnsatisfiedLinkError is the one thrown.
            dumpAnalysisLog(sharedLibFile, originEx, quietEx);
            throw originEx;
          }
        } else {
          dumpAnalysisLog(sharedLibFile, originEx);
          throw originEx;
        }
      } catch (Throwable originEx) {
        dumpAnalysisLog(sharedLibFile, originEx);
        throw originEx;
      }
    } finally {
      if (fileDescriptorHolder != null) {
        try {
          fileDescriptorHolder.close();
        } catch (Throwable ignored) {
        }
      }
    }
  }

  /**
   * Gathers facts for diagnosing a failed load: this class's code source, the library path with
   * its size, and class-loader entries whose path mentions one of four words. Every step is
   * guarded, so it never throws.
   */
  public static void dumpAnalysisLog(File sharedLibFile, Throwable ... ex) {
    if (! isAnalysisLogDumped) {
      // The flag is set before any work, so a dump that fails part way is not retried.
      isAnalysisLogDumped = true;
    } else {
      return;
    }
    try {
      // 1. JbootSupport code source
      try {
        File f = new File(NativeCodeLoader.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        analysisLogMsg.append("JbootSupport code source: ").append(f.getAbsolutePath()).append("\n");
      } catch (Throwable ignored) {}

      // 2. sharedLibFile path
      if (sharedLibFile != null) {
        // File.length gives 0 for a missing file, so a size of 0 here can mean the file is absent.
        analysisLogMsg.append("sharedLibFile: ").append(sharedLibFile.getAbsolutePath()).append(" ").append(sharedLibFile.length()).append(" bytes").append("\n");
      } else {
        analysisLogMsg.append("nativeLibFile is null \n");
      }

      // 3. collect jindosdk jars
      analysisLogMsg.append("classloader jars:").append("\n");
      ClassLoader cls = NativeCodeLoader.class.getClassLoader();
      // Walks from this class's loader up through its parents; loaders that are not URLClassLoader
      // add nothing.
      while (cls != null) {
        if (cls instanceof URLClassLoader) {
          URL[] urls = ((URLClassLoader) cls).getURLs();

          LinkedList<String> urlFilePathList = new LinkedList<>();

          for (URL url : urls) {
            String urlFilePath = url.getFile();
            if (urlFilePath.contains("*")) {
              // wildcard entries are expanded to the files of their directory
              File urlFile = new File(urlFilePath);
              File dir = urlFile.getParentFile();
              if (dir.isDirectory()) {
                File[] subFiles = dir.listFiles();
                if (subFiles != null) {
                  for (File subFile : subFiles) {
                    if (subFile.isFile()) {
                      // push inserts at the head, so the list ends up in reverse order of the
                      // URLs.
                      urlFilePathList.push(subFile.getAbsolutePath());
                    }
                  }
                }
              }
            } else {
              urlFilePathList.push(urlFilePath);
            }
          }

          for (String urlFilePath : urlFilePathList) {
            // Case-insensitive filter: entries whose path contains none of the four words are
            // skipped.
            if (!urlFilePath.toLowerCase().contains("jindo") &&
                !urlFilePath.toLowerCase().contains("smartdata") &&
                !urlFilePath.toLowerCase().contains("bigboot") &&
                !urlFilePath.toLowerCase().contains("juice")) {
              continue;
            }
            File urlFile = new File(urlFilePath);
            if (urlFile.isFile()) {
              analysisLogMsg.append(urlFilePath).append(" ").append(urlFile.length()).append(" bytes").append("\n");
            } else {
              analysisLogMsg.append(urlFilePath).append("\n");
            }
          }
        }
        cls = cls.getParent();
      }

      // write to /tmp dir
      try {
        // The file name carries the current time in milliseconds. If writing fails, the text stays
        // only in memory for load to print.
        Path errFile = Paths.get("/tmp/jboot_load_native_err_" + System.currentTimeMillis());
        Files.write(errFile, Arrays.asList(analysisLogMsg.toString()), StandardOpenOption.CREATE);
      } catch (Throwable ignored) {}
    } catch (Throwable ignored) {}
  }

  /**
   * A file is reusable only if the current user owns it, neither group nor others can write it
   * (both read off the name itself, not a link's target), and its bytes equal the bundled
   * resource. Any error counts as not reusable. Both copies are read fully into memory.
   */
  private static boolean isExpectedLibrary(File file, String libResourcePath) {
    try {
      Path p = file.toPath();
      // Owner and permissions are read from the link itself, not from any target. The owner name
      // must equal the user.name property.
      if (!Files.getOwner(p, LinkOption.NOFOLLOW_LINKS).getName().equals(System.getProperty("user.name"))) {
        return false;
      }
      Set<PosixFilePermission> perms = Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS);
      if (perms.contains(PosixFilePermission.GROUP_WRITE) || perms.contains(PosixFilePermission.OTHERS_WRITE)) {
        return false;
      }
      // A missing resource counts as not expected, so the caller moves to a new name.
      try (InputStream expected = NativeCodeLoader.class.getResourceAsStream(libResourcePath)) {
        if (expected == null) {
          return false;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = expected.read(buffer)) != -1) {
          bos.write(buffer, 0, n);
        }
        // Byte-for-byte equality: a file differing in one byte or in length is rejected.
        return Arrays.equals(bos.toByteArray(), Files.readAllBytes(p));
      }
    } catch (Throwable e) {
      return false;
    }
  }

  private static File tmpFile(File tmpFolder) {
    String uuid = UUID.randomUUID().toString();
    String extractedLibFileName = String.format("libjboot-%s.so", uuid);
    return new File(tmpFolder, extractedLibFileName);
  }

  private static void setReadable(File file) {
    // The file is made readable and executable by everyone and writable only by its owner. If any
    // of the three calls returns false, an exception is thrown.
    if (file.setReadable(true, false) && file.setExecutable(true, false)
        && file.setWritable(true, true)) {
      return;
    } else {
      throw new RuntimeException("Invalid path for library path");
    }
  }

  public static String getVersion() {
    // Only the first line of the VERSION resource is used; a missing resource raises a
    // RuntimeException.
    try (InputStream reader = NativeCodeLoader.class.getResourceAsStream(versionResourcePath)) {
      if (reader == null) {
        throw new RuntimeException(versionResourcePath + " is not found!");
      }
      try (BufferedReader br = new BufferedReader(new InputStreamReader(reader))) {
        return br.readLine();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static String fileExtension() {
    String osName = System.getProperty("os.name").toLowerCase();
    boolean isMacOs = osName.startsWith("mac");
    if (isMacOs) {
      return ".dylib";
    }
    return ".so";
  }

  private static void extractLibraryFile(String libResourcePath, File sharedLibFile, File tmpFolder) {
    // Writes to a uuid-named .so staging file in the same folder, and renames it to the shared
    // name only after the written size matches.
    File extractedLibFile = tmpFile(tmpFolder);
    byte[] buffer = new byte[8192];
    long fileSize = 0;
    try (InputStream reader = NativeCodeLoader.class.getResourceAsStream(libResourcePath);
        FileOutputStream writer = new FileOutputStream(extractedLibFile)) {
      // The empty staging file already exists at this point. The dump records a null library file
      // before the error is thrown.
      if (reader == null) {
        // record jindosdk jars for analysis
        dumpAnalysisLog(null, null);

        throw new RuntimeException("resource " + libResourcePath + " not found, maybe incomplete compile package!");
      }

      int bytesRead;
      while ((bytesRead = reader.read(buffer)) != -1) {
        writer.write(buffer, 0, bytesRead);
        fileSize += bytesRead;
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      // Registered in finally, so the staging path is removed at exit even when writing fails.
      // After a successful rename nothing remains at that path, so the shared file is kept.
      extractedLibFile.deleteOnExit();
    }

    setReadable(extractedLibFile);

    if (fileSize != extractedLibFile.length()) {
      throw new RuntimeException(
          String.format("Failed to write a native library file at %s", extractedLibFile));
    }

    try {
      if (!extractedLibFile.renameTo(sharedLibFile)) {
        throw new RuntimeException(
            String.format("Failed to rename file %s to %s", extractedLibFile, sharedLibFile));
      }
    } catch (SecurityException se) {
      // A SecurityException from renameTo is tolerated only when the shared file exists anyway.
      if (!sharedLibFile.exists()) {
        throw new RuntimeException(se);
      }
    }

    // The size is checked again under the shared name after the rename.
    if (fileSize != sharedLibFile.length()) {
      throw new RuntimeException(String.format("sharedLibFile %s file size is not expected, real is %d expected is %d",
          sharedLibFile, sharedLibFile.length(), fileSize));
    }
  }

  /**
   * Null until some load call has failed.
   */
  public static String getError() {
    return error;
  }

  static boolean tryLoadLibraryFromClasspath() {
    try {
      // LinkedHashSet keeps first-seen order and drops duplicates. Directories from this class's
      // loader chain are searched before those reached only through the thread's context loader.
      Set<File> urlDirSet = new LinkedHashSet<>();
      ClassLoader cls = NativeCodeLoader.class.getClassLoader();
      collectUrlDir(cls, urlDirSet);
      cls = Thread.currentThread().getContextClassLoader();
      collectUrlDir(cls, urlDirSet);

      String version = getVersion();
      String libFileName = "libjboot-" + version + fileExtension();

      File libFile = null;
      for (File urlDir : urlDirSet) {
        File tryLibFile = new File(urlDir, libFileName);
        if (tryLibFile.exists() && tryLibFile.canRead()) {
          libFile = tryLibFile;
          break;
        }
      }

      if (libFile != null) {
        System.load(libFile.getAbsolutePath());
        return true;
      }
    } catch (Throwable ignored) {
    }

    // Reached when no directory held a readable file of that name, or when anything above threw,
    // including System.load; the caller then goes on to extraction.
    return false;
  }

  /**
   * Maps each URL entry to a directory. A jar file /opt/lib/a.jar gives /opt/lib, a directory
   * gives itself, and a path that is neither, such as a missing one, gives its parent.
   */
  static void collectUrlDir(ClassLoader cls, Set<File> urlDirSet){
    while (cls != null) {
      if (cls instanceof URLClassLoader) {
        URL[] urls = ((URLClassLoader) cls).getURLs();
        for (URL url : urls) {
          String urlFilePath = url.getFile();
          File urlFile = new File(urlFilePath);
          if (urlFile.isFile()) {
            urlDirSet.add(urlFile.getParentFile());
          } else if (urlFile.isDirectory()) {
            urlDirSet.add(urlFile);
          } else {
            urlDirSet.add(urlFile.getParentFile());
          }
        }
      }
      cls = cls.getParent();
    }
  }
}
