package com.alibaba.jboot.protocols;

import bigboot.protocol.type.CommonJRequest;
import com.alibaba.jboot.UserLoginInfo;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.JindoRequestPath;
import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;

/**
 * A writer call on one path that carries nothing else, encoded as a CommonJRequest table.
 */
public class CommonJRequestWrapper {
  private final UserLoginInfo ugi;
  private final JindoRequestPath path;

  public CommonJRequestWrapper(UserLoginInfo ugi, JindoRequestPath path) {
    this.ugi = ugi;
    this.path = path;
  }

  /**
   * The encoded request in a buffer from JbootBufferFactory, spanning position 0 to its limit.
   */
  public ByteBuffer toDirectBuffer() {
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int user = builder.createString(ugi.getShortUserName());
    int pathOffset = builder.createString(path.getPath());
    builder.finish(CommonJRequest.createCommonJRequest(builder, user, pathOffset, path.getNsConnectorPtr()));
    ByteBuffer data = builder.dataBuffer();
    return (ByteBuffer) JbootBufferFactory.getBuffer(data.remaining()).put(data).flip();
  }
}
