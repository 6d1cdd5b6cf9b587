package com.alibaba.jboot.buffer;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pool of direct buffers for encoded requests. A returned buffer is handed out again to the next
 * request that fits in it.
 */
public class JbootBufferFactory {
  private static final ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

  /**
   * A direct buffer at position 0 with its limit at size; a pooled buffer too small for size is
   * dropped.
   */
  public static ByteBuffer getBuffer(int size) {
    ByteBuffer buffer = pool.poll();
    if (buffer == null || buffer.capacity() < size) {
      return ByteBuffer.allocateDirect(size);
    }
    buffer.clear();
    buffer.limit(size);
    return buffer;
  }

  public static void returnBuffer(ByteBuffer buffer) {
    pool.offer(buffer);
  }
}
