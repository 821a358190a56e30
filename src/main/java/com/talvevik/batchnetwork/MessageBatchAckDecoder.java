/*
 * Cuts a byte stream into length-prefixed frames and turns each body into an object, an ack by
 * default. decode waits until the 4-byte length and the whole body are buffered, hands a view of
 * the body to decodeBody, and consumes the bytes only after decoding succeeds; subclasses override
 * decodeBody to read other bodies in the same framing.
 */
package com.talvevik.batchnetwork;

import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.ByteBufferDecoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class MessageBatchAckDecoder extends FrameDecoder {
  public static final Logger logger = Debug.getLogger(MessageBatchAckDecoder.class.getName());

  @Override
  protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buf) throws Exception {
    // Returning null tells FrameDecoder to wait and call again once more bytes arrive.
    if (buf.readableBytes() < 4) {
      return null;
    }
    
    // read the body length
    buf.markReaderIndex();
    int length = buf.readInt();

    if (length < 0) {
      throw new CorruptedFrameException("Invalid frame length: " + length);
    }

    // Not the whole body yet: rewinding to the mark makes the next call read the length again.
    if (buf.readableBytes() < length) {
      buf.resetReaderIndex();
      return null;
    }
    
    try {
      // toByteBuffer reads from the reader index without moving it, and skipBytes then consumes
      // the body, so a decode that throws leaves the body unconsumed.
      Object decoded = decodeBody(buf.toByteBuffer(buf.readerIndex(), length), length);
      buf.skipBytes(length);

      return decoded;
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.ERROR))
        logger.log(BasicLevel.ERROR, "", exc);
      throw exc;
    }
  }

  /**
   * Decodes the body of a frame, length bytes long: an ack here, a batch in MessageBatchDecoder.
   */
  protected Object decodeBody(ByteBuffer body, int length) throws Exception {
    return decode(body, length);
  }

  /**
   * Decodes the body of an ack frame, length bytes long.
   */
  public static MessageBatchAck decode(ByteBuffer body, int length) throws Exception {
    // create decoder
    ByteBufferDecoder decoder = new ByteBufferDecoder(body);
    
    // decode the server id
    short serverId = decoder.decode16();
    
    // decode the number of message ids
    int messageIdNumber = decoder.decode32();
    // Each id takes 6 bytes after the 6-byte header (2 for the server id, 4 for the count); e.g. a
    // length of 18 allows at most (18-6)/6 = 2 ids, which bounds the list allocation by the bytes
    // present.
    if (messageIdNumber < 0 || messageIdNumber > (length - 6) / 6) {
      throw new CorruptedFrameException("Invalid message id count: " + messageIdNumber);
    }

    ArrayList<MessageId> messageIdList = new ArrayList<>(messageIdNumber);
    for (int i = 0; i < messageIdNumber; i++) {
      MessageId msgId = new MessageId();
      msgId.decode(decoder);
      messageIdList.add(msgId);
    }

    return new MessageBatchAck(serverId, messageIdList);
  }
}
