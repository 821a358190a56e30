/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.util;

/**
 * One change in a transaction's log: the save of a value, or a delete.
 */
public class Operation {
  public static final int SAVE = 1;
  public static final int DELETE = 2;

  public int type;
  public String dirName;
  public String name;
  public byte[] value;

  public static Operation alloc(int type, String dirName, String name) {
    return alloc(type, dirName, name, null);
  }

  public static Operation alloc(int type, String dirName, String name, byte[] value) {
    Operation op = new Operation();
    op.type = type;
    op.dirName = dirName;
    op.name = name;
    op.value = value;
    return op;
  }
}
