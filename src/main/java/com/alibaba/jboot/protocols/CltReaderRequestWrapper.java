/*
 * Holds the six values of one read request and encodes them on demand. toDirectBuffer writes them
 * into a fresh FlatBuffer and copies the finished bytes into a direct buffer taken from
 * JbootBufferFactory's pool.
 */
package com.alibaba.jboot.protocols;

import bigboot.protocol.type.CltReaderRequest;
import com.alibaba.jboot.UserLoginInfo;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.JindoRequestPath;
import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;

/**
 * A ranged read of one path, encoded as a CltReaderRequest table.
 */
public class CltReaderRequestWrapper {
  private final UserLoginInfo ugi;
  private final JindoRequestPath path;
  private final long offset;
  private final long length;
  private final boolean readOssOnly;
  private final boolean randomRead;

  public CltReaderRequestWrapper(UserLoginInfo ugi, JindoRequestPath path, long offset, long length,
      boolean readOssOnly, boolean randomRead) {
    this.ugi = ugi;
    this.path = path;
    this.offset = offset;
    this.length = length;
    this.readOssOnly = readOssOnly;
    this.randomRead = randomRead;
  }

  /**
   * The encoded request in a buffer from JbootBufferFactory, spanning position 0 to its limit.
   */
  public ByteBuffer toDirectBuffer() {
    FlatBufferBuilder builder = new FlatBufferBuilder();
    // Both strings are created before the table is started, because FlatBuffers does not allow
    // building a string while a table is open.
    int user = builder.createString(ugi.getShortUserName());
    int pathOffset = builder.createString(path.getPath());
    // nsConnectorPtr is 0 for a path that was built from its string alone.
    builder.finish(CltReaderRequest.createCltReaderRequest(builder, user, pathOffset,
        path.getNsConnectorPtr(), offset, length, readOssOnly, randomRead));
    ByteBuffer data = builder.dataBuffer();
    // If the encoding takes 88 bytes and the pool hands back a 256-byte buffer, getBuffer limits
    // it to 88, put fills it exactly, and flip leaves position 0 and limit 88.
    return (ByteBuffer) JbootBufferFactory.getBuffer(data.remaining()).put(data).flip();
  }
}
