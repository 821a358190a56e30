/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.agent;

import java.util.List;

/**
 * Told once a CallbackNotification has been handled, or has failed.
 */
public interface Callback {
  public void done();
  public void failed(List<Throwable> errors);
}
