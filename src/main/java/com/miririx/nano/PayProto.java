/*
 * Protobuf nano message classes for the pay exchange: Order is the request, with sixteen string
 * fields, and OrderReply is the reply, with five. Every field starts as "" and is written only
 * when it is not empty, so an empty string and an absent field look the same on the wire.
 * computeSerializedSize and writeTo must skip and emit exactly the same fields, because the base
 * class sizes the output buffer from the size they compute. mergeFrom reads tags until the input
 * ends, overwrites each field it sees and skips fields it does not know.
 */
package com.miririx.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Only a namespace for the nested message classes; it declares no members of its own.
 */
public interface PayProto {
  /**
   * The fields are public and mutable. computeSerializedSize and writeTo call equals on each of
   * them, so none may be null when the message is sized or written.
   */
  public final static class Order extends
      MessageNano {

    /**
     * Declared volatile so the double-checked lazy initialization in emptyArray publishes a fully
     * built array to other threads.
     */
    private static volatile Order[] _emptyArray;
    /**
     * Returns one shared zero-length array, created on the first call. The second null check
     * inside the lock stops two racing threads from each creating an array.
     */
    public static Order[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new Order[0];
          }
        }
      }
      return _emptyArray;
    }

    // string zoneID = 1;
    public String zoneID;

    // string uUID = 2;
    public String uUID;

    // string userName = 3;
    public String userName;

    // string productID = 4;
    public String productID;

    // string amount = 5;
    public String amount;

    // string extra = 6;
    public String extra;

    // string gameID = 7;
    public String gameID;

    // string channel = 8;
    public String channel;

    // string deviceType = 9;
    public String deviceType;

    // string iMEI = 10;
    public String iMEI;

    // string mAC = 11;
    public String mAC;

    // string iPv4 = 12;
    public String iPv4;

    // string iPv6 = 13;
    public String iPv6;

    // string oS = 14;
    public String oS;

    // string mODE = 15;
    public String mODE;

    // string productName = 16;
    public String productName;

    /**
     * Calling clear here means a new Order starts with every field set to "" and no cached size.
     */
    public Order() {
      clear();
    }

    /**
     * Resets every field to its default and returns this, so clear can be chained or used to reuse
     * a message.
     */
    public Order clear() {
      zoneID = "";
      uUID = "";
      userName = "";
      productID = "";
      amount = "";
      extra = "";
      gameID = "";
      channel = "";
      deviceType = "";
      iMEI = "";
      mAC = "";
      iPv4 = "";
      iPv6 = "";
      oS = "";
      mODE = "";
      productName = "";
      // -1 marks the cached size as stale, so the next getSerializedSize runs
      // computeSerializedSize again.
      cachedSize = -1;
      return this;
    }

    @Override
    protected int computeSerializedSize() {
      // Adds, for each non-empty field, the tag bytes, a varint length and the UTF-8 bytes. For
      // example, zoneID "ab" costs 1 + 1 + 2 = 4 bytes.
      int size = super.computeSerializedSize();
      if (!this.zoneID.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.zoneID);
      }
      if (!this.uUID.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(2, this.uUID);
      }
      if (!this.userName.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(3, this.userName);
      }
      if (!this.productID.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(4, this.productID);
      }
      if (!this.amount.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(5, this.amount);
      }
      if (!this.extra.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(6, this.extra);
      }
      if (!this.gameID.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(7, this.gameID);
      }
      if (!this.channel.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(8, this.channel);
      }
      if (!this.deviceType.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(9, this.deviceType);
      }
      if (!this.iMEI.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(10, this.iMEI);
      }
      if (!this.mAC.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(11, this.mAC);
      }
      if (!this.iPv4.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(12, this.iPv4);
      }
      if (!this.iPv6.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(13, this.iPv6);
      }
      if (!this.oS.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(14, this.oS);
      }
      if (!this.mODE.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(15, this.mODE);
      }
      // The tag for field 16 is 16 << 3 | 2 = 130. This is above 127, so as a varint it takes two
      // bytes, while the tags for fields 1 to 15 take one.
      if (!this.productName.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(16, this.productName);
      }
      return size;
    }

    @Override
    public Order mergeFrom(
            CodedInputByteBufferNano input)
        throws IOException {
      // Loops until readTag returns 0 at the end of the input, or until parseUnknownField reports
      // that parsing should stop. Fields that are not in the input keep their current values.
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            // Unknown tags are skipped rather than kept, so unknown data is not written out again.
            // A false result, which means an end-group tag, ends the parse.
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // Each tag is field number << 3 | 2, where 2 is the length-delimited wire type. Field 1
          // gives 10, field 2 gives 18, and so on up to field 16, which gives 130.
          case 10: {
            // Plain assignment means that if a field appears more than once, the last value read
            // wins.
            this.zoneID = input.readString();
            break;
          }
          case 18: {
            this.uUID = input.readString();
            break;
          }
          case 26: {
            this.userName = input.readString();
            break;
          }
          case 34: {
            this.productID = input.readString();
            break;
          }
          case 42: {
            this.amount = input.readString();
            break;
          }
          case 50: {
            this.extra = input.readString();
            break;
          }
          case 58: {
            this.gameID = input.readString();
            break;
          }
          case 66: {
            this.channel = input.readString();
            break;
          }
          case 74: {
            this.deviceType = input.readString();
            break;
          }
          case 82: {
            this.iMEI = input.readString();
            break;
          }
          case 90: {
            this.mAC = input.readString();
            break;
          }
          case 98: {
            this.iPv4 = input.readString();
            break;
          }
          case 106: {
            this.iPv6 = input.readString();
            break;
          }
          case 114: {
            this.oS = input.readString();
            break;
          }
          case 122: {
            this.mODE = input.readString();
            break;
          }
          case 130: {
            this.productName = input.readString();
            break;
          }
        }
      }
    }

    public static Order parseFrom(
        CodedInputByteBufferNano input)
        throws IOException {
      // Because the fresh Order is already cleared, any field missing from the input stays "".
      return new Order().mergeFrom(input);
    }

    public static Order parseFrom(
        byte[] data)
        throws InvalidProtocolBufferNanoException {
      // The base class wraps the array in a coded input and throws
      // InvalidProtocolBufferNanoException if the bytes are malformed.
      return MessageNano.mergeFrom(new Order(), data);
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      // Fields are written in field-number order, each under the same non-empty test used in
      // computeSerializedSize. This keeps the bytes written equal to the computed size.
      if (!this.zoneID.equals("")) {
        output.writeString(1, this.zoneID);
      }
      if (!this.uUID.equals("")) {
        output.writeString(2, this.uUID);
      }
      if (!this.userName.equals("")) {
        output.writeString(3, this.userName);
      }
      if (!this.productID.equals("")) {
        output.writeString(4, this.productID);
      }
      if (!this.amount.equals("")) {
        output.writeString(5, this.amount);
      }
      if (!this.extra.equals("")) {
        output.writeString(6, this.extra);
      }
      if (!this.gameID.equals("")) {
        output.writeString(7, this.gameID);
      }
      if (!this.channel.equals("")) {
        output.writeString(8, this.channel);
      }
      if (!this.deviceType.equals("")) {
        output.writeString(9, this.deviceType);
      }
      if (!this.iMEI.equals("")) {
        output.writeString(10, this.iMEI);
      }
      if (!this.mAC.equals("")) {
        output.writeString(11, this.mAC);
      }
      if (!this.iPv4.equals("")) {
        output.writeString(12, this.iPv4);
      }
      if (!this.iPv6.equals("")) {
        output.writeString(13, this.iPv6);
      }
      if (!this.oS.equals("")) {
        output.writeString(14, this.oS);
      }
      if (!this.mODE.equals("")) {
        output.writeString(15, this.mODE);
      }
      if (!this.productName.equals("")) {
        output.writeString(16, this.productName);
      }
      // Runs after the known fields, so anything the base class writes comes last.
      super.writeTo(output);
    }
  }

  /**
   * The reply to an Order. It follows the same empty-string rules and the same size and write
   * pairing as Order.
   */
  public final static class OrderReply extends
      MessageNano {

    /**
     * volatile for the same double-checked lazy initialization as Order's array.
     */
    private static volatile OrderReply[] _emptyArray;
    public static OrderReply[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new OrderReply[0];
          }
        }
      }
      return _emptyArray;
    }

    // string orderID = 1;
    public String orderID;

    // string timestamp = 2;
    public String timestamp;

    // string sign = 3;
    public String sign;

    // string preOrderID = 4;
    public String preOrderID;

    // string random = 5;
    public String random;

    public OrderReply() {
      clear();
    }

    /**
     * Sets all five fields to "" and marks the cached size as stale with -1.
     */
    public OrderReply clear() {
      orderID = "";
      timestamp = "";
      sign = "";
      preOrderID = "";
      random = "";
      cachedSize = -1;
      return this;
    }

    @Override
    protected int computeSerializedSize() {
      // Same sizing as in Order. For example, sign "xyz" adds 1 tag byte, 1 length byte and 3 data
      // bytes, 5 in all.
      int size = super.computeSerializedSize();
      if (!this.orderID.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.orderID);
      }
      if (!this.timestamp.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(2, this.timestamp);
      }
      if (!this.sign.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(3, this.sign);
      }
      if (!this.preOrderID.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(4, this.preOrderID);
      }
      if (!this.random.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(5, this.random);
      }
      return size;
    }

    @Override
    public OrderReply mergeFrom(
            CodedInputByteBufferNano input)
        throws IOException {
      // Reads until tag 0 or an end-group tag. Tags 10, 18, 26, 34 and 42 are fields 1 to 5, each
      // length-delimited.
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            // Unknown fields are skipped and dropped, not kept for re-serialization.
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.orderID = input.readString();
            break;
          }
          case 18: {
            this.timestamp = input.readString();
            break;
          }
          case 26: {
            this.sign = input.readString();
            break;
          }
          case 34: {
            this.preOrderID = input.readString();
            break;
          }
          case 42: {
            this.random = input.readString();
            break;
          }
        }
      }
    }

    public static OrderReply parseFrom(
        CodedInputByteBufferNano input)
        throws IOException {
      return new OrderReply().mergeFrom(input);
    }

    public static OrderReply parseFrom(
        byte[] data)
        throws InvalidProtocolBufferNanoException {
      // Throws InvalidProtocolBufferNanoException on malformed bytes, rather than returning a
      // partial reply.
      return MessageNano.mergeFrom(new OrderReply(), data);
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      // Must emit the same fields, in the same order, that computeSerializedSize counts.
      if (!this.orderID.equals("")) {
        output.writeString(1, this.orderID);
      }
      if (!this.timestamp.equals("")) {
        output.writeString(2, this.timestamp);
      }
      if (!this.sign.equals("")) {
        output.writeString(3, this.sign);
      }
      if (!this.preOrderID.equals("")) {
        output.writeString(4, this.preOrderID);
      }
      if (!this.random.equals("")) {
        output.writeString(5, this.random);
      }
      super.writeTo(output);
    }
  }
}
