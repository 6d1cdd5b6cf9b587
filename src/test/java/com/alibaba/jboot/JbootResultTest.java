/*
 * Feeds error codes and results into a JbootResult and checks which exception get() throws, its
 * exact class and message. It also checks how a ByteBuffer result is handed back.
 */
package com.alibaba.jboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alibaba.jboot.exception.ConnectionBreakException;
import com.alibaba.jboot.exception.ConnectionDownException;
import com.alibaba.jboot.exception.NodeServerBreakException;
import com.alibaba.jboot.exception.OtsConditionalUpdateException;
import com.alibaba.jboot.exception.ServiceHaException;
import com.alibaba.jboot.exception.ServiceHaUnderInitException;
import com.alibaba.jboot.exception.ServiceHaUnderStandbyException;
import com.alibaba.jboot.exception.ShouldIgnoreException;
import com.alibaba.jboot.exception.ShouldReturnFalseException;
import org.junit.Test;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;

public class JbootResultTest {
  /**
   * Returns whatever get() throws after handleError; if get() returns normally the row fails with
   * the code in the message.
   */
  private static Throwable errorOf(int code, String message) {
    JbootResult result = new JbootResult();
    result.handleError(code, message);
    try {
      result.get();
    } catch (Throwable e) {
      return e;
    }
    throw new AssertionError("no error for code " + code);
  }

  @Test
  public void errorCodesMapToTheirExceptions() {
    // Matching uses getClass with assertSame, so a subclass does not count. Code 25016 must give
    // plain Exception, and the unlisted code 99999 falls back to plain IOException.
    Object[][] table = {
        {23003, ConnectionDownException.class}, {23004, ConnectionBreakException.class},
        {23005, NullPointerException.class}, {24004, NodeServerBreakException.class},
        {25000, FileAlreadyExistsException.class}, {25001, FileAlreadyExistsException.class},
        {25002, FileNotFoundException.class}, {25008, ShouldReturnFalseException.class},
        {25010, ShouldReturnFalseException.class}, {25012, FileNotFoundException.class},
        {25014, ShouldReturnFalseException.class}, {25015, ShouldReturnFalseException.class},
        {25016, Exception.class}, {25025, ShouldReturnFalseException.class},
        {25026, ShouldIgnoreException.class}, {26001, OtsConditionalUpdateException.class},
        {27000, ServiceHaException.class}, {27001, ServiceHaUnderInitException.class},
        {27002, ServiceHaUnderStandbyException.class}, {99999, IOException.class},
    };
    for (Object[] row : table) {
      Throwable error = errorOf((Integer) row[0], "boom");
      assertSame("code " + row[0], row[1], error.getClass());
      // Codes 25000 to 25002 get a prefixed message, checked below; every other code must pass
      // "boom" through unchanged.
      if ((Integer) row[0] < 25000 || (Integer) row[0] > 25002) {
        assertEquals("boom", error.getMessage());
      }
    }
    assertEquals("ErrorCode : 25002 , ErrorMsg: " + ErrorCode.ERROR_CODE_MAP.get(25002) + ". oss://b/k",
        errorOf(25002, "oss://b/k").getMessage());
    assertEquals("ErrorCode : 25001 , ErrorMsg: " + ErrorCode.ERROR_CODE_MAP.get(25001) + ". /d",
        errorOf(25001, "/d").getMessage());
  }

  @Test
  public void nativeMessagePrefixIsTrimmed() {
    // A leading bracketed tag up to "]:" is dropped, and the space after it is kept.
    assertEquals(" no such file", errorOf(1, "[E1010]: no such file").getMessage());
    // A bracket that is not at the start leaves the message untouched.
    assertEquals("x [E1] y", errorOf(1, "x [E1] y").getMessage());
    // A null native message becomes the empty string, not null.
    assertEquals("", errorOf(1, null).getMessage());
  }

  @Test
  public void byteBufferResultSpansItsWholeCapacity() throws Throwable {
    ByteBuffer buffer = ByteBuffer.allocateDirect(64);
    buffer.position(10).limit(20);
    JbootResult result = new JbootResult();
    result.handleResult(buffer);
    ByteBuffer got = (ByteBuffer) result.get();
    assertSame(buffer, got);
    assertEquals(0, got.position());
    assertEquals(64, got.limit());
  }
}
