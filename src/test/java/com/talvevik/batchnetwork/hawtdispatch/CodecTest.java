/*
 * Calls the HawtDispatch codecs' read() directly to show they wait for a whole frame. readInTwo
 * sets a fake channel and the first decode action into private fields of AbstractProtocolCodec by
 * reflection. It then feeds the frame in two halves, one per read call. The first read must give
 * nothing, the second the decoded object, and a third nothing again.
 */
package com.talvevik.batchnetwork.hawtdispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talvevik.batchnetwork.FramingTest;
import com.talvevik.batchnetwork.MessageBatch;
import com.talvevik.batchnetwork.MessageBatchAck;
import com.talvevik.batchnetwork.MessageBatchAckEncoder;
import com.talvevik.batchnetwork.MessageBatchEncoder;
import com.talvevik.batchnetwork.MessageId;

import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.LinkedList;

import org.fusesource.hawtdispatch.transport.AbstractProtocolCodec;
import org.junit.Test;

/**
 * The HawtDispatch codecs read frames that arrive in pieces.
 */
public class CodecTest {

  /** Hands the codec one piece per read, then nothing. */
  static Object readInTwo(BatchNetworkClientCodec codec, byte[] frame, Object[] first) throws Exception {
    final LinkedList<ByteBuffer> pieces = new LinkedList<ByteBuffer>();
    // Halves split by integer division: a frame of 9 bytes gives pieces of 4 and 5.
    pieces.add(ByteBuffer.wrap(frame, 0, frame.length / 2));
    pieces.add(ByteBuffer.wrap(frame, frame.length / 2, frame.length - frame.length / 2));
    // A gate: each read call gets at most one piece and then sees 0 bytes, so a codec that loops
    // on read within one call still gets only one piece.
    final boolean[] open = {true};
    ReadableByteChannel channel = new ReadableByteChannel() {
      public int read(ByteBuffer dst) {
        if (! open[0] || pieces.isEmpty()) return 0;
        open[0] = false;
        ByteBuffer piece = pieces.removeFirst();
        int n = piece.remaining();
        dst.put(piece);
        return n;
      }
      public boolean isOpen() { return true; }
      public void close() {}
    };
    // The private fields are reached by name, so a HawtDispatch without them fails here with
    // NoSuchFieldException.
    java.lang.reflect.Field field = AbstractProtocolCodec.class.getDeclaredField("readChannel");
    field.setAccessible(true);
    field.set(codec, channel);
    java.lang.reflect.Field next = AbstractProtocolCodec.class.getDeclaredField("nextDecodeAction");
    next.setAccessible(true);
    next.set(codec, codec.initialDecodeAction());
    // The first result is handed back through the array, so the caller can check it is null.
    first[0] = codec.read();
    // Reopening the gate lets the next read take the second piece.
    open[0] = true;
    Object decoded = codec.read();
    open[0] = true;
    // With no pieces left, a third read must not yield another object.
    assertNull(codec.read());
    return decoded;
  }

  @Test
  public void serverCodecDecodesBatchInTwoReadsOnce() throws Exception {
    MessageBatch batch = FramingTest.batch();
    Object[] first = new Object[1];
    // The server codec decodes batches, the client codec decodes acks.
    MessageBatch decoded = (MessageBatch) readInTwo(new BatchNetworkServerCodec(), MessageBatchEncoder.encode(batch), first);
    assertNull(first[0]);
    FramingTest.assertSameBatch(batch, decoded);
  }

  @Test
  public void clientCodecDecodesAckInTwoReadsOnce() throws Exception {
    MessageBatchAck ack = new MessageBatchAck((short) 1, Arrays.asList(new MessageId((short) 1, 9)));
    Object[] first = new Object[1];
    MessageBatchAck decoded = (MessageBatchAck) readInTwo(new BatchNetworkClientCodec(), MessageBatchAckEncoder.encode(ack), first);
    assertNull(first[0]);
    assertEquals(ack.getMessageIds(), decoded.getMessageIds());
  }
}
