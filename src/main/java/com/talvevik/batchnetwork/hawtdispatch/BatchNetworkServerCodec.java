package com.talvevik.batchnetwork.hawtdispatch;

import com.talvevik.batchnetwork.MessageBatch;

import java.nio.ByteBuffer;

/**
 * Codec of the receiving side: decodes MessageBatch frames; acks are encoded as in
 * BatchNetworkClientCodec.
 */
public class BatchNetworkServerCodec extends BatchNetworkClientCodec {

  @Override
  protected Object decode(ByteBuffer body, int length) throws Exception {
    // length goes unused here; body holds exactly length bytes.
    return MessageBatch.decode(body);
  }
}
