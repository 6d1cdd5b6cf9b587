/*
 * Exercises the native readers and writers end to end, with the data root pointed at a temporary
 * folder. Each test writes through one writer flavour and reads the bytes back, sometimes through
 * another flavour or path form. Helpers move text in and out of direct buffers: direct flips a
 * filled buffer for reading, and text drains whatever remains.
 */
package com.alibaba.jboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.jboot.future.ByteBufferFuture;
import com.alibaba.jfs.JindoRequestPath;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ReadWriteTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * UserLoginInfo is implemented by a lambda, so its one abstract method answers "tester".
   */
  private static final UserLoginInfo ugi = () -> "tester";

  /**
   * The data root is set the way a deployment would: a config file found in the conf folder.
   */
  @BeforeClass
  public static void pointTheDataRootAtATemporaryFolder() throws IOException {
    File conf = tmp.newFolder("conf");
    // The file has a '#' comment line and a key with a leading space and spaces around '='.
    Files.write(new File(conf, "jboot.cfg").toPath(),
        ("# data root\n jboot.stub.root.dir = " + tmp.newFolder("data") + "\n").getBytes());
    JbootNative.instance().setConfDir(conf.getPath());
    // loadConfig is given only the file name, after setConfDir has named its folder.
    JbootNative.instance().loadConfig("jboot.cfg");
  }

  private static ByteBuffer direct(String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    // flip leaves position 0 and limit at the byte count, so the whole text is what remains to be
    // read.
    return (ByteBuffer) ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
  }

  private static String text(ByteBuffer buffer) {
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private static String read(JindoRequestPath path, long offset, int length) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocateDirect(64);
    new JbootHdfsReader(ugi, path).read(offset, length, buffer);
    // text reads only what remains, so the reader must leave the buffer flipped, with position 0
    // and limit at the bytes read.
    return text(buffer);
  }

  @Test
  public void hdfsWritesComeBackAtTheirOffsets() throws IOException {
    JbootHdfsWriter writer = new JbootHdfsWriter(ugi, "/hdfs/dir/file");
    writer.write(direct("hello "));
    // The plain write and the direct write end up back to back, giving the 11 bytes of "hello
    // world".
    writer.writeDirect(direct("world"), 0, false);
    writer.flushFile(10);
    writer.finalizeFile();
    writer.close();
    JindoRequestPath path = new JindoRequestPath("/hdfs/dir/file", 7L, null);
    assertEquals("hello world", read(path, 0, 11));
    // Offset 6 skips the 6 bytes of "hello ", so the next 5 bytes are "world".
    assertEquals("world", read(path, 6, 5));
    ByteBuffer buffer = ByteBuffer.allocateDirect(8);
    new JbootJfsReader(ugi, path).randomRead(2, 3, buffer, false);
    // Bytes 2 to 4 of "hello world" are "llo".
    assertEquals("llo", text(buffer));
  }

  @Test
  public void jfsDirectUploadReplacesTheBytes() throws IOException {
    JbootJfsWriter writer = new JbootJfsWriter(ugi, "jfs://ns/a");
    writer.write(direct("old bytes"));
    // Reading back only "new" shows that the direct upload replaced the earlier "old bytes" rather
    // than appending to them.
    writer.directUpload(direct("new"));
    assertNotNull(writer.flushMultipartUpload());
    writer.finalizeFile(10);
    assertEquals("new", read(new JindoRequestPath("/ns/a", null), 0, 3));
  }

  @Test
  public void ossWriterKeepsTheIdsOfItsUploadAndFinalize() throws Exception {
    JbootOssWriter writer = new JbootOssWriter(ugi, new JindoRequestPath("oss://bucket/key", null));
    writer.directUpload(direct("object body"));
    // Signum 1 keeps the digest positive, and %032x restores the leading zeros that BigInteger
    // would drop, giving the lowercase 32-digit MD5.
    String md5 = String.format("%032x", new BigInteger(1,
        MessageDigest.getInstance("MD5").digest("object body".getBytes(StandardCharsets.UTF_8))));
    assertEquals(md5, writer.getEtag());
    String uploadRequest = writer.getRequestId();
    assertNotNull(uploadRequest);
    assertNotNull(writer.getVersionId());

    writer.write(direct("!"));
    writer.finalizeFile();
    // Finalizing issues a new request, so the id and the etag both differ from those of the
    // upload.
    assertNotEquals(uploadRequest, writer.getRequestId());
    assertNotEquals(md5, writer.getEtag());
    assertNotNull(writer.getVersionId());

    ByteBuffer buffer = ByteBuffer.allocateDirect(12);
    new JbootOssReader(ugi, new JindoRequestPath("oss://bucket/key", null)).read(0, 12, buffer);
    assertEquals("object body!", text(buffer));
    new JbootS3Reader(ugi, new JindoRequestPath("s3://bucket/key", null)).read(7, 5, buffer);
    assertEquals("body!", text(buffer));
  }

  @Test
  public void readingAMissingPathFailsWithFileNotFound() {
    try {
      read(new JindoRequestPath("oss://bucket/missing", null), 0, 1);
      fail();
    } catch (IOException e) {
      // The FileNotFoundException arrives as the cause and carries the missing path, as for native
      // code 25002.
      assertTrue(e.getCause() instanceof FileNotFoundException);
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("oss://bucket/missing"));
    }
  }

  @Test
  public void closedWriterRefusesWriteDirectAndClosesOnce() throws IOException {
    JbootOssWriter writer = new JbootOssWriter(ugi, new JindoRequestPath("oss://bucket/closed", null));
    // A second close must not throw.
    writer.close();
    writer.close();
    assertTrue(writer.isClose());
    try {
      writer.writeDirect(direct("late"), 0, true);
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("closed"));
    }
  }

  @Test
  public void futureTimesOutWithoutAnAnswer() throws Exception {
    try {
      // A fresh future is never completed by native code, so the latch stays closed and the 1 ms
      // wait times out.
      new JbootFuture().get(1, TimeUnit.MILLISECONDS);
      fail();
    } catch (TimeoutException expected) {
    }
  }

  @Test
  public void objectStoreCallsAnswerThroughFutureAndResult() throws Throwable {
    // The list call answers through a JbootFuture with a 10-second limit, and the reply echoes the
    // request bytes.
    ByteBuffer listed = new ByteBufferFuture(new JbootS3().list(direct("list request"))).get(10, TimeUnit.SECONDS);
    assertEquals("list request", text(listed));
    // headObject is read through a no-argument get(), not a timed one; its answer also echoes the
    // request.
    ByteBuffer head = (ByteBuffer) new JbootOss().headObject(direct("head request")).get();
    assertEquals("head request", text(head));
  }
}
