/*
 * Holds the outcome of one asynchronous call, either a result object or an error, and hands it to
 * whoever calls get. handleResult stores a value, rewinding a ByteBuffer first. handleError trims
 * the message and turns the numeric code into a specific exception type. get throws the stored
 * error if one is set, and otherwise returns the result.
 */
package com.alibaba.jboot;

import com.alibaba.jboot.exception.ConnectionBreakException;
import com.alibaba.jboot.exception.ConnectionDownException;
import com.alibaba.jboot.exception.NodeServerBreakException;
import com.alibaba.jboot.exception.OtsConditionalUpdateException;
import com.alibaba.jboot.exception.ServiceHaException;
import com.alibaba.jboot.exception.ServiceHaUnderInitException;
import com.alibaba.jboot.exception.ServiceHaUnderStandbyException;
import com.alibaba.jboot.exception.ShouldIgnoreException;
import com.alibaba.jboot.exception.ShouldReturnFalseException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JbootResult {
  private Object result;
  private Throwable error;

  /**
   * A ByteBuffer is reset to position 0 with its limit at full capacity, so the reader sees the
   * whole buffer whatever position and limit the producer left. Other objects are stored as they
   * are.
   */
  void handleResult(Object o) {
    if (o instanceof ByteBuffer) {
      ByteBuffer bb = (ByteBuffer)o;
      bb.position(0);
      bb.limit(bb.capacity());
    }
    this.result = o;
  }

  /**
   * The message is trimmed first, so every branch sees it without its leading code prefix. Codes
   * not listed fall to IOException. Several codes share ShouldReturnFalseException, and 25012
   * gives a FileNotFoundException carrying only the trimmed message.
   */
  void handleError(int errorCode, String errorMsg) {
    errorMsg = trimErrMsg(errorMsg);
    switch (errorCode) {
      case 23003:
        error = new ConnectionDownException(errorMsg);
        break;
      case 23004:
        error = new ConnectionBreakException(errorMsg);
        break;
      case 23005:
        error = new NullPointerException(errorMsg);
        break;
      case 24004:
        error = new NodeServerBreakException(errorMsg);
        break;
      case 25000:
      case 25001:
        // Codes 25000 to 25002 keep the code in the text. With a map entry the message becomes
        // "ErrorCode : 25002 , ErrorMsg: <entry>. <msg>"; without one, only the trimmed message
        // follows the prefix.
        error = new FileAlreadyExistsException("ErrorCode : " + errorCode + " , ErrorMsg: " +
            (ErrorCode.ERROR_CODE_MAP.get(errorCode) == null ? errorMsg : ErrorCode.ERROR_CODE_MAP.get(errorCode) + ". " + errorMsg));
        break;
      case 25002:
        error = new FileNotFoundException("ErrorCode : " + errorCode + " , ErrorMsg: " +
            (ErrorCode.ERROR_CODE_MAP.get(errorCode) == null ? errorMsg : ErrorCode.ERROR_CODE_MAP.get(errorCode) + ". " + errorMsg));
        break;
      case 25008:
        error = new ShouldReturnFalseException(errorMsg);
        break;
      case 25010:
        error = new ShouldReturnFalseException(errorMsg);
        break;
      case 25012:
        error = new FileNotFoundException(errorMsg);
        break;
      case 25014:
        error = new ShouldReturnFalseException(errorMsg);
        break;
      case 25015:
        error = new ShouldReturnFalseException(errorMsg);
        break;
      case 25016:
        error = new Exception(errorMsg);
        break;
      case 25025:
        error = new ShouldReturnFalseException(errorMsg);
        break;
      case 25026:
        error = new ShouldIgnoreException(errorMsg);
        break;
      case 26001: // OTS conditional update failed
        error = new OtsConditionalUpdateException(errorMsg);
        break;
      case 27000:
        error = new ServiceHaException(errorMsg);
        break;
      case 27001:
        error = new ServiceHaUnderInitException(errorMsg);
        break;
      case 27002:
        error = new ServiceHaUnderStandbyException(errorMsg);
        break;
      default:
        error = new IOException(errorMsg);
    }
  }

  private String trimErrMsg(String errMsg) {
    if (errMsg == null) {
      return "";
    }
    // Removes the longest leading run made of the characters [ ] E . : and digits. For example
    // "[E1010]: not found" becomes " not found", keeping its leading space.
    Pattern pattern = Pattern.compile("^[\\[E\\d\\.:\\]]+");
    Matcher matcher = pattern.matcher(errMsg);
    return matcher.replaceFirst("");
  }

  public Object get() throws Throwable {
    if (error != null) {
      // The stack trace is replaced with one taken here, so it points at this get call and its
      // caller rather than at where the error was built. A stored error takes precedence over any
      // result.
      error.setStackTrace(new Exception().getStackTrace());
      throw error;
    }
    return result;
  }
}
