/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.common;

import org.objectweb.util.monolog.api.Logger;
import org.objectweb.util.monolog.wrapper.javaLog.LoggerFactory;

/**
 * Hands out monolog loggers over java.util.logging: INFO and up are shown.
 */
public class Debug {
  private static final LoggerFactory factory = new LoggerFactory();

  public static Logger getLogger(String name) {
    return factory.getLogger(name);
  }
}
