/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.agent;

/**
 * Thrown for a server id that the configuration does not hold.
 */
public class UnknownServerException extends Exception {
  private static final long serialVersionUID = 1L;

  public UnknownServerException(String message) {
    super(message);
  }
}
