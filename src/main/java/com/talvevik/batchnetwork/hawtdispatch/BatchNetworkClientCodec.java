package com.talvevik.batchnetwork.hawtdispatch;

import com.talvevik.batchnetwork.MessageBatch;
import com.talvevik.batchnetwork.MessageBatchAck;
import com.talvevik.batchnetwork.MessageBatchAckDecoder;
import com.talvevik.batchnetwork.MessageBatchAckEncoder;
import com.talvevik.batchnetwork.MessageBatchEncoder;

import java.io.IOException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtdispatch.transport.AbstractProtocolCodec;

/**
 * Codec of the sending side: encodes MessageBatch frames and decodes MessageBatchAck frames, in
 * the layouts of MessageBatchEncoder and MessageBatchAckEncoder (a 4-byte body length, then the
 * body). BatchNetworkServerCodec reads the other kind of body.
 */
public class BatchNetworkClientCodec extends AbstractProtocolCodec {

  @Override
  protected void encode(Object value) throws IOException {
    try {
      if (value instanceof MessageBatch) {
        nextWriteBuffer.write(MessageBatchEncoder.encode((MessageBatch) value));
      } else {
        // Any value that is not a MessageBatch is cast as an ack; any other type fails, and the
        // failure is wrapped in an IOException.
        nextWriteBuffer.write(MessageBatchAckEncoder.encode((MessageBatchAck) value));
      }
    } catch (IOException exc) {
      // encode may throw only IOException, so one is passed on as it is and any other exception is
      // wrapped.
      throw exc;
    } catch (Exception exc) {
      throw new IOException(exc);
    }
  }

  @Override
  protected Action initialDecodeAction() {
    return new Action() {
      public Object apply() throws IOException {
        // null until the 4 bytes of the length have arrived.
        Buffer header = readBytes(4);
        if (header == null) return null;
        // The length is read as a big-endian int.
        final int length = header.bigEndianEditor().readInt();
        // A negative length is rejected; a zero length gives an empty body.
        if (length < 0)
          throw new ProtocolException("Invalid frame length: " + length);
        nextDecodeAction = new Action() {
          public Object apply() throws IOException {
            Buffer body = readBytes(length);
            if (body == null) return null;
            // The header action is reset before decoding, so the next frame starts from its length
            // even if decoding throws.
            nextDecodeAction = initialDecodeAction();
            try {
              return decode(body.toByteBuffer(), length);
            } catch (IOException exc) {
              throw exc;
            } catch (Exception exc) {
              throw new IOException(exc);
            }
          }
        };
        // The body may already be buffered, so it is tried at once; a null return waits for more
        // bytes.
        return nextDecodeAction.apply();
      }
    };
  }

  /**
   * Decodes the body of a frame, length bytes long.
   */
  protected Object decode(ByteBuffer body, int length) throws Exception {
    // Subclasses override this to read the other kind of body; length is the size of body.
    return MessageBatchAckDecoder.decode(body, length);
  }
}
