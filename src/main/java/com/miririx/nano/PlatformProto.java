/*
 * Protobuf nano messages for the platform login call, each with three string fields that clear()
 * resets to "". Only non-empty fields are serialized, in field-number order, and parsing switches
 * on wire tags. MessageNano.toByteArray sizes its buffer with getSerializedSize and then calls
 * writeTo, so the two methods must test the same fields the same way. Unknown fields are skipped,
 * so a message that also carries fields outside 1 to 3 still parses.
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
 * Nano messages of proto.PlatformLogin. As in PayProto, every field is a string and "" is unset.
 */
public interface PlatformProto {
  /**
   * Login request: the stored credentials and the game.
   */
  public final static class LoginRequest extends
      MessageNano {

    /**
     * A shared zero-length array built once with double-checked locking on the library's lazy-init
     * lock; volatile makes the stored array visible to other threads.
     */
    private static volatile LoginRequest[] _emptyArray;
    public static LoginRequest[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new LoginRequest[0];
          }
        }
      }
      return _emptyArray;
    }
    // string uUID = 1;
    public String uUID;
    // string token = 2;
    public String token;
    // string gameID = 3;
    public String gameID;
    /**
     * Construction goes through clear(), so no field is null unless a caller assigns null.
     */
    public LoginRequest() {
      clear();
    }

    public LoginRequest clear() {
      uUID = "";
      token = "";
      gameID = "";
      // A cachedSize of -1 marks the cached size as stale, so the next getSerializedSize
      // recomputes it.
      cachedSize = -1;
      return this;
    }

    @Override
    protected int computeSerializedSize() {
      // Starts from the base class's size, which is 0 for a plain MessageNano.
      int size = super.computeSerializedSize();
      // An empty string is the default and costs no bytes; uUID "abc" costs 1 tag byte, 1 length
      // byte and 3 data bytes, 5 in all.
      if (!this.uUID.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.uUID);
      }
      if (!this.token.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(2, this.token);
      }
      if (!this.gameID.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(3, this.gameID);
      }
      return size;
    }

    @Override
    public LoginRequest mergeFrom(
            CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        // readTag returns 0 at the end of input, and case 0 ends the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            // parseUnknownField skips the field; it returns false on an end-group tag, which also
            // stops parsing.
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // A tag is the field number shifted left by 3, ORed with the wire type, and strings use
          // wire type 2. So fields 1, 2 and 3 arrive as tags 10, 18 and 26.
          case 10: {
            // If the same field appears twice, the later value overwrites the earlier one.
            this.uUID = input.readString();
            break;
          }
          case 18: {
            this.token = input.readString();
            break;
          }
          case 26: {
            this.gameID = input.readString();
            break;
          }
        }
      }
    }

    public static LoginRequest parseFrom(
        CodedInputByteBufferNano input)
        throws IOException {
      // Merging into a fresh object means that any field absent on the wire stays "".
      return new LoginRequest().mergeFrom(input);
    }

    public static LoginRequest parseFrom(
        byte[] data)
        throws InvalidProtocolBufferNanoException {
      // Malformed bytes surface as InvalidProtocolBufferNanoException rather than a bare
      // IOException.
      return MessageNano.mergeFrom(new LoginRequest(), data);
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      // Uses the same conditions as computeSerializedSize, in ascending field order, so the
      // written bytes match the precomputed size.
      if (!this.uUID.equals("")) {
        output.writeString(1, this.uUID);
      }
      if (!this.token.equals("")) {
        output.writeString(2, this.token);
      }
      if (!this.gameID.equals("")) {
        output.writeString(3, this.gameID);
      }
      super.writeTo(output);
    }
  }

  /**
   * Login reply: the credentials that NKConsts names.
   */
  public final static class LoginReply extends
      MessageNano {

    /**
     * The same lazily built empty array as in LoginRequest.
     */
    private static volatile LoginReply[] _emptyArray;
    public static LoginReply[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new LoginReply[0];
          }
        }
      }
      return _emptyArray;
    }
    // string uuid = 1;
    public String uuid;
    // string token = 2;
    public String token;
    // string autoCode = 3;
    public String autoCode;
    public LoginReply() {
      clear();
    }

    public LoginReply clear() {
      uuid = "";
      token = "";
      autoCode = "";
      cachedSize = -1;
      return this;
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      // Field 1 is named uuid here but uUID in the request; only the field numbers, not the Java
      // names, have to match the server.
      if (!this.uuid.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.uuid);
      }
      if (!this.token.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(2, this.token);
      }
      if (!this.autoCode.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(3, this.autoCode);
      }
      return size;
    }

    @Override
    public LoginReply mergeFrom(
            CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // The tags are the same as in LoginRequest: 10, 18 and 26 for uuid, token and autoCode.
          case 10: {
            this.uuid = input.readString();
            break;
          }
          case 18: {
            this.token = input.readString();
            break;
          }
          case 26: {
            this.autoCode = input.readString();
            break;
          }
        }
      }
    }

    public static LoginReply parseFrom(
        CodedInputByteBufferNano input)
        throws IOException {
      return new LoginReply().mergeFrom(input);
    }

    public static LoginReply parseFrom(
        byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new LoginReply(), data);
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      // The order and conditions match computeSerializedSize above.
      if (!this.uuid.equals("")) {
        output.writeString(1, this.uuid);
      }
      if (!this.token.equals("")) {
        output.writeString(2, this.token);
      }
      if (!this.autoCode.equals("")) {
        output.writeString(3, this.autoCode);
      }
      super.writeTo(output);
    }
  }
}
