/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.common.encoding;

public interface Decoder {
  public short decode16() throws Exception;
  public int decode32() throws Exception;
  /** Reads what encodeByteArray wrote. */
  public byte[] decodeByteArray() throws Exception;
}
