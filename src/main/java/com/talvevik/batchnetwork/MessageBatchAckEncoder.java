package com.talvevik.batchnetwork;

import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.ByteBufferEncoder;

import java.nio.ByteBuffer;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Writes an ack in the layout MessageBatchAckDecoder reads: 4-byte body length, 2-byte server id,
 * 4-byte id count, then each id.
 */
public class MessageBatchAckEncoder extends OneToOneEncoder {
  public static final Logger logger = Debug.getLogger(MessageBatchEncoder.class.getName());
 
  @Override
  protected Object encode(ChannelHandlerContext ctx, Channel channel, Object obj) throws Exception {
    // Wrapping shares the array without copying; it is not touched after this.
    return ChannelBuffers.wrappedBuffer(encode((MessageBatchAck) obj));
  }

  /**
   * Returns the whole frame of the ack, length prefix included.
   */
  public static byte[] encode(MessageBatchAck batchAck) throws Exception {
    try {
      // compute encodedSize
      int encodedSize = 6;
      // The body size excludes the 4-byte prefix. It is 6 header bytes plus 6 per id, so 3 ids
      // give 24 and a 28-byte frame.
      List<MessageId> msgIdList = batchAck.getMessageIds();
      for (MessageId msgId : msgIdList) encodedSize += msgId.getEncodedSize();

      // create the byte array and the encoder
      byte[] res = new byte[encodedSize + 4];
      ByteBuffer buf = ByteBuffer.wrap(res);
      ByteBufferEncoder encoder = new ByteBufferEncoder(buf);
      // encode the body length
      encoder.encode32(encodedSize);

      // encode the server id
      encoder.encode16(batchAck.getServerId());

      // encode the list of message ids
      encoder.encode32(msgIdList.size());
      for (MessageId msgId : msgIdList) {
        msgId.encode(encoder);
      }
      
      return res;
    } catch (Exception exc) {
      if (logger.isLoggable(BasicLevel.ERROR))
        logger.log(BasicLevel.ERROR, "", exc);
      throw exc;
    }
  }
}
