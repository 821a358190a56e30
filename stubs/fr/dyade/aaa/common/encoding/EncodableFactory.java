/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.common.encoding;

/**
 * Makes an empty instance of one Encodable class, for decode() to fill in.
 */
public interface EncodableFactory {
  public Encodable createEncodable();
}
