/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.util;

/**
 * The key of an object in a transaction's log.
 */
public class OperationKey {
  public static Object newKey(String dirName, String name) {
    if (dirName == null)
      return name;
    return dirName + '/' + name;
  }
}
