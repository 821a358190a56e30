/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.common.encoding;

import java.nio.ByteBuffer;

/**
 * Reads big-endian from the buffer's position, which moves on.
 */
public class ByteBufferDecoder implements Decoder {
  private ByteBuffer buf;

  public ByteBufferDecoder(ByteBuffer buf) {
    this.buf = buf;
  }

  public short decode16() {
    return buf.getShort();
  }

  public int decode32() {
    return buf.getInt();
  }

  public byte[] decodeByteArray() {
    byte[] value = new byte[buf.getInt()];
    buf.get(value);
    return value;
  }
}
