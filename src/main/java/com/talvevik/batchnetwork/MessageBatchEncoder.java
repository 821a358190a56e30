/*
 * Turns a MessageBatch into one frame, a 4-byte body length followed by the batch's own encoding,
 * and wraps it as a Netty buffer for the outbound pipeline.
 */
package com.talvevik.batchnetwork;

import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.ByteBufferEncoder;

import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class MessageBatchEncoder extends OneToOneEncoder {
  public static final Logger logger = Debug.getLogger(MessageBatchEncoder.class.getName());

  @Override
  protected Object encode(ChannelHandlerContext ctx, Channel channel, Object obj) throws Exception {
    return ChannelBuffers.wrappedBuffer(encode((MessageBatch) obj));
  }

  /**
   * Returns the whole frame of the batch, length prefix included.
   */
  public static byte[] encode(MessageBatch batch) throws Exception {
    try {
      // create the byte array and the encoder
      int encodedSize = batch.getEncodedSize();
      // The 4 extra bytes hold the prefix, which counts only the body; e.g. a 100-byte batch gives
      // a 104-byte array starting with 100.
      byte[] res = new byte[encodedSize + 4];
      ByteBuffer buf = ByteBuffer.wrap(res);
      ByteBufferEncoder encoder = new ByteBufferEncoder(buf);
      // encode the size of the batch
      encoder.encode32(encodedSize);
      batch.encode(encoder);

      return res;
    } catch (Exception exc) {
      // Logged here and rethrown so the pipeline still sees the failure.
      if (logger.isLoggable(BasicLevel.ERROR))
        logger.log(BasicLevel.ERROR, "", exc);
      throw exc;
    }
  }
}
