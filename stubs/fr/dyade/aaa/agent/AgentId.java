/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.agent;

import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.Serializable;

/**
 * Names an agent: the server that made the id, the server where the agent lives, and a stamp.
 */
public class AgentId implements Serializable {
  private static final long serialVersionUID = 1L;

  private short from;
  private short to;
  private int stamp;

  public AgentId(short from, short to, int stamp) {
    this.from = from;
    this.to = to;
    this.stamp = stamp;
  }

  /** The server where the agent lives. */
  public short getTo() {
    return to;
  }

  /** Writes the id in 8 bytes. */
  void encode(Encoder encoder) throws Exception {
    encoder.encode16(from);
    encoder.encode16(to);
    encoder.encode32(stamp);
  }

  static AgentId decode(Decoder decoder) throws Exception {
    return new AgentId(decoder.decode16(), decoder.decode16(), decoder.decode32());
  }

  public String toString() {
    return "#" + from + '.' + to + '.' + stamp;
  }
}
