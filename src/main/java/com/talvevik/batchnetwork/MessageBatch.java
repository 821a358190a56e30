/*
 * Groups agent messages under a short batch id and converts them to and from the wire format: the
 * id and the message count as 32-bit ints, then each message. decode rebuilds the message list and
 * records each message's encoded length from buffer positions, while getEncodedSize computes the
 * same format's length for sending and caches it.
 */
package com.talvevik.batchnetwork;

import fr.dyade.aaa.agent.Message;
import fr.dyade.aaa.common.encoding.ByteBufferDecoder;
import fr.dyade.aaa.common.encoding.Decoder;
import fr.dyade.aaa.common.encoding.EncodableFactory;
import fr.dyade.aaa.common.encoding.EncodableFactoryRepository;
import fr.dyade.aaa.common.encoding.Encoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MessageBatch {

  /**
   * Shared factory that creates the empty Message instances filled in by decode.
   */
  private static EncodableFactory messageFactory = EncodableFactoryRepository.getFactory(65536);

  private short id;
  private List<Message> list;
  /**
   * Filled by decode or by the three-argument constructor; stays null otherwise.
   */
  private List<Integer> sizeList;
  /**
   * Zero means not yet computed; decode sets it to the buffer bytes left to read.
   */
  private int encodedSize;

  public MessageBatch() {
  }

  public MessageBatch(short id, List<Message> list) {
    this.id = id;
    this.list = list;
  }

  public MessageBatch(short id, List<Message> list, List<Integer> sizeList) {
    this.id = id;
    this.list = list;
    this.sizeList = sizeList;
  }

  public short getId() {
    return id;
  }

  public List<Message> getList() {
    return list;
  }

  public List<Integer> getSizeList() {
    return sizeList;
  }

  public String toString() {
    return "MessageBatch [id=" + id + ", list=" + list + ", sizeList=" + sizeList + "]";
  }

  public int getEncodedSize() throws Exception {
    // Computed once and cached: 8 header bytes plus each message's size, e.g. messages of 100 and
    // 40 bytes give 148; later changes to the list are not reflected.
    if (encodedSize == 0) {
      // id and message count
      encodedSize = 4 + 4;
      for (Message msg: list) {
        encodedSize += msg.getEncodedSize();
      }
    }
    return encodedSize;
  }

  public void encode(Encoder encoder) throws Exception {
    // The short id is written as 32 bits and cast back to a short in decode.
    encoder.encode32(id);
    encoder.encode32(list.size());
    for (Message msg: list) {
      msg.encode(encoder);
    }
  }

  public void decode(Decoder decoder, ByteBuffer byteBuf) throws Exception {
    // All remaining bytes are counted, so the buffer should contain exactly this batch.
    encodedSize = byteBuf.remaining();

    id = (short) decoder.decode32();
    int messageNumber = decoder.decode32();
    if (messageNumber < 0)
      throw new Exception("Invalid message count: " + messageNumber);
    // Capacity is capped by the remaining bytes, e.g. a count of 1,000,000 with 500 bytes left
    // preallocates only 500 slots.
    int capacity = Math.min(messageNumber, byteBuf.remaining());
    list = new ArrayList<Message>(capacity);
    sizeList = new ArrayList<Integer>(capacity);
    // Sizes are position deltas taken after the header, so they leave out its 8 bytes; positions
    // 8, 108 and 148 give sizes 100 and 40.
    int beginPosition = byteBuf.position();
    for (int i = 0; i < messageNumber; i++) {
      Message msg = (Message) messageFactory.createEncodable();
      msg.decode(decoder);
      int endPosition = byteBuf.position();
      list.add(msg);
      sizeList.add(endPosition - beginPosition);
      beginPosition = endPosition;
    }
  }

  /**
   * Decodes a batch from the given buffer.
   */
  public static MessageBatch decode(ByteBuffer byteBuf) throws Exception {
    // The decoder reads from byteBuf itself, so the position deltas taken in decode measure each
    // message.
    ByteBufferDecoder decoder = new ByteBufferDecoder(byteBuf);
    MessageBatch batch = new MessageBatch();
    batch.decode(decoder, byteBuf);

    return batch;
  }
}
