/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.common.encoding;

import java.nio.ByteBuffer;

/**
 * Writes big-endian at the buffer's position, which moves on.
 */
public class ByteBufferEncoder implements Encoder {
  private ByteBuffer buf;

  public ByteBufferEncoder(ByteBuffer buf) {
    this.buf = buf;
  }

  public void encode16(short value) {
    buf.putShort(value);
  }

  public void encode32(int value) {
    buf.putInt(value);
  }

  public void encodeByteArray(byte[] value) {
    buf.putInt(value.length);
    buf.put(value);
  }
}
