package com.talvevik.batchnetwork;

import java.nio.ByteBuffer;

/**
 * Frames an incoming batch as MessageBatchEncoder writes it: a 4-byte body length followed by
 * that many bytes of MessageBatch encoding. The framing is the one of MessageBatchAckDecoder.
 */
public class MessageBatchDecoder extends MessageBatchAckDecoder {

  /**
   * Only the body step is overridden, so this decoder keeps the framing and length checks of
   * MessageBatchAckDecoder.
   */
  @Override
  protected Object decodeBody(ByteBuffer body, int length) throws Exception {
    // The batch is decoded from exactly its body, which also gives its encoded size.
    return MessageBatch.decode(body);
  }
}
