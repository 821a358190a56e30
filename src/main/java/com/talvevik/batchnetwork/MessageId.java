/*
 * Identifies a message by its dest and stamp and encodes it in 6 bytes, dest as 16 bits then stamp
 * as 32 bits.
 */
package com.talvevik.batchnetwork;

import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.Encoder;

public class MessageId implements Encodable {
  private short dest;
  private int stamp;

  /**
   * Used before decode, which fills both fields.
   */
  public MessageId() {
  }

  public MessageId(short dest, int stamp) {
    this.dest = dest;
    this.stamp = stamp;
  }

  public short getDest() {
    return dest;
  }

  public int getStamp() {
    return stamp;
  }

  @Override
  public int hashCode() {
    // Equality and hash both use dest and stamp, so ids can serve as keys in hash collections.
    final int prime = 31;
    int result = 1;
    result = prime * result + dest;
    result = prime * result + stamp;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MessageId other = (MessageId) obj;
    if (dest != other.dest)
      return false;
    if (stamp != other.stamp)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "MessageId [dest=" + dest + ", stamp=" + stamp + "]";
  }

  public int getEncodableClassId() {
    return -1;
  }

  public int getEncodedSize() throws Exception {
    // 2 bytes for dest plus 4 for stamp, matching encode.
    return 6;
  }

  @Override
  public void encode(Encoder encoder) throws Exception {
    encoder.encode16(dest);
    encoder.encode32(stamp);
  }

  @Override
  public void decode(Decoder decoder) throws Exception {
    // Reads in the same order encode writes.
    dest = decoder.decode16();
    stamp = decoder.decode32();
  }
}
