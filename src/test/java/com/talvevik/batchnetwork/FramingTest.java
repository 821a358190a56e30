/*
 * Checks the Netty encoders and decoders of batch and ack frames through Netty's embedders. A
 * batch split over two reads decodes once and equal to the original, an ack comes back equal, and
 * frames with a bad length or id count are refused with CorruptedFrameException. The static
 * helpers message, batch and assertSameBatch are shared with DeliveryTest and the HawtDispatch
 * tests. The static block loads AgentServer before any of them runs.
 */
package com.talvevik.batchnetwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.Message;
import fr.dyade.aaa.agent.Notification;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.CodecEmbedderException;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.junit.Test;

/**
 * The frames of batches and acks through the Netty encoders and decoders.
 */
public class FramingTest {
  static {
    try {
      // Registers the factory of Message, which MessageBatch takes when it is loaded.
      Class.forName("fr.dyade.aaa.agent.AgentServer");
    } catch (ClassNotFoundException exc) {
      // A RuntimeException thrown from a static initialiser makes loading this class fail with
      // ExceptionInInitializerError.
      throw new RuntimeException(exc);
    }
  }

  /** A message from agent #0.0.1030 to #1.1.1040, as the engine makes it. */
  public static Message message() throws Exception {
    return message(new Notification());
  }

  public static Message message(Notification not) throws Exception {
    // alloc is found by reflection with exactly these parameter types and made accessible, so the
    // test can call it directly.
    Method alloc = Message.class.getDeclaredMethod("alloc", AgentId.class, AgentId.class, Notification.class);
    alloc.setAccessible(true);
    // Passing null as the target works only because alloc is static.
    return (Message) alloc.invoke(null, new AgentId((short) 0, (short) 0, 1030),
                                  new AgentId((short) 1, (short) 1, 1040), not);
  }

  public static MessageBatch batch() throws Exception {
    // Two identical messages, so two decoded messages in the wrong order would still compare
    // equal.
    return new MessageBatch((short) 3, Arrays.asList(message(), message()));
  }

  /** Equal batches have the same id and messages, so the same frame. */
  public static void assertSameBatch(MessageBatch expected, MessageBatch actual) throws Exception {
    // Compares the encoded bytes rather than fields, so every field the encoder writes must match.
    assertArrayEquals(MessageBatchEncoder.encode(expected), MessageBatchEncoder.encode(actual));
  }

  /**
   * The embedder runs the encoder in a pipeline; poll returns the written frame, or null when
   * nothing was written.
   */
  static ChannelBuffer frame(MessageBatch batch) throws Exception {
    EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(new MessageBatchEncoder());
    encoder.offer(batch);
    return encoder.poll();
  }

  @Test
  public void batchInTwoReadsDecodesOnce() throws Exception {
    MessageBatch batch = batch();
    ChannelBuffer frame = frame(batch);
    // Integer division: for a frame of 9 bytes the slices are bytes 0 to 3 and 4 to 8.
    int half = frame.readableBytes() / 2;
    DecoderEmbedder<MessageBatch> decoder = new DecoderEmbedder<MessageBatch>(new MessageBatchDecoder());
    decoder.offer(frame.slice(0, half));
    // Null after the first half shows the decoder waits for the whole frame instead of failing or
    // emitting a partial batch.
    assertNull(decoder.poll());
    decoder.offer(frame.slice(half, frame.readableBytes() - half));
    MessageBatch decoded = decoder.poll();
    assertSameBatch(batch, decoded);
    // The decoded batch also carries the same encoded size.
    assertEquals(batch.getEncodedSize(), decoded.getEncodedSize());
    // Nothing more is queued, so the frame decoded exactly once.
    assertNull(decoder.poll());
  }

  @Test
  public void negativeLengthIsRefused() {
    // Both decoders are fed the same six bytes and must refuse them the same way.
    List<DecoderEmbedder<?>> decoders = Arrays.<DecoderEmbedder<?>>asList(
      new DecoderEmbedder<Object>(new MessageBatchDecoder()),
      new DecoderEmbedder<Object>(new MessageBatchAckDecoder()));
    for (DecoderEmbedder<?> decoder : decoders) {
      try {
        decoder.offer(ChannelBuffers.wrappedBuffer(new byte[] {(byte) 0xff, 0, 0, 0, 0, 0}));
        fail("negative length accepted");
      } catch (CodecEmbedderException exc) {
        // The embedder wraps the decoder's exception in CodecEmbedderException; the cause class is
        // compared exactly, so a subclass would fail.
        assertEquals(CorruptedFrameException.class, exc.getCause().getClass());
      }
    }
  }

  @Test
  public void ackComesBackEqual() {
    MessageBatchAck ack = new MessageBatchAck((short) 1,
      Arrays.asList(new MessageId((short) 1, 7), new MessageId((short) 1, 8)));
    EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(new MessageBatchAckEncoder());
    encoder.offer(ack);
    DecoderEmbedder<MessageBatchAck> decoder = new DecoderEmbedder<MessageBatchAck>(new MessageBatchAckDecoder());
    decoder.offer(encoder.poll());
    MessageBatchAck decoded = decoder.poll();
    assertEquals(ack.getServerId(), decoded.getServerId());
    // The id lists compare with List.equals, so order and MessageId equality both matter.
    assertEquals(ack.getMessageIds(), decoded.getMessageIds());
  }

  @Test
  public void ackWithMoreIdsThanItsLengthIsRefused() {
    // A body of 6 bytes: server id 1 and a count of 5 ids, with no room for any.
    DecoderEmbedder<Object> decoder = new DecoderEmbedder<Object>(new MessageBatchAckDecoder());
    try {
      decoder.offer(ChannelBuffers.wrappedBuffer(new byte[] {0, 0, 0, 6, 0, 1, 0, 0, 0, 5}));
      fail("bad count accepted");
    } catch (CodecEmbedderException exc) {
      assertEquals(CorruptedFrameException.class, exc.getCause().getClass());
    }
  }
}
