/*
 * Holds the values of one cache write of block blockIdx and encodes them on demand. The encoded
 * request is copied out of a throwaway FlatBufferBuilder into a pooled direct buffer, so only that
 * buffer outlives the call.
 */
package com.alibaba.jboot.protocols;

import bigboot.protocol.type.CltWriterCacheRequest;
import com.alibaba.jboot.UserLoginInfo;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.JindoRequestPath;
import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;

/**
 * One block written straight to the cache, encoded as a CltWriterCacheRequest table.
 */
public class CltWriterCacheRequestWrapper {
  private final UserLoginInfo ugi;
  private final JindoRequestPath path;
  private final long blockIdx;
  private final boolean direct;
  private final boolean sync;
  private final boolean writeRam;

  public CltWriterCacheRequestWrapper(UserLoginInfo ugi, JindoRequestPath path, long blockIdx,
      boolean direct, boolean sync, boolean writeRam) {
    this.ugi = ugi;
    this.path = path;
    this.blockIdx = blockIdx;
    this.direct = direct;
    this.sync = sync;
    this.writeRam = writeRam;
  }

  /**
   * The encoded request in a buffer from JbootBufferFactory, spanning position 0 to its limit.
   */
  public ByteBuffer toDirectBuffer() {
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int user = builder.createString(ugi.getShortUserName());
    // The user and path strings have to exist in the builder before createCltWriterCacheRequest
    // opens the table that points at them.
    int pathOffset = builder.createString(path.getPath());
    builder.finish(CltWriterCacheRequest.createCltWriterCacheRequest(builder, user, pathOffset,
        path.getNsConnectorPtr(), blockIdx, direct, sync, writeRam));
    // FlatBuffers builds from the back, so dataBuffer starts at the first finished byte and
    // remaining() is the exact encoded length.
    ByteBuffer data = builder.dataBuffer();
    // The buffer is not returned to the pool here; the caller receives it, with its limit at the
    // encoded length.
    return (ByteBuffer) JbootBufferFactory.getBuffer(data.remaining()).put(data).flip();
  }
}
