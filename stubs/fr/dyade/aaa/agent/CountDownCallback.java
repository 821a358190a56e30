/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.agent;

import java.util.Collections;

/**
 * The callback of one delivery of a CallbackNotification: it passes the outcome on to its
 * Callback.
 */
public class CountDownCallback {
  private Callback callback;

  public CountDownCallback(Callback callback) {
    this.callback = callback;
  }

  public void done() {
    callback.done();
  }

  public void failed(Throwable error) {
    callback.failed(Collections.singletonList(error));
  }
}
