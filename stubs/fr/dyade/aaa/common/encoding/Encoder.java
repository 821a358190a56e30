/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.common.encoding;

public interface Encoder {
  public void encode16(short value) throws Exception;
  public void encode32(int value) throws Exception;
  /** Writes the length, in 4 bytes, then the bytes. */
  public void encodeByteArray(byte[] value) throws Exception;
}
