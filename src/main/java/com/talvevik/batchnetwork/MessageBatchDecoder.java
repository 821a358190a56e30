package com.talvevik.batchnetwork;

import fr.dyade.aaa.common.Debug;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Frames an incoming batch as MessageBatchEncoder writes it: a 4-byte body length followed by
 * that many bytes of MessageBatch encoding.
 */
public class MessageBatchDecoder extends FrameDecoder {
  public static final Logger logger = Debug.getLogger(MessageBatchDecoder.class.getName());

  @Override
  protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buf) throws Exception {
    // Returning null makes FrameDecoder call again once more bytes have arrived.
    if (buf.readableBytes() < 4) {
      return null;
    }

    buf.markReaderIndex();
    int length = buf.readInt();

    if (length < 0) {
      throw new CorruptedFrameException("Invalid batch length: " + length);
    }

    // The body is not complete yet, so rewind and read the length again next time.
    if (buf.readableBytes() < length) {
      buf.resetReaderIndex();
      return null;
    }

    try {
      // The batch is decoded from exactly its body, which also gives its encoded size.
      MessageBatch batch = MessageBatch.decode(buf.toByteBuffer(buf.readerIndex(), length));
      buf.skipBytes(length);
      return batch;
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.ERROR))
        logger.log(BasicLevel.ERROR, "", exc);
      throw exc;
    }
  }
}
