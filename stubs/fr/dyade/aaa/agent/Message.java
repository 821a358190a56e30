/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.agent;

import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.Encodable;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A notification on its way from one agent to another. The network stamps a persistent one.
 * Encoded as the two agent ids, the stamp, then the serialized notification.
 */
public class Message implements Encodable, Serializable {
  private static final long serialVersionUID = 1L;

  private AgentId from;
  private AgentId to;
  private Notification not;
  int stamp;
  /** The serialized notification, made once. */
  private transient byte[] body;

  /** An empty message, for decode() to fill in. */
  public Message() {
  }

  public static Message alloc(AgentId from, AgentId to, Notification not) {
    Message msg = new Message();
    msg.from = from;
    msg.to = to;
    msg.not = not;
    return msg;
  }

  public AgentId getFrom() {
    return from;
  }

  public AgentId getTo() {
    return to;
  }

  public Notification getNot() {
    return not;
  }

  public int getStamp() {
    return stamp;
  }

  /** The server of the receiving agent. */
  public short getDest() {
    return to.getTo();
  }

  public boolean isPersistent() {
    return not.persistent;
  }

  private byte[] body() throws Exception {
    if (body == null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(not);
      out.close();
      body = bytes.toByteArray();
    }
    return body;
  }

  public int getEncodedSize() throws Exception {
    return 8 + 8 + 4 + 4 + body().length;
  }

  public void encode(Encoder encoder) throws Exception {
    from.encode(encoder);
    to.encode(encoder);
    encoder.encode32(stamp);
    encoder.encodeByteArray(body());
  }

  public void decode(Decoder decoder) throws Exception {
    from = AgentId.decode(decoder);
    to = AgentId.decode(decoder);
    stamp = decoder.decode32();
    body = decoder.decodeByteArray();
    not = (Notification) new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
  }

  public String toString() {
    return "(" + from + "->" + to + ", stamp=" + stamp + ", " + not + ')';
  }

  /** Registered by AgentServer under the class id of Message, 65536. */
  static class Factory implements EncodableFactory {
    public Encodable createEncodable() {
      return new Message();
    }
  }
}
