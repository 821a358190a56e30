/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.common.encoding;

/**
 * An object that writes itself to an Encoder, in getEncodedSize() bytes, and reads itself back.
 */
public interface Encodable {
  public int getEncodedSize() throws Exception;
  public void encode(Encoder encoder) throws Exception;
  public void decode(Decoder decoder) throws Exception;
}
