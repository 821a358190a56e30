/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.util;

import java.io.File;
import java.io.IOException;

/**
 * Where a transaction keeps its objects, as bytes under dirName/name. Saves and deletes are
 * written by commit.
 */
public interface Repository {
  public void init(Transaction transaction, File dir) throws IOException;
  public String[] list(String prefix) throws IOException;
  public void save(String dirName, String name, byte[] content) throws IOException;
  public byte[] load(String dirName, String name) throws IOException;
  public void delete(String dirName, String name) throws IOException;
  public void commit() throws IOException;
  public void close() throws IOException;
}
