/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.agent;

import java.io.Serializable;

/**
 * What one agent sends another; persistent unless a subclass says otherwise.
 */
public class Notification implements Serializable {
  private static final long serialVersionUID = 1L;

  protected boolean persistent = true;
}
