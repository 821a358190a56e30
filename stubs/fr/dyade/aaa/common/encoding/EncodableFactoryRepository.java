/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.common.encoding;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The factories of the Encodable classes, by class id. AgentServer registers Message's.
 */
public class EncodableFactoryRepository {
  private static ConcurrentHashMap<Integer, EncodableFactory> factories =
    new ConcurrentHashMap<Integer, EncodableFactory>();

  public static void putFactory(Integer classId, EncodableFactory factory) {
    factories.put(classId, factory);
  }

  public static EncodableFactory getFactory(Integer classId) {
    return factories.get(classId);
  }
}
